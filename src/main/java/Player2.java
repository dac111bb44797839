/*
 * Runs the player character one update at a time. updateState reads a key bitmask, taken from
 * setInput while hasInput is set and from the canvas's keyState otherwise. It then applies firing
 * and jumping, the movement rules of the current state, gravity, pushes from each entry of
 * game.allObjects, and checks against climbable (type 1) and solid (type 0) cells. Last, it
 * commits the move and picks the animation sequence. Positions live in pixelX/pixelY at 16
 * sub-units per pixel, and tileX/tileY are re-derived by shifting after each move. An attached
 * Projectile follows the sprite frame through frameOffsets and shotFrames; firing launches it and
 * nulls shot, respawnShot replaces it after the weapon's spawnIntervals entry, and onHit either
 * spends a coin or starts the state 5 fall.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Controllable player character with weapons and physics.
 */
public class Player2 extends GameObject {

    /* Pixel offsets for the attached shot for each animation frame */
    public static byte[][] frameOffsets = new byte[][] {
        /* 0 */  new byte[] { 14,  1 },
        /* 1 */  new byte[] { 14,  0 },
        /* 2 */  new byte[] { 13,  0 },
        /* 3 */  new byte[] { 12,  1 },
        /* 4 */  new byte[] { 14,  1 },
        /* 5 */  new byte[] { 13, -4 },
        /* 6 */  new byte[] { 13, -4 },
        /* 7 */  new byte[] {-10, -1 },
        /* 8 */  new byte[] {  2,  5 },
        /* 9 */  new byte[] {-10,  0 },
        /*10 */  new byte[] {-10,  1 },
        /*11 */  new byte[] {-10,  0 },
        /*12 */  new byte[] {-10,  0 },
        /*13 */  new byte[] { -9,  1 },
        /*14 */  new byte[] {-11,  1 },
        /*15 */  new byte[] { -9, -4 },
        /*16 */  new byte[] { -9, -4 },
        /*17 */  new byte[] { 14, -1 },
        /*18 */  new byte[] {  1,  5 },
    };
    /**
     * Indexed by the same sprite frame id as frameOffsets, one entry per id 0 to 18. Ids 9 to 17
     * (the die frame and the right-facing sequences) give the shot frame 0, and the others give 1.
     */
    public static final byte[] shotFrames = new byte[] {
        1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1
    };

    /* Animation frame sequences */
    private static final byte[] standLeftFrames     = new byte[] {  0,  1 };
    /**
     * Every id used in these sequences must stay below 19, because updateState and respawnShot
     * index frameOffsets and shotFrames with it.
     */
    private static final byte[] standRightFrames    = new byte[] { 10, 11 };
    private static final byte[] walkLeftFrames      = new byte[] {  2,  3,  2,  4 };
    private static final byte[] walkRightFrames     = new byte[] { 12, 13, 12, 14 };
    private static final byte[] riseLeftFrame    = new byte[] {  5 };
    private static final byte[] riseRightFrame  = new byte[] { 15 };
    private static final byte[] fallLeftFrame      = new byte[] {  6 };
    private static final byte[] fallRightFrame      = new byte[] { 16 };
    private static final byte[] shootLeftFrame     = new byte[] {  7 };
    private static final byte[] shootRightFrame  = new byte[] { 17 };
    /**
     * Climbing uses this one sequence whatever the facing, so ids 8 and 18 alternate while the
     * player moves on a ladder.
     */
    private static final byte[] climbFrames     = new byte[] {  8, 18 };
    private static final byte[] dieFrames     = new byte[] {  9 };

    /* Receives animation frames depending on state */
    private byte[] currentFrames;

    /* Weapon reload/fire intervals */
    public static final short[] spawnIntervals = new short[] { 900, 600, 300 };

    /* Weapon bullet speeds */
    public static final short[] shotSpeeds = new short[] {
        64,
        80,
        112
    };

