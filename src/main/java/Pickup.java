/**
 * Collectible item. Resting pickups hover at their spawn point, bobbing one pixel with a shared
 * offset that LevelScreen.update flips through toggleBob. Launched ones fly under gravity in
 * 1/16-pixel units until they land on a walkable tile. Touching the player adds score, a coin,
 * power or a weapon, then deactivates the pickup and spawns an effect object. Taking a weapon
 * throws out the old one as a falling pickup that blinks, cannot be collected and vanishes.
 */
public class Pickup extends GameObject {

    /**
     * Speeds are in 1/16 pixel per tick: gravity adds 14, a launch starts at -80 (5 pixels up),
     * and a thrown weapon moves 32 (2 pixels) sideways.
     */
    public static final int GRAVITY;
    public static final short JUMP_VELOCITY;
    public static final short KICK_SPEED;
    public static short bobOffset;
    public static long lastBobTime;
    public byte kind;
    public boolean launched;
    public boolean falling;
    /**
     * Static: each new pickup restarts it, so a dropped weapon's timeout counts from the latest
     * pickup created.
     */
    public static long lastHitTime;

    static {
        GRAVITY = 14;
        JUMP_VELOCITY = -80;
        KICK_SPEED = 32;
        bobOffset = 0;
        lastBobTime = 0L;
    }

    public Pickup(byte kind, int x, int y, boolean launched, boolean falling) {
        super(kind, 5, 6, x, y);
        this.launched = false;
        this.falling = false;
        this.kind = kind;
        this.launched = launched;
        this.falling = falling;
        if (launched) {
            this.velocityY = JUMP_VELOCITY;
        }
        // Types 1 to 7 share one sprite sheet and use frame type minus one; weapon types 8, 9 and
        // 32 have their own sheets and use frame 0.
        if (kind != 8 && kind != 9 && kind != 32) {
            this.setFrame(kind - 1);
        } else {
            this.setFrame(0);
        }
        super.collidable = false;
        this.hitByEnemyShots = false;
        Pickup.lastBobTime = GameObject.game.clock;
        Pickup.lastHitTime = GameObject.game.clock;
    }

    public static void spawnRandom(int x, int y) {
        new Pickup((byte) (Math.abs(GameObject.game.random.nextInt()) % 5 + 1), x, y, true, false);
    }

    public void updateState(int state) {
        if (this.falling) {
            // Dropped weapons blink for three seconds, then vanish
            if (GameObject.game.clock - Pickup.lastHitTime >= 3000L) {
                this.deactivate();
                return;
            }
            this.setVisible(!this.isVisible());
        } else if (GameObject.game.player.state != 5 && this.collidesWith(GameObject.game.player)) {
            GameObject.game.dirty = true;
            switch (this.kind) {
                case 6: {
                    ++LevelScreen.coinCount;
                    MainCanvas.playMelody(4, 1);
                    break;
                }
                case 7: {
                    ++LevelScreen.powerLevel;
                    MainCanvas.playMelody(4, 1);
                    break;
                }
                case 8: {
                    // The weapon being replaced is thrown from the player's position, moving left
                    // when facing is 8, otherwise right. For example, taking type 9 while
                    // weaponIndex is 0 throws a type 32 pickup and sets weaponIndex to 2.
                    GameObject drop = new Pickup(LevelScreen.weaponPickupTypes[LevelScreen.weaponIndex], GameObject.game.player.tileX, GameObject.game.player.tileY, true, true);
                    if (GameObject.game.player.facing == 8) {
                        drop.velocityX = (short)-Pickup.KICK_SPEED;
                    } else {
                        drop.velocityX = Pickup.KICK_SPEED;
                    }
                    LevelScreen.weaponIndex = 1;
                    GameObject.game.player.respawnShot();
                    MainCanvas.playMelody(4, 1);
                    break;
                }
                case 9: {
                    GameObject drop = new Pickup(LevelScreen.weaponPickupTypes[LevelScreen.weaponIndex], GameObject.game.player.tileX, GameObject.game.player.tileY, true, true);
                    if (GameObject.game.player.facing == 8) {
                        drop.velocityX = (short)-Pickup.KICK_SPEED;
                    } else {
                        drop.velocityX = Pickup.KICK_SPEED;
                    }
                    LevelScreen.weaponIndex = 2;
                    GameObject.game.player.respawnShot();
                    MainCanvas.playMelody(4, 1);
                    break;
                }
                default: {
                    ++LevelScreen.score;
                    // Every hundredth point gives a life.
                    if (LevelScreen.score % 100 == 0) {
                        MainCanvas.playMelody(7, 1);
                        ++LevelScreen.livesLeft;
                    } else {
                        MainCanvas.playMelody(3, 1);
                    }
                    break;
                }
            }
            this.deactivate();
            new Creature((byte) 28, super.tileX, super.tileY, 100);
        }
        if (this.launched) {
            // From a launch, velocityY goes -66, -52, -38, -24, -10, and turns downward on the
            // sixth tick at 4.
            this.velocityY += Pickup.GRAVITY;
            this.pixelY += this.velocityY;
            super.pixelX += this.velocityX;
            super.tileY = (short)(this.pixelY >> 4);
            super.tileX = (short)(super.pixelX >> 4);
            if (super.tileX >= GameObject.game.mapWidthPx || super.tileX + 0x10 < 0
                    || super.tileY >= GameObject.game.mapHeightPx) {
                this.deactivate();
                return;
            }
            if (!this.falling) {
                // Checks the tile under the sprite's bottom pixel row at both its columns. On
                // landing, spawnY moves to the top of the row above, so bobbing and respawns use
                // the landing spot: tileY 37 with height 16 gives row 3 and spawnY 32.
                final short row = (short)((super.tileY + this.height - 1) / 16);
                final short leftCol = (short)(super.tileX / 16);
                final short rightCol = (short)((super.tileX + this.width - 1) / 16);
                if (GameObject.game.isWalkable((byte) 0, leftCol, row)
                        || GameObject.game.isWalkable((byte) 0, rightCol, row)) {
                    super.spawnY = (short)((row - 1) * 16);
                    super.tileY = super.spawnY;
                    this.launched = false;
                }
            }
        } else {
            super.tileY = (short)(super.spawnY + Pickup.bobOffset);
        }
    }

    public static void toggleBob() {
        // Flips at most once per 600 ms of game clock (12 ticks), so all resting pickups bob
        // together.
        if (GameObject.game.clock - Pickup.lastBobTime >= 600L) {
            if (Pickup.bobOffset == 0) {
                Pickup.bobOffset = 1;
            } else {
                Pickup.bobOffset = 0;
            }
            Pickup.lastBobTime = GameObject.game.clock;
        }
    }

}
