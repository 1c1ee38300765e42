/**
 * Runs one enemy's behaviour on each update() call as a small state machine whose state also
 * indexes frames for drawing. States 0 to 2 and 3 to 5 are the same poses for the two facing
 * sides: state 1 walks towards smaller x and state 4 towards larger x. States 6 and 7 are a timed
 * death, and 255 removes the enemy from drawing, updating and hits. kind selects the behaviour: 0
 * and 2 fire Creature shots, 1 strikes at close range, 3 jumps at the player and 4 vanishes on
 * touching the player; patrol() then walks any enemy whose bounds has two entries. Every path to
 * state 255 lowers PlatformGame.enemyCount once.
 */
public class Enemy {

    public int x;
    public int y;
    public int width;
    public int height;
    public int kind;
    /**
     * Shot built when firing starts and added to Viewport.actors on a later update; null when no
     * shot is loaded.
     */
    public Creature pendingShot;
    /**
     * Updates left until the next firing check: reset to 15 on difficulty 1 and to 30 otherwise.
     */
    public int fireTimer;
    /**
     * Shared countdown for the current action: the firing pose, the strike delay, the jump steps
     * or the wait after landing.
     */
    public int actionTimer;
    /**
     * Vertical step per jump update, read backwards as actionTimer falls from 18 to 1. y first
     * changes by -6, -6, -5, -5, -4, -4, -3, -3, -2 and then by the same amounts positive, so the
     * sum is 0 and the enemy lands at its starting height.
     */
    public static final int[] JUMP_OFFSETS = { 6, 6, 5, 5, 4, 4, 3, 3, 2, -2, -3, -3, -4, -4, -5, -5, -6, -6 };
    public int deathTimer;
    public Rect box;
    public AnimatedSprite[] frames;
    /**
     * x limits: bounds[0] and bounds[1] bound the patrol and the player zone that strike, hop and
     * touchPlayer check.
     */
    public int[] bounds;
    public int hitsLeft;
    public int state;
    public int lastFrame;

    public Enemy() {
        state = 1;
        box = new Rect();
        // A new enemy starts in state 1 and waits 30 updates before its first firing check.
        fireTimer = 30;
    }

    public void draw() {
        if (state == 255) {
            return;
        }
        frames[state].draw(x - Viewport.cameraX, y - Viewport.cameraY);
    }

    public void takeHit() {
        // Dying (6, 7) and removed (255) enemies ignore hits. hitCount counts every hit on a live
        // enemy, fatal or not.
        if (state > 5) {
            return;
        }
        PlatformGame.hitCount++;
        // hitsLeft holds the hits still needed. The enemy reacts only on the hit that brings it to
        // 0.
        if (--hitsLeft == 0) {
            // counters tallies kills per kind. Kind 3 plays a 15-update death pose for its facing
            // side, and kind 4 leaves a wave at its centre. The rest leave an explosion at their
            // bottom centre with scale -1 when the player is to the right (1 otherwise) and are
            // removed at once.
            PlatformGame.counters[kind]++;
            if (kind == 3) {
                if (state >= 0 && state <= 2) {
                    state = 6;
                } else {
                    state = 7;
                }
                deathTimer = 15;
            } else if (kind == 4) {
                Viewport.waves.addElement(new EnemyWave(x + (width >> 1), y + (height >> 1)));
                state = 255;
                PlatformGame.enemyCount--;
            } else {
                final ExplosionEffect explosionEffect = new ExplosionEffect(x + (width >> 1), y + height);
                Viewport.effects.addElement(explosionEffect);
                if (GameLogic.playerX > x) {
                    explosionEffect.scale = -1;
                } else {
                    explosionEffect.scale = 1;
                }
                state = 255;
                PlatformGame.enemyCount--;
            }
        }
    }