    /* Pixel grid dimensions (16px = 1 tile) */
    public short colWidth = 256;
    /**
     * Cell size in sub-units, 256 = 16 px << 4, used for every column and row division in
     * updateState.
     */
    public short rowHeight = 256;
    /**
     * One less than the body's span in sub-units, so a body that ends exactly on a cell edge does
     * not count the next cell. With bodyWidthPx 255 and pixelX 256, both leftCol and rightCol come
     * out as 1.
     */
    public short bodyWidthPx;
    public short bodyHeightPx;
    /**
     * Full height without the minus one, used for platform overlap and for placing the player on
     * top of a platform.
     */
    public short fullHeightPx;

    /* Speeds and remaining jumps */
    public short walkSpeed = 48;
    /**
     * Air steering step and cap for velocityX in state 1, against the walkSpeed used on the
     * ground.
     */
    public short airSpeed = 16;
    /**
     * Spent by every jump and by every drop into state 1, and refilled to LevelScreen.powerLevel
     * each update in states 0, 2 and 3.
     */
    public byte jumpsLeft;

    /* Facing direction */
    /* 8 = right, 4 = left */
    public byte facing;

    /* 0 = ground, 1 = airborne, 2 = on platform, 3 = climbing,
       4 = shooting, 5 = dying (game over) */
    public byte state;

    /**
     * While true, updateState flips visibility on every call and onHit ignores hits, until 3000 ms
     * after hitTime.
     */
    public boolean hurt = false;

    /**
     * Caps the downward velocityY, and its negative is the upward speed of every jump and of the
     * death hop.
     */
    public static final short maxFallSpeed = 128;
    /**
     * Added once per updateState call, with no scaling by deltaMs. A jump that starts at -128 is
     * still rising after 9 calls (-2) and is falling after 10 (+12).
     */
    public static int gravity = 14;
    /**
     * When set, input replaces the canvas keyState, and the right map edge clamp is skipped.
     */
    public boolean hasInput = false;
    public int input = -1;

    /* Ms between animation frame steps */
    public int walkAnimDelay = 150;
    /**
     * How long state 4 lasts before updateState returns to state 0, in game.clock milliseconds.
     */
    public int shootDuration = 200;

    /**
     * Time of the last animation step or sequence switch, compared with walkAnimDelay.
     */
    public long lastFrameChange;
    /**
     * Start of the 3000 ms blinking period set by onHit.
     */
    public long hitTime;
    /**
     * Start of the reload wait, compared with spawnIntervals when shot is null.
     */
    public long lastSpawnTime;
    /**
     * Start of the shooting state, compared with shootDuration.
     */
    public long stateChangeTime;

    /**
     * Null from the moment of firing until respawnShot runs.
     */
    public Projectile shot = null;

    /**
     * Builds the player standing and facing right in state 0, with a shot already attached at the
     * offset of the starting sprite frame.
     */
    public Player2(int startX, int startY) {
        super((byte) 0, 2, 1, startX, startY);
        // The shot is placed by getFrame() before the stand sequence is set, so its first offset
        // comes from whatever frame the superclass starts on.
        this.shot =
            new Projectile(
                LevelScreen.weaponPickupTypes[LevelScreen.weaponIndex],
                this,
                startX + frameOffsets[getFrame()][0],
                startY + frameOffsets[getFrame()][1]);
        this.shot.attached = true;
        this.velocityX = 0;
        this.velocityY = 0;
        bodyWidthPx = (short) ((this.width << 4) - 1);
        bodyHeightPx = (short) ((this.height << 4) - 1);
        fullHeightPx = (short) (this.height << 4);
        this.state = 0;
        this.currentFrames = standRightFrames;
        setFrameSequence(standRightFrames);
        setFrame(0);
        this.facing = 8;
        // Player-owned shots only hit collidable objects, so this keeps the player's own shots off
        // it, while hitByEnemyShots lets other owners' shots reach onHit.
        this.collidable = false;
        this.hitByEnemyShots = true;
        this.lastFrameChange = game.clock;
    }

