/**
 * A moving shot. kind selects the step size and collision rules. move() returning false means the
 * shot is spent.
 */
public class Creature {

    public int x;
    public int y;
    public int kind;
    public AnimatedSprite sprite;
    public Rect box = new Rect();
    public int dx;
    public int dy;
    public static final int[] STEPS = { 12, 6, 5 };

    public Creature(final int kind, final int n, final int n2, final int dx, final int dy) {
        this.kind = kind;
        x = n;
        y = n2;
        this.dx = dx;
        this.dy = dy;
        // The sprite is captured here, so the level sprites must be loaded before a Creature is
        // built.
        sprite = PlatformGame.defaultSprite;
        if (kind == 1) {
            sprite = PlatformGame.rocketSprite;
        }
    }

    public boolean move() {
        // kind must be 0, 1 or 2 to index STEPS. Kind 2 moves only along x.
        final int n = x + STEPS[kind] * dx;
        if (kind == 2) {
            // Kind 2 tests the whole segment it sweeps this step as a 1-px-tall box. It kills the
            // player on contact and is stopped by regular objects of type 0 or below.
            if (n > Viewport.cameraX + 127 || n < Viewport.cameraX) {
                return false;
            }
            if (x < n) {
                box.set(x, y, n - x, 1);
            } else {
                box.set(n, y, x - n, 1);
            }
            if (RectOps.intersects(GameLogic.playerBox, box)) {
                GameLogic.die();
                return false;
            }
            for (int n2 = 0; n2 < SectorGrid.regularCount; ++n2) {
                if (SectorGrid.regularObjects[n2].type <= 0 && RectOps.intersects(box, SectorGrid.regularObjects[n2].bounds)) {
                    return false;
                }
            }
        } else {
            final int n3 = y + STEPS[kind] * dy;
            int n4 = x;
            int n5 = y;
            // Kinds 0 and 1 probe in 4 px sub-steps. Kind 0 (step 12) tests 4 points and kind 1
            // (step 6) tests 2, each with a 2×2 box.
            for (int n6 = 0; n6 < STEPS[kind]; n6 += 3) {
                n4 += dx * 4;
                n5 += dy * 4;
                if (n4 > Viewport.cameraX + 127 || n4 < Viewport.cameraX) {
                    return false;
                }
                box.set(n4, n5, 2, 2);
                for (int n7 = 0; n7 < SectorGrid.activeEnemyCount; ++n7) {
                    final Enemy enemy = SectorGrid.activeEnemies[n7];
                    if (RectOps.intersects(enemy.box, box) && enemy.state != 255) {
                        // Kind 0 damages the enemy it hits. Kind 1 spawns a wave at the hit point
                        // instead.
                        if (kind == 0) {
                            enemy.takeHit();
                        } else {
                            Viewport.waves.addElement(new EnemyWave(n4, n5));
                        }
                        return false;
                    }
                }
                for (int n8 = 0; n8 < SectorGrid.regularCount; ++n8) {
                    final MovingObject movingObject = SectorGrid.regularObjects[n8];
                    // Types 2 and 3 are passed through. Type 10 turns into 3 and spawns a wave at
                    // its centre. Types 1, 6 and 7 also let the shot continue. Any other type
                    // stops it.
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
                            if (kind == 1) {
                                Viewport.waves.addElement(new EnemyWave(n4, n5));
                            }
                            return false;
                        }
                    }
                }
            }
            // Position changes only when every probe was clear.
            y = n3;
        }
        x = n;
        return true;
    }

    public void draw() {
        sprite.draw(x - Viewport.cameraX, y - Viewport.cameraY);
    }
}