    public void update() {
        if (state == 255) {
            return;
        }
        if (state != 6 && state != 7) {
            // box is rebuilt from the position on every update, which also undoes the widening
            // that hop() applies.
            box.set(x, y, width, height);
            if (kind == 0 || kind == 2) {
                shoot();
            }
            if (kind == 1) {
                strike();
            }
            if (kind == 3) {
                hop();
            }
            if (kind == 4) {
                touchPlayer();
            }
            // patrol runs after the kind's action and sees the state that action left. It ignores
            // states 2 and 5, so those poses hold the enemy in place.
            patrol();
        } else if (--deathTimer == 0) {
            state = 255;
            PlatformGame.enemyCount--;
        }
    }

    /**
     * Only size and frame copies are carried over. Position, kind, bounds, hitsLeft and lastFrame are
     * left for the caller to set.
     */
    public Object copy() {
        final Enemy enemy = new Enemy();
        enemy.width = width;
        enemy.height = height;
        enemy.frames = new AnimatedSprite[frames.length];
        for (int i = 0; i < frames.length; ++i) {
            enemy.frames[i] = frames[i].copy();
        }
        return enemy;
    }

    private void shoot() {
        // Resets to the plain pose of the facing side: 0 for states up to 2, 3 otherwise.
        if (state <= 2) {
            state = 0;
        } else {
            state = 3;
        }
        // While actionTimer counts down, the enemy holds its firing pose. With actionTimer starting at
        // 10, kind 2 releases one shot after 3 updates and loads a second, aimed at the player's
        // current side. The last shot goes at 0.
        if (actionTimer > 0) {
            if (state == 0) {
                state = 2;
            } else {
                state = 5;
            }
            --actionTimer;
            if (pendingShot != null) {
                if (actionTimer == 7 && kind == 2) {
                    Viewport.actors.addElement(pendingShot);
                    PlatformGame.vibrate(100);
                    int dx = 1;
                    int shotX = this.x + width;
                    if (GameLogic.playerX < this.x) {
                        dx = -1;
                        shotX -= width;
                    }
                    pendingShot = new Creature(2, shotX, 12 + y, dx, 0);
                }
                if (actionTimer == 0) {
                    Viewport.actors.addElement(pendingShot);
                    PlatformGame.vibrate(100);
                    pendingShot = null;
                }
            }
        } else if (--fireTimer == 0) {
            if (PlatformGame.difficulty == 1) {
                fireTimer = 15;
            } else {
                fireTimer = 30;
            }
            // Fires only while part of the enemy lies within cameraX to cameraX + 127 and muzzleY
            // falls inside the player's 22 px band. It shoots only towards a player on the side it
            // faces.
            if (x < Viewport.cameraX + 127 && x + width > Viewport.cameraX) {
                int muzzleY = y;
                if (kind == 0) {
                    muzzleY += 3;
                } else {
                    muzzleY += 12;
                }
                if (GameLogic.playerY <= muzzleY && GameLogic.playerY + 22 >= muzzleY) {
                    if (state == 0 && GameLogic.playerX < x) {
                        actionTimer = 10;
                        pendingShot = new Creature(2, x, muzzleY, -1, 0);
                    }
                    if (state == 3 && GameLogic.playerX + 22 > x + width) {
                        actionTimer = 10;
                        pendingShot = new Creature(2, x + width, muzzleY, 1, 0);
                    }
                }
            }
        }
    }

    private void strike() {
        // A strike in progress: after 9 updates the player dies only if still overlapping box, and
        // the next call returns the enemy to its plain pose.
        if (actionTimer != 0) {
            if (--actionTimer == 0 && RectOps.intersects(box, GameLogic.playerBox)) {
                GameLogic.die();
            }
            return;
        }
        if (state <= 2) {
            state = 1;
        } else {
            state = 4;
        }
        // The player zone is strictly between bounds[0] and bounds[1] in x, with playerY between y
        // - height - 11 and y + height. Touching starts a 9-update strike; otherwise the enemy
        // closes in.
        if (GameLogic.playerX > bounds[0] && GameLogic.playerX < bounds[1] && GameLogic.playerY < y + height && GameLogic.playerY > y - height - 11) {
            if (RectOps.intersects(GameLogic.playerBox, box)) {
                if (state == 1) {
                    actionTimer = 9;
                    state = 2;
                    return;
                }
                if (state == 4) {
                    actionTimer = 9;
                    state = 5;
                    return;
                }
            }
            approachPlayer();
        }
    }