    /**
     * Stores a key bitmask that the next updateState calls use in place of the canvas keyState.
     */
    public void setInput(int keyState) {
        this.input = keyState;
        this.hasInput = true;
    }

    /**
     * Leaves input as it is, but updateState goes back to reading the canvas keyState.
     */
    public void clearInput() {
        this.hasInput = false;
    }

    /**
     * deltaMs is not read; all timing comes from game.clock, and each call moves by one velocity
     * step.
     */
    public void updateState(int deltaMs) {
        int in;
        int carriedSpeed = 0;

        if (this.hasInput) {
            in = this.input;
        } else {
            in = BaseCanvas.canvas.keyState;
        }

        // Once the player is below the last map row, nothing updates any more, not even the death
        // fall.
        if (this.tileY >= game.mapRows << 4) {
            return;
        }

        // In the dying state only gravity and the position update run, with no tile or platform
        // checks, so the player drops until the check above stops it.
        if (this.state == 5) {
            this.velocityY = (short) (this.velocityY + gravity);
            if (this.velocityY > maxFallSpeed) {
                this.velocityY = maxFallSpeed;
            }
            this.pixelY = this.pixelY + this.velocityY;
            this.tileY = (short) (this.pixelY >> 4);
            return;
        }

        // The blink toggles once per call, so the flicker rate follows the update rate.
        if (this.hurt) {
            if (game.clock - this.hitTime >= 3000L) {
                setVisible(true);
                this.hurt = false;
            } else {
                setVisible(!isVisible());
            }
        }

        // These are the cells covered by the body: left and right columns, and top and bottom
        // rows. colWidth 256 is one 16 px cell in sub-units, so for example pixelX 300
        // lies in column 1.
        int rightCol = (this.pixelX + this.bodyWidthPx) / this.colWidth;
        int leftCol = this.pixelX / this.colWidth;
        int topRow = this.pixelY / this.rowHeight;
        int bottomRow = (this.pixelY + this.bodyHeightPx) / this.rowHeight;
        // These default to the current columns, so the vertical checks below still have valid
        // columns when the horizontal step is skipped in states 3 and 4.
        int newRightCol = rightCol;
        int newLeftCol = leftCol;

        // Bit 32 fires only while a shot is held. The shot is nudged 8 px forward and 8 px down,
        // then launched rising at the weapon's shotSpeeds entry, signed by facing.
        if ((in & 32) != 0 && this.shot != null) {
            if (this.facing == 4) {
                this.shot.setPosition(this.shot.tileX - 8, this.shot.tileY + 8);
                this.shot.launch(-shotSpeeds[LevelScreen.weaponIndex], true);
            } else if (this.facing == 8) {
                this.shot.setPosition(this.shot.tileX + 8, this.shot.tileY + 8);
                this.shot.launch(shotSpeeds[LevelScreen.weaponIndex], true);
            }
            MainCanvas.playMelody(0, 1);
            // The shooting state blocks horizontal movement until shootDuration (200 ms) has
            // passed.
            this.state = 4;
            // Dropping the reference starts the reload that is checked near the end of
            // updateState.
            this.shot = null;
            this.velocityX = 0;
            this.stateChangeTime = game.clock;
            this.lastSpawnTime = game.clock;
        }

        // Bit 16 jumps keeping the held direction, and bits 64 and 128 jump left and right. Each
        // jump spends one of jumpsLeft, which is refilled to powerLevel on the ground or while
        // climbing. releaseKey stops a held key from jumping again.
        if ((in & 16) != 0) {
            if (this.jumpsLeft > 0) {
                this.state = 1;
                // A jump with neither bit 4 nor bit 8 held keeps the current velocityX.
                if ((in & 4) != 0) {
                    this.velocityX = (short) -this.walkSpeed;
                } else if ((in & 8) != 0) {
                    this.velocityX = this.walkSpeed;
                }
                this.velocityY = (short) -maxFallSpeed;
                this.jumpsLeft--;
                // Releasing the key means a held button gives one jump, not one jump per update.
                BaseCanvas.canvas.releaseKey(16);
            }
        } else if ((in & 64) != 0) {
            if (this.jumpsLeft > 0) {
                this.facing = 4;
                this.state = 1;
                this.velocityX = (short) -this.walkSpeed;
                this.velocityY = (short) -maxFallSpeed;
                this.jumpsLeft--;
                BaseCanvas.canvas.releaseKey(64);
            }
        } else if ((in & 128) != 0 && this.jumpsLeft > 0) {
            this.facing = 8;
            this.state = 1;
            this.velocityX = this.walkSpeed;
            this.velocityY = (short) -maxFallSpeed;
            this.jumpsLeft--;
            BaseCanvas.canvas.releaseKey(128);
        }

        switch (this.state) {
        case 0:
        case 2:
            // Standing on the ground or on a platform refills the jumps every update.
            this.jumpsLeft = LevelScreen.powerLevel;
            if ((in & 4) != 0) {
                this.facing = 4;
                // Adding and then clamping reaches full speed in one call from rest (0 - 48 =
                // -48). A reversal from +48 only reaches 0 on its first call, and needs a second
                // call to reach -48.
                this.velocityX = (short) (this.velocityX - this.walkSpeed);
                if (this.velocityX < -this.walkSpeed) {
                    this.velocityX = (short) -this.walkSpeed;
                }
            } else if ((in & 8) != 0) {
                this.facing = 8;
                this.velocityX = (short) (this.velocityX + this.walkSpeed);
                if (this.velocityX > this.walkSpeed) {
                    this.velocityX = this.walkSpeed;
                }
            } else {
                this.velocityX = 0;
            }

            // Pressing up while not aligned to a column steers toward a climbable cell at head
            // height. The horizontal check further on then snaps the player onto that column once
            // the move crosses into it.
            if ((in & 1) != 0) {
                if (this.pixelX % this.colWidth != 0) {
                    if (game.isWalkable((byte) 1, leftCol, topRow)) {
                        this.velocityX = (short) -this.walkSpeed;
                        this.facing = 4;
                        this.velocityY = 0;
                        this.state = 0;
                        break;
                    } else if (game.isWalkable((byte) 1, rightCol, topRow)) {
                        this.velocityX = this.walkSpeed;
                        this.facing = 8;
                        this.velocityY = 0;
                        this.state = 0;
                        break;
                    }
                }
            } else if ((in & 2) != 0 && this.pixelX % this.colWidth != 0) {
                if (game.isWalkable((byte) 1, leftCol, bottomRow + 1)) {
                    this.velocityX = (short) -this.walkSpeed;
                    this.facing = 4;
                    this.velocityY = 0;
                    this.state = 0;
                    break;
                } else if (game.isWalkable((byte) 1, rightCol, bottomRow + 1)) {
                    this.velocityX = this.walkSpeed;
                    this.facing = 8;
                    this.velocityY = 0;
                    this.state = 0;
                    break;
                }
            }
            break;

        case 1:
            // In the air a jump keeps its full walkSpeed, while steering changes velocityX by
            // airSpeed and caps it at plus or minus airSpeed. From 48 moving right, holding left
            // gives 32, 16, 0, -16 and then stays at -16. From 0, holding right gives 16 and stops
            // there.
            if ((in & 4) != 0 || (in & 64) != 0) {
                // The walkSpeed guards only stop steering once velocityX is already past full
                // speed in that direction.
                if (this.velocityX > -this.walkSpeed) {
                    this.facing = 4;
                    this.velocityX = (short) (this.velocityX - this.airSpeed);
                    if (this.velocityX < -this.airSpeed) {
                        this.velocityX = (short) -this.airSpeed;
                    }
                }
            } else if (((in & 8) != 0 || (in & 128) != 0)
                    && this.velocityX < this.walkSpeed) {
                this.facing = 8;
                this.velocityX = (short) (this.velocityX + this.airSpeed);
                if (this.velocityX > this.airSpeed) {
                    this.velocityX = this.airSpeed;
                }
            }
            break;

        // While climbing, horizontal keys only turn the player, up and down move at walkSpeed, and
        // gravity is skipped further on.
        case 3:
            this.jumpsLeft = LevelScreen.powerLevel;
            this.velocityX = 0;
            if ((in & 4) != 0) {
                this.facing = 4;
            } else if ((in & 8) != 0) {
                this.facing = 8;
            }
            if ((in & 1) != 0) {
                this.velocityY = (short) -this.walkSpeed;
            } else if ((in & 2) != 0) {
                this.velocityY = this.walkSpeed;
            } else {
                this.velocityY = 0;
            }
            break;

        // No movement input is read during shooting, and velocityX was zeroed when firing.
        case 4:
            if (game.clock - this.stateChangeTime >= shootDuration) {
                this.state = 0;
                this.stateChangeTime = game.clock;
            }
            break;
        }

        if (this.state != 3) {
            this.velocityY = (short) (this.velocityY + gravity);
            if (this.velocityY > maxFallSpeed) {
                this.velocityY = maxFallSpeed;
            }
        }

        // The platform state lasts one update only; the loop below sets it again while a platform
        // is still underneath, so leaving one starts a fall.
        if (this.state == 2) {
            this.state = 1;
        }

        // Every entry of game.allObjects is cast to BouncingHazard and tested against the player's
        // next position.
        for (int i = 0; i < game.allObjects.size(); i++) {
            BouncingHazard platform =
                (BouncingHazard) game.allObjects.elementAt(i);
            int newY = this.pixelY + this.velocityY;

            // From above, the player lands so its bottom sits 128 sub-units below the platform's
            // top. With platform.pixelY 2048 and fullHeightPx 256, newY is 1920. velocityY is
            // rewritten so the shared position update lands there, and the platform's velocityX is
            // added so the player is carried.
            if (this.tileY < platform.getY()) {
                if (overlaps(platform, this.pixelX + platform.velocityX, newY)) {
                    newY = platform.pixelY + 128 - this.fullHeightPx;
                    this.velocityY = (short) (newY - this.pixelY);
                    this.velocityX = (short) (this.velocityX + platform.velocityX);
                    // carriedSpeed sums the platforms' speeds so the animation can tell riding
                    // still apart from walking.
                    carriedSpeed += platform.velocityX;
                    this.state = 2;
                }
            } else if (this.tileY > platform.getY() && overlaps(platform, this.pixelX + platform.velocityX, newY)) {
                newY = platform.pixelY + this.fullHeightPx;
                this.velocityY = (short) (newY - this.pixelY);
            }

            // A remaining overlap along x sets velocityX so the player's edge meets the platform's
            // near edge instead of passing into it.
            if (overlaps(platform, this.pixelX + this.velocityX, newY)) {
                if (this.tileX < platform.getX()) {
                    this.velocityX = (short) (platform.pixelX - (this.width << 4) - this.pixelX);
                } else if (this.tileX > platform.getX()) {
                    this.velocityX = (short) (platform.pixelX + (platform.width << 4) - this.pixelX);
                }
            }
        }

        // Climbing and shooting skip horizontal tile checks, so the new columns stay at the
        // current ones.
        if (this.state != 3 && this.state != 4) {
            int newX = this.pixelX + this.velocityX;

            newRightCol = (newX + this.bodyWidthPx) / this.colWidth;
            newLeftCol = newX / this.colWidth;

            // Moving right while holding up or down and entering a new column catches a ladder
            // there. It counts if the cell at head height is climbable, or if the feet are exactly
            // on a row boundary with a climbable cell below. The player is then snapped to that
            // column's left edge.
            if (this.velocityX > 0) {
                if (((in & 2) != 0 || (in & 1) != 0)
                        && leftCol != newLeftCol) {
                    if (game.isWalkable((byte) 1, newLeftCol, topRow)
                            || ((this.pixelY + (this.height << 4)) % this.rowHeight == 0
                             && game.isWalkable((byte) 1, newLeftCol, bottomRow + 1))) {
                        this.velocityX = 0;
                        this.velocityY = 0;
                        newRightCol = newLeftCol;
                        this.pixelX = newLeftCol * this.colWidth;
                        this.state = 3;
                    }
                }
                // At the right map edge, and only without setInput, the left edge snaps to the
                // start of the last column. With mapCols = 20 and newRightCol = 20, newRightCol
                // becomes 19 and pixelX ends at 19 * 256 = 4864.
                if (newRightCol >= game.mapCols && !this.hasInput) {
                    newLeftCol = --newRightCol;
                    this.velocityX = (short) ((short) (newRightCol * this.colWidth) - this.pixelX);
                }
            } else if (this.velocityX < 0) {
                if (((in & 2) != 0 || (in & 1) != 0)
                        && rightCol != newRightCol) {
                    if (game.isWalkable((byte) 1, newRightCol, topRow)
                            || (this.pixelY + (this.height << 4)) % this.rowHeight == 0
                                && game.isWalkable((byte) 1, newRightCol, bottomRow + 1)) {
                        this.velocityX = 0;
                        this.velocityY = 0;
                        newLeftCol = newRightCol;
                        this.pixelX = newRightCol * this.colWidth;
                        this.state = 3;
                    }
                }
                // Unary minus binds before the shift, so the limit is (-game.viewX) << 4 in
                // sub-units; the player is stopped there.
                if (newX <= -game.viewX << 4) {
                    this.pixelX = -game.viewX << 4;
                    newLeftCol = leftCol;
                    newRightCol = leftCol;
                    this.velocityX = 0;
                }
            } else if ((in & 1) != 0) {
                if (this.pixelX % this.colWidth == 0
                        && game.isWalkable((byte) 1, newLeftCol, topRow)) {
                    this.velocityY = 0;
                    this.velocityX = 0;
                    this.state = 3;
                }
            } else if ((in & 2) != 0 && this.pixelX % this.colWidth == 0
                       && (this.pixelY + (this.height << 4)) % this.rowHeight == 0
                       && game.isWalkable((byte) 1, newLeftCol, bottomRow + 1)) {
                this.velocityY = 0;
                this.velocityX = 0;
                this.state = 3;
            }
        }

        /* vertical collision */
        if (this.velocityY > 0) {
            int newY = this.pixelY + this.velocityY;
            int newTopRow = newY / this.rowHeight;
            int newBottomRow = (newY + this.bodyHeightPx) / this.rowHeight;

            // With no type 0 cell under either column the player starts falling. Walking off a
            // ledge spends one of jumpsLeft, just as leaving a climbable cell does.
            if (this.state == 0) {
                if (!game.isWalkable((byte) 0, newLeftCol, newBottomRow)
                        && !game.isWalkable((byte) 0, newRightCol, newBottomRow)) {
                    this.state = 1;
                    this.jumpsLeft--;
                } else if (this.velocityX < 0
                        && !game.isWalkable((byte) 0, leftCol, newBottomRow)
                        && game.isWalkable((byte) 0, newLeftCol, newBottomRow)) {
                    // Copying newBottomRow into bottomRow keeps the landing branch below from
                    // snapping back onto the ground in this same update.
                    bottomRow = newBottomRow;
                    this.state = 1;
                    this.jumpsLeft--;
                } else if (this.velocityX > 0
                           && !game.isWalkable((byte) 0, rightCol, newBottomRow)
                           && game.isWalkable((byte) 0, newRightCol, newBottomRow)) {
                    bottomRow = newBottomRow;
                    this.state = 1;
                    this.jumpsLeft--;
                }
            }
            // A climber leaves the ladder into state 1 when neither the head cell nor the feet
            // cell is climbable. It lands in state 0 when the feet reach a solid cell that is not
            // climbable.
            if (this.state == 3) {
                boolean ladderAtFeet = game.isWalkable((byte) 1, newLeftCol, newBottomRow);
                if (!game.isWalkable((byte) 1, newLeftCol, newTopRow) && !ladderAtFeet) {
                    this.velocityY = 0;
                    this.state = 1;
                    this.jumpsLeft--;
                } else if (game.isWalkable((byte) 0, newLeftCol, newBottomRow) && !ladderAtFeet) {
                    // Precedence gives ((newBottomRow << 4) - height) << 4, which puts the feet on
                    // the top of row newBottomRow. For example, newBottomRow = 5 and height = 16
                    // give (80 - 16) << 4 = 1024, and 1024 + 256 = 1280 = 5 * 256.
                    this.pixelY = (newBottomRow << 4) - this.height << 4;
                    this.velocityY = 0;
                    this.state = 0;
                }
            }
            else if (bottomRow != newBottomRow) {
                if (game.isWalkable((byte) 0, newLeftCol, newBottomRow)
                        || game.isWalkable((byte) 0, newRightCol, newBottomRow)
                        || newRightCol >= game.mapCols && newBottomRow >= game.mapRows - 1) {
                    if (this.state != 4) {
                        this.state = 0;
                    }
                    this.pixelY = (newBottomRow << 4) - this.height << 4;
                    this.velocityY = 0;
                }
            }
        }
        else if (this.velocityY < 0) {
            int newY = this.pixelY + this.velocityY;
            int newTopRow = newY / this.rowHeight;
            int newBottomRow = (newY + this.bodyHeightPx) / this.rowHeight;

            if (this.state == 3
                    && !game.isWalkable((byte) 1, newLeftCol, newTopRow)
                    && !game.isWalkable((byte) 1, newLeftCol, newBottomRow)) {
                this.state = 1;
                this.jumpsLeft--;
            }
        }

        /* update pixel and map positions */
        this.pixelX += this.velocityX;
        this.pixelY += this.velocityY;
        this.tileX = (short) (this.pixelX >> 4);
        this.tileY = (short) (this.pixelY >> 4);

        // States with no case below keep the current sequence.
        byte[] newFrames = this.currentFrames;
        boolean animating = true;

        switch (this.state) {
        case 0:
        case 2:
            // Taking carriedSpeed away means that standing on a moving platform still shows the
            // stand frames. With a platform at 16 and no keys held, velocityX is 16 and the
            // difference is 0.
            if (this.velocityX - carriedSpeed != 0) {
                if (this.facing == 8) {
                    newFrames = walkRightFrames;
                } else {
                    newFrames = walkLeftFrames;
                }
            } else {
                if (this.facing == 8) {
                    newFrames = standRightFrames;
                } else {
                    newFrames = standLeftFrames;
                }
            }
            break;

        case 1:
            if (this.facing == 4) {
                // A velocityY of exactly 0, at the top of a jump, still shows the rising frame.
                if (this.velocityY <= 0) {
                    newFrames = riseLeftFrame;
                } else {
                    newFrames = fallLeftFrame;
                }
            } else if (this.facing == 8) {
                if (this.velocityY <= 0) {
                    newFrames = riseRightFrame;
                } else {
                    newFrames = fallRightFrame;
                }
            }
            break;

        case 3:
            newFrames = climbFrames;
            // The climb frames hold still while the player is not moving vertically.
            if (this.velocityY == 0) {
                animating = false;
            }
            break;

        case 4:
            if (this.facing == 4) {
                newFrames = shootLeftFrame;
            } else if (this.facing == 8) {
                newFrames = shootRightFrame;
            }
            break;
        }

        // Arrays are compared by reference, so a switch only happens when a different sequence is
        // chosen, and it restarts at frame 0. Otherwise the sequence steps every walkAnimDelay ms,
        // so the four walk frames loop every 600 ms.
        if (this.currentFrames != newFrames) {
            setFrameSequence(newFrames);
            this.currentFrames = newFrames;
            setFrame(0);
            this.lastFrameChange = game.clock;
        } else {
            if (animating && getFrameCount() > 1) {
                if (game.clock - this.lastFrameChange >= this.walkAnimDelay) {
                    nextFrame();
                    this.lastFrameChange = game.clock;
                }
            }
        }

        // With weaponIndex 2, a new shot appears 300 ms after firing.
        if (this.shot == null) {
            if (game.clock - this.lastSpawnTime >= spawnIntervals[LevelScreen.weaponIndex]) {
                respawnShot();
                this.lastSpawnTime = game.clock;
            }
        } else {
            // The sequence entry is a sprite frame id that indexes frameOffsets and shotFrames, so
            // every id in the sequences must be below 19.
            byte frame = this.currentFrames[getFrame()];
            this.shot.offsetX = frameOffsets[frame][0];
            this.shot.offsetY = frameOffsets[frame][1];
            this.shot.setFrame(shotFrames[frame]);
        }
    } /* end updateState() */

