/**
 * Shot carried by its owner until launched. Hitting a target or the ground
 * spawns an impact effect.
 */
public class Projectile extends GameObject {

    /**
     * Upper limit for velocityY while a rising shot accelerates downward.
     */
    public static final short maxVelocity = 160;
    public static final short riseSpeed = 48;
    /**
     * Upward start speed of a rising launch. With accelStep 16 per call, -96 reaches 0 after 6
     * calls and the 160 cap after 16.
     */
    public static final short launchSpeed = 96;
    public static final int accelStep = 16;

    public GameObject owner;

    /**
     * Pixel offset from the owner's getX/getY, used only while attached.
     */
    public short offsetX = 0;
    public short offsetY = 0;
    public boolean rising;
    public boolean attached = false;

    /**
     * Set on ground impact. From then on updateState only waits 2000 ms from spawnTime, which is
     * reset at impact, and then deactivates.
     */
    private boolean exploding = false;
    private long spawnTime;

    public Projectile(byte type, GameObject owner, int atX, int atY) {
        super(type, 5, 3, atX, atY);
        this.owner = owner;
        this.collidable = false;
        this.hitByEnemyShots = false;
        spawnTime = game.clock;
    }

    public void reactivate() {
        deactivate();
    }

    /**
     * Detaches the shot. A rising shot starts at -launchSpeed and is then pulled down each call,
     * while a non-rising one flies level.
     */
    public void launch(int momentum, boolean rising) {
        this.attached = false;
        this.velocityX = (short) momentum;
        this.rising = rising;
        if (rising) {
            this.velocityY = (short) -launchSpeed;
        } else {
            this.velocityY = 0;
        }
    }

    public void updateState(int deltaMs) {
        if (exploding) {
            if (game.clock - spawnTime >= 2000L) {
                deactivate();
            }
            return;
        }

        // Hits are tested before the shot moves, against every active object except itself.
        if (this.attached == false) {
            for (int i = 0; i < game.activeObjects.size(); i++) {
                GameObject target = (GameObject) game.activeObjects.elementAt(i);
                if (target == this || !target.active) {
                    continue;
                }
                // Player-owned shots hit only collidable objects, while any other shot hits the
                // objects marked hitByEnemyShots.
                if (this.owner == game.player) {
                    if (target.collidable && target.collidesWith(this)) {
                        deactivate();

                        target.onHit(this.tileX, this.tileY);

                        // This centres the type 27 impact effect on the shot; widths 10 and 6 give
                        // an offset of 2.
                        int xOff =
                            (this.width - game.getActorType((byte) 27).width) / 2;
                        int yOff =
                            (this.height - game.getActorType((byte) 27).height) / 2;
                        new Creature(
                            (byte) 27,
                            this.tileX + xOff,
                            this.tileY + yOff,
                            100);
                        MainCanvas.playMelody(1, 1);
                        return;
                    }
                } else if (target.hitByEnemyShots && target.collidesWith(this)) {
                    deactivate();
                    target.onHit(tileX, tileY);
                    int xOff =
                        (this.width - game.getActorType((byte) 27).width) / 2;
                    int yOff =
                        (this.height - game.getActorType((byte) 27).height) / 2;
                    new Creature(
                        (byte) 27,
                        this.tileX + xOff,
                        this.tileY + yOff,
                        100);
                    return;
                }
            }

            // A non-rising shot keeps its velocityY unchanged.
            if (this.rising) {
                this.velocityY += accelStep;
                if (this.velocityY > maxVelocity) {
                    this.velocityY = maxVelocity;
                }
            }

            // The shot is removed past the right or bottom map edge, or once it is more than 16 px
            // left of 0.
            if (this.tileX >= game.mapWidthPx || this.tileX + 16 < 0
                    || this.tileY >= game.mapHeightPx) {
                deactivate();
            } else {
            /* vertical collision */
            if (this.velocityY > 0) {
                // 4 << 6 is 256, the same sub-unit cell size that Player2 uses.
                final int tileWidthPx = 4 << 6;
                final int tileHeightPx = 4 << 6;
                final short pixelWidth = (short) ((this.width << 4) - 1);
                final short pixelHeight = (short) ((this.height << 4) - 1);

                int newY = this.pixelY + this.velocityY;
                short tileY1 = (short) ((this.pixelY + pixelHeight) / tileHeightPx);
                short tileY2 = (short) ((newY + pixelHeight) / tileHeightPx);
                int newX = this.pixelX + this.velocityX;
                short tileX1 = (short) (newX / tileWidthPx);
                short tileX2 = (short) ((newX + pixelWidth) / tileWidthPx);

                // Ground is only tested while falling, and only when the shot's bottom crosses
                // into a new row with solid under either column.
                if (tileY1 != tileY2) {
                    if (game.isWalkable((byte) 0, tileX1, tileY2)
                            || game.isWalkable((byte) 0, tileX2, tileY2)) {
                        // A player-owned shot still moves once in this call, then waits in the
                        // exploding state; shots with other owners are removed at once.
                        exploding = true;

                        int xOff = (this.width
                                      - game.getActorType((byte) 27).width) / 2;
                        int yOff = (this.height
                                      - game.getActorType((byte) 27).height) / 2;
                        new Creature(
                            (byte) 27,
                            (newX >> 4) + xOff,
                            (newY >> 4) + yOff,
                            100);
                        this.spawnTime = game.clock;
                        if (this.owner != game.player) {
                            deactivate();
                            return;
                        }
                    }
                }
            }

            // The shot advances one animation frame on every call while in flight.
            nextFrame();
            this.pixelX += this.velocityX;
            this.pixelY += this.velocityY;
            this.tileX = (short) (this.pixelX >> 4);
            this.tileY = (short) (this.pixelY >> 4);
            }
        } else {
            // While attached, the pixel position is derived from the owner, so a launch starts
            // from where the owner holds it.
            this.tileX = (short) (owner.getX() + offsetX);
            this.tileY = (short) (owner.getY() + offsetY);
            this.pixelX = this.tileX << 4;
            this.pixelY = this.tileY << 4;
        }
    } /* end updateState() */
}