    private void hop() {
        // States 0 and 3 wait out actionTimer after landing, then states 1 or 4 resume.
        if (state == 0 || state == 3) {
            if (--actionTimer == 0) {
                if (state == 0) {
                    state = 1;
                } else {
                    state = 4;
                }
            }
        } else if (state == 2 || state == 5) {
            if (RectOps.intersects(GameLogic.playerBox, box)) {
                GameLogic.die();
            }
            // From 18, each update adds JUMP_OFFSETS[actionTimer - 1] and shifts x by 3 towards
            // the facing side on every step but the last, so a jump moves 17 × 3 = 51 px and ends
            // with an 18-update wait. Touching the player at any step kills them.
            y += JUMP_OFFSETS[actionTimer - 1];
            if (--actionTimer == 0) {
                actionTimer = 18;
                if (state == 2) {
                    state = 0;
                } else {
                    state = 3;
                }
            } else if (state == 2) {
                x -= 3;
            } else {
                x += 3;
            }
        } else if (GameLogic.playerX > bounds[0] && GameLogic.playerX < bounds[1] && GameLogic.playerY < y + height && GameLogic.playerY > y - height - 11) {
            if (state == 1) {
                // The trigger box is stretched to 70 px in front of the enemy: from x - 70 to x
                // when facing smaller x, or from x plus the frame-4 width for 70 px when facing
                // larger x.
                box.left = x - 70;
                box.right = x;
            }
            if (state == 4) {
                box.left = x + frames[4].getWidth();
                box.right = box.left + 70;
            }
            if (RectOps.intersects(GameLogic.playerBox, box)) {
                if (state == 1) {
                    actionTimer = 18;
                    PlatformGame.vibrate(100);
                    state = 2;
                    return;
                }
                if (state == 4) {
                    actionTimer = 18;
                    PlatformGame.vibrate(100);
                    state = 5;
                    return;
                }
            }
            approachPlayer();
        }
    }

    private void touchPlayer() {
        // On contact the enemy is removed with a wave at its centre, and no kill is added to
        // counters. Otherwise it closes in while the player is inside the zone.
        if (GameLogic.playerX > bounds[0] && GameLogic.playerX < bounds[1] && GameLogic.playerY < y + height && GameLogic.playerY > y - height - 11) {
            if (RectOps.intersects(GameLogic.playerBox, box)) {
                Viewport.waves.addElement(new EnemyWave(x + (width >> 1), y + (height >> 1)));
                PlatformGame.enemyCount--;
                state = 255;
            } else {
                approachPlayer();
            }
        }
    }

    private void patrol() {
        // Only enemies with exactly two bounds entries patrol, at 2 px per update, turning once x
        // passes a limit. Example: with bounds {40, 90}, x 41 in state 1 moves to 39 and turns to
        // state 4.
        if (bounds.length == 2) {
            if (state == 1 || state == 0) {
                state = 1;
                x -= 2;
                if (x < bounds[0]) {
                    state = 4;
                }
            } else if (state == 4 || state == 3) {
                state = 4;
                x += 2;
                if (x > bounds[1]) {
                    state = 1;
                }
            }
        }
    }

    private void approachPlayer() {
        // Extra movement on top of patrol, only towards a player on the facing side: 1 px per
        // update, or 2 on difficulty 1.
        if (state == 1 && GameLogic.playerX < x) {
            if (PlatformGame.difficulty == 1) {
                x -= 2;
            } else {
                --x;
            }
        }
        if (state == 4 && GameLogic.playerX + 22 > x + width) {
            if (PlatformGame.difficulty == 1) {
                x += 2;
            } else {
                ++x;
            }
        }
    }
}