    /**
     * Replaces any held shot with a fresh attached one at the current frame's offset, measured
     * from tileX/tileY in pixels.
     */
    public void respawnShot() {
        if (this.shot != null) {
            this.shot.deactivate();
        }
        byte frame = this.currentFrames[getFrame()];
        this.shot =
            new Projectile(
                LevelScreen.weaponPickupTypes[LevelScreen.weaponIndex],
                this,
                this.tileX + frameOffsets[frame][0],
                this.tileY + frameOffsets[frame][1]);
        this.shot.attached = true;
    }

    /**
     * This object's width is taken as colWidth, and the other object's top is lowered by 128
     * sub-units, the same offset used when landing on it.
     */
    public boolean overlaps(BouncingHazard other, int px, int py) {
        // The ranges are half-open. A platform at pixelX 1000 with width 16 spans up to 1256, so
        // px 1256 does not overlap.
        if (px < other.pixelX + (other.width << 4)
            && py < other.pixelY + (other.height << 4)
            && px + this.colWidth > other.pixelX
            && py + this.fullHeightPx > 128 + other.pixelY) {
            return true;
        }
        return false;
    }

    /**
     * While shooting, the sprite is drawn 6 px further in the facing direction.
     */
    public void paint(Graphics g, int sx, int sy) {
        if (this.state == 4) {
            if (this.facing == 4) {
                super.paint(g, sx - 6, sy); 
            } else if (this.facing == 8) {
                super.paint(g, sx + 6, sy); 
            }
        } else {
            super.paint(g, sx, sy);
        }
    }

