/**
 * Holds a moving actor that move() advances once per call by STEPS[kind] pixels times its
 * direction and draw() paints relative to the camera. Kind 2 travels only horizontally, kills the
 * player on contact and stops at regular objects of type 0 or below. Other kinds also move
 * vertically and are tested in 4 px probes against active enemies and regular objects. Their hits
 * change shared state: kind 0 calls takeHit on an enemy, kind 1 queues a wave in Viewport.waves,
 * and some objects switch to breakSprite and drop a pickup into SectorGrid.pickups. move() returns
 * false once the actor should stop.
 */
public class Creature {

    public int x;
    public int y;
    public int kind;
    public AnimatedSprite sprite;
    public Rect box = new Rect();
    public int dx;
    public int dy;
    /**
     * Pixels moved per update, indexed by kind: 12 for kind 0, 6 for kind 1, 5 for kind 2.
     */
    public static final int[] STEPS = { 12, 6, 5 };

    public Creature(final int kind, final int x, final int y, final int dx, final int dy) {
        this.kind = kind;
        this.x = x;
        this.y = y;
        this.dx = dx;
        this.dy = dy;
        // The sprite is picked once here: kind 1 uses rocketSprite and every other kind uses
        // defaultSprite.
        sprite = PlatformGame.defaultSprite;
        if (kind == 1) {
            sprite = PlatformGame.rocketSprite;
        }
    }

    /**
     * Returns false when the creature leaves the span cameraX to cameraX + 127 or hits something.
     * x and y change only on a true result, so a stopped creature keeps its last position.
     */
    public boolean move() {
        final int nextX = x + STEPS[kind] * dx;
        if (kind == 2) {
            if (nextX > Viewport.cameraX + 127 || nextX < Viewport.cameraX) {
                return false;
            }
            // The box sweeps from the old to the new x and is 1 px tall, so a whole 5 px step is
            // tested at once. Example: x 40 with dx -1 gives a box from 35 with width 5.
            if (x < nextX) {
                box.set(x, y, nextX - x, 1);
            } else {
                box.set(nextX, y, x - nextX, 1);
            }
            if (RectOps.intersects(GameLogic.playerBox, box)) {
                GameLogic.die();
                return false;
            }
            for (int i = 0; i < SectorGrid.regularCount; ++i) {
                // Only regular objects of type 0 or below stop a kind 2 creature.
                if (SectorGrid.regularObjects[i].type <= 0 && RectOps.intersects(box, SectorGrid.regularObjects[i].bounds)) {
                    return false;
                }
            }
        } else {
            final int nextY = y + STEPS[kind] * dy;
            int probeX = x;
            int probeY = y;
            // Probes advance 4 px along (dx, dy), one probe per 3 units of STEPS. Kind 0 (12)
            // probes at 4, 8, 12 and 16 px, and kind 1 (6) at 4 and 8 px, each with a 2 by 2 box.
            for (int step = 0; step < STEPS[kind]; step += 3) {
                probeX += dx * 4;
                probeY += dy * 4;
                if (probeX > Viewport.cameraX + 127 || probeX < Viewport.cameraX) {
                    return false;
                }
                box.set(probeX, probeY, 2, 2);
                for (int i = 0; i < SectorGrid.activeEnemyCount; ++i) {
                    final Enemy enemy = SectorGrid.activeEnemies[i];
                    // Enemies in state 255 are gone and are skipped. Kind 0 damages the enemy, and
                    // any other kind queues a wave at the probe point instead.
                    if (RectOps.intersects(enemy.box, box) && enemy.state != 255) {
                        if (kind == 0) {
                            enemy.takeHit();
                        } else {
                            Viewport.waves.addElement(new EnemyWave(probeX, probeY));
                        }
                        return false;
                    }
                }
                for (int i = 0; i < SectorGrid.regularCount; ++i) {
                    final MovingObject movingObject = SectorGrid.regularObjects[i];
                    // Types 2 and 3 never stop the creature. Type 10 turns into 3 and queues a
                    // wave at its centre, then stops the creature like the other blocking types,
                    // so later probes pass through it. Types 1, 6 and 7 let the probe continue.
                    if (RectOps.intersects(movingObject.bounds, box) && movingObject.type != 2 && movingObject.type != 3) {
                        if (movingObject.type == 10) {
                            movingObject.type = 3;
                            Viewport.waves.addElement(new EnemyWave(movingObject.x + (movingObject.width >> 1), movingObject.y + (movingObject.height >> 1)));
                        }
                        if (movingObject.type != 1 && movingObject.type != 6 && movingObject.type != 7) {
                            // Types 4 and 5 spawn a copy of the shot or life pickup 3 px right of
                            // the object and switch to the break sprite.
                            if (movingObject.type == 4 || movingObject.type == 5) {
                                SpriteObject pickup;
                                if (movingObject.type == 5) {
                                    pickup = PlatformGame.lifePickup.copy();
                                } else {
                                    pickup = PlatformGame.shotPickup.copy();
                                }
                                pickup.x = movingObject.x + 3;
                                pickup.y = movingObject.y;
                                pickup.box = new Rect(pickup.x, pickup.y, 8, 8);
                                SectorGrid.pickups.addElement(pickup);
                                movingObject.sprite = PlatformGame.breakSprite;
                            }
                            // A kind 1 creature also leaves a wave where it stopped.
                            if (kind == 1) {
                                Viewport.waves.addElement(new EnemyWave(probeX, probeY));
                            }
                            return false;
                        }
                    }
                }
            }
            // y advances only after every probe has passed.
            y = nextY;
        }
        x = nextX;
        return true;
    }

    public void draw() {
        sprite.draw(x - Viewport.cameraX, y - Viewport.cameraY);
    }
}