    /**
     * Ignored while blinking or dying, so one hit costs at most one coin every 3000 ms.
     */
    public void onHit(int fromX, int fromY) {
        if (this.hurt || this.state == 5) {
            return;
        }

        MainCanvas.vibrate(200);

        // A hit with coins left drops a type 6 Pickup at the player, kicked away from the hit's x.
        // If fromX equals tileX, it gets no kick.
        if (LevelScreen.coinCount > 0) {
            LevelScreen.coinCount--;
            this.hurt = true;
            GameObject obj =
                new Pickup((byte) 6, this.tileX, this.tileY, true, true);
            if (fromX < this.tileX) {
                obj.velocityX = Pickup.KICK_SPEED;
            } else if (fromX > this.tileX) {
                obj.velocityX = (short) -Pickup.KICK_SPEED;
            }
            this.hitTime = game.clock;
            MainCanvas.playMelody(2, 1);
            game.dirty = true;
        } else {
            // With no coins left, the player enters state 5 and hops up at maxFallSpeed. The shot
            // is set here because updateState returns before its usual shot update in this state.
            // Frame id 9 gives shot frame 0 and offset (-10, -1).
            this.state = 5;
            setFrameSequence(dieFrames);
            this.currentFrames = dieFrames;
            setFrame(0);
            byte frame = this.currentFrames[getFrame()];
            if (this.shot != null) {
                this.shot.setFrame(shotFrames[frame]);
                this.shot.offsetX = frameOffsets[frame][0];
                this.shot.offsetY = frameOffsets[frame][1];
            }
            this.velocityY = (short) -maxFallSpeed;
            MainCanvas.playMelody(6, 1);
        }
    }
}
