/*
 * Runs the player-controlled hero. Each update reads a key mask, from the canvas or a scripted
 * override, and turns it into velocity through a small state machine. It then resolves that
 * velocity against Wall entries in the level's sprite list and against the tile layers, moves the
 * hero, picks an animation frame set and keeps the carried Bullet in step. Positions are kept in
 * fixedX/fixedY at 16 sub-units per tileX/tileY unit, with tiles tileWidth by tileHeight sub-units
 * (256 by default). The state byte is 0 on ground, 1 airborne, 2 riding a wall, 3 climbing, 4 in
 * the shooting pose and 5 dying; facing is 4 for left and 8 for right, matching the direction key
 * bits.
 */
import javax.microedition.lcdui.Graphics;

public class Player extends Sprite {
    /**
     * Weapon offset in pixels from the hero, indexed by frame number. Entries 0 to 8 face one way,
     * 9 to 17 the other, and 18 is the second climb frame.
     */
    public static final byte[][] frameOffsets = {
        { 14,  1 }, { 14,  0 }, { 13,  0 }, { 12,  1 }, { 14,  1 }, { 13, -4 }, { 13, -4 }, { -10, -1 }, {  2,  5 },
        { -10,  0 }, { -10,  1 }, { -10,  0 }, { -10,  0 }, { -9,  1 }, { -11,  1 }, { -9, -4 }, { -9, -4 }, { 14, -1 }, {  1,  5 }
    };
    
    /**
     * Weapon frame for each hero frame number, indexed like frameOffsets: 1 for frames 0 to 8 and
     * 18, and 0 for frames 9 to 17.
     */
    public static final byte[] weaponFrames = {
        1, 1, 1, 1, 1, 
        1, 1, 1, 1,
        0, 0, 0, 0, 0, 
        0, 0, 0, 0, 1
    };
    
    /**
     * Each array lists hero frame numbers that setFrameOrder plays in order. update detects a
     * change of set by comparing references, so each set must stay its own array object, even if
     * two held the same numbers.
     */
    private static final byte[] standLeftFrames = { 0, 1 };
    private static final byte[] standRightFrames = { 10, 11 };
    private static final byte[] runLeftFrames = { 2, 3, 2, 4 };
    private static final byte[] runRightFrames = { 12, 13, 12, 14 };
    private static final byte[] jumpLeftFrames = { 5 };
    private static final byte[] jumpRightFrames = { 15 };
    private static final byte[] fallLeftFrames = { 6 };
    private static final byte[] fallRightFrames = { 16 };
    private static final byte[] shootLeftFrames = { 7 };
    private static final byte[] shootRightFrames = { 17 };
    private static final byte[] climbFrames = { 8, 18 };
    private static final byte[] deathFrames = { 9 };
    
    /**
     * Frame set now playing; update compares it by reference with the set it picks, and takeDamage
     * replaces it with deathFrames.
     */
    private byte[] currentFrames;
    
    /**
     * Both are indexed by LevelScreen.difficulty: the level.frameClock ticks after a shot before a
     * new weapon is spawned, and the speed passed to Bullet.launch.
     */
    public static final short[] fireIntervals = { 900, 600, 300 };
    public static final byte[] projectileSpeeds = { 4, 5, 7 };
    
    /**
     * Tile size in sub-units; 256 is 16 tileX units. Every column and row number in update is a
     * sub-unit position divided by one of these.
     */
    public short tileWidth = 256;
    public short tileHeight = 256;
    /**
     * Set by the constructor from the sprite size. For example, a height of 24 gives boundsHeight
     * 383 (its last sub-unit), halfHeight 191 and clearance 384.
     */
    public short boundsWidth;
    public short boundsHeight;
    public short halfHeight;
    public short clearance;
    
    /**
     * Sub-units per update: walkSpeed is the ground, climb and side-jump speed, and airSpeed is
     * the cap that air control pushes towards.
     */
    public short walkSpeed = 48;
    public short airSpeed = 16;
    
    /**
     * Jumps left. Each jump key, each walk off a ledge and each drop from a ladder takes one, and
     * the ground, platform and climb states refill it from LevelScreen.maxAmmo every update.
     */
    public byte ammo = 2;
    
    public byte facing;
    public byte state;
    public boolean invulnerable = false;
    /**
     * Added to velY every update except while climbing, with velY capped at 128 sub-units (8 tileY
     * units) per update.
     */
    public int gravity = 14;
    
    /**
     * While hasInput is set, update reads inputOverride in place of the canvas keys and skips the
     * right map edge clamp, so scripted code can walk the hero.
     */
    public boolean hasInput = false;
    public int inputOverride = -1;
    
    /**
     * Both are in level.frameClock ticks: frameDelay is the time between animation frames, and
     * attackDelay is how long the shooting pose is held.
     */
    public int frameDelay = 150;
    public int attackDelay = 200;
    
    public long lastFrameTime;
    public long hurtTime;
    public long lastShotTime;
    public long attackStartTime;
    
    /**
     * Bullet carried by the hero. It is null between a shot and the next spawnWeapon, and update
     * and takeDamage match its offset and frame to the hero frame.
     */
    public Bullet weapon = null;
    
    /**
     * Builds the hero at startX, startY in tileX units, standing and facing right, with a weapon
     * placed by the offset for the current frame.
     */
    public Player(int startX, int startY) {
        super((byte)0, 2, 1, startX, startY);
                
        weapon = new Bullet(LevelScreen.hudSizes[LevelScreen.difficulty], 
                this, startX + frameOffsets[this.frameIndex][0], 
                startY + frameOffsets[this.frameIndex][1]);
        weapon.fromPlayer = true;
        this.velX = 0;
        this.velY = 0;
        // Bounds are the sprite size in sub-units minus one, so a box ending exactly on a tile
        // edge doesn't count the next tile.
        this.boundsWidth = (short)((this.width() << 4) - 1);
        this.boundsHeight = (short)((this.height() << 4) - 1);
        this.halfHeight = (short)(((this.height() / 2) << 4) - 1);
        this.clearance = (short)(this.height() << 4);
        
        this.state = 0;
        this.currentFrames = Player.standRightFrames;
        this.setFrameOrder(standRightFrames);
        this.setFrame(0);
        this.facing = 8;
        this.solid = false;
        this.collidable = true;
        this.lastFrameTime = level.frameClock;
    }
    
    /**
     * Sets the key mask that update uses in place of the canvas keys until clearInput is called.
     */
    public void setInput(int key) {
        this.inputOverride = key;
        hasInput = true;
    }
    
    public void clearInput() {
        hasInput = false;
    }
    
    /**
     * Runs one step in a fixed order: input, state changes, gravity, wall collision, tile
     * collision, movement, animation and weapon. Each stage reads the velX, velY and state that
     * the stages before it left.
     */
    public void update(int elapsed) {
        int keys;
        
        if (hasInput) {
            keys = inputOverride;
        } else {
            keys = GameState.canvas.pressedKeys;
        }
        
        // Once the hero is below the map (mapRows rows of 16 tileY units), update does nothing
        // more, which ends the death fall.
        if (tileY >= level.mapRows * 16) {
            return;
        }
        
        // Dying only falls under gravity, ignoring input and collision.
        if (state == 5) {
            velY += gravity;
            if (velY > 128) {
                velY = 128;
            }

            fixedY += velY;
            tileY = (short)(fixedY >> 4);            
            return;
        }
        
        // Blinks by toggling visibility each update until 3000 ticks after hurtTime.
        if (invulnerable) {
            if (level.frameClock - hurtTime >= 3000) {
                this.visible = true;
                invulnerable = false;
            } else {
                this.visible = !this.visible;
            }
        }
        
        // These are the columns and rows the box covers now. For example, with boundsWidth 255,
        // fixedX 300 gives leftCol 1 and rightCol 2 (555 / 256). The new* copies are replaced once
        // the horizontal move is tested.
        int rightCol = ((fixedX + boundsWidth) / tileWidth);
        int leftCol = (fixedX / tileWidth);
        int topRow = (fixedY / tileHeight);
        int midRow = ((fixedY + halfHeight) / tileHeight);
        int bottomRow = ((fixedY + boundsHeight) / tileHeight);
        int newRightCol = rightCol;
        int newLeftCol = leftCol;
        int newTopRow = topRow;
        int newBottomRow = bottomRow;
        
        // fire
        if ((keys & 0x20) != 0) {
            // A shot needs a carried weapon, so fire does nothing until a new weapon has been
            // spawned after the fireIntervals wait.
            if (weapon != null) {
                // The weapon is shifted 8 units forward and 8 down, then launched at the
                // difficulty speed signed by facing. The hero then stops in state 4.
                if (this.facing == 4) {
                    weapon.setPosition(weapon.tileX - 8, weapon.tileY + 8);
                    weapon.launch(-projectileSpeeds[LevelScreen.difficulty], true);
                } else if (this.facing == 8) {
                    weapon.setPosition(weapon.tileX + 8, weapon.tileY + 8);
                    weapon.launch(projectileSpeeds[LevelScreen.difficulty], true);
                }
                GameCanvas.playEffect(0, 1);
                state = 4;
                weapon = null;
                velX = 0;
                attackStartTime = level.frameClock;
                lastShotTime = level.frameClock;
            }
        }
        
        // jump up, jump left, jump right
        if ((keys & 0x10) != 0) {
                // Each jump key costs one jump and is cleared on the canvas, so holding it gives a
                // single jump. Only the first key in this order is handled, and the side jumps
                // also set facing and a speed of walkSpeed.
                if (ammo > 0) {
                    state = 1;
                    velY = -128;
                    ammo--;
                    GameState.canvas.clearKeys(0x10);
            }
        } else if ((keys & 0x40) != 0) {
            if (ammo > 0) {
                facing = 4;
                state = 1;
                velX = (short)-walkSpeed;
                velY = -128;
                ammo--;
                GameState.canvas.clearKeys(0x40);
            }
        } else if ((keys & 0x80) != 0) {
            if (ammo > 0) {
                facing = 8;
                state = 1;
                velX = walkSpeed;
                velY = -128;
                ammo--;
                GameState.canvas.clearKeys(0x80);
            }
        }          
        
        switch (state) {
            case 0: // on ground
            case 2: // on a moving platform
                ammo = LevelScreen.maxAmmo;
                // Speed reaches walkSpeed in one update from rest, but reversing passes through 0
                // first: velX 48 minus 48 gives 0, and -48 only comes on the next update.
                if ((keys & 4) != 0) {
                    facing = 4;
                    velX -= walkSpeed;
                    if (velX < -walkSpeed) {
                        velX = (short)(-walkSpeed);
                    }
                } else if ((keys & 8) != 0) {
                    facing = 8;                    
                    velX += walkSpeed;
                    if (velX > walkSpeed) {
                        velX = walkSpeed;
                    }
                } else {
                    velX = 0;
                }
                
                // Up starts a climb only when fixedX is on a column boundary and a ladder tile
                // (layer 1) is at the head row. Off a boundary, the hero walks towards the ladder
                // column, and the horizontal step below snaps it into a climb when it crosses into
                // that column.
                if ((keys & 1) != 0) {
                    if (fixedX % tileWidth == 0) {
                        if (level.isBlocked((byte)1, leftCol, topRow)) {
                            velX = 0;
                            velY = 0;
                            state = 3;
                        }
                    } else {
                        if (level.isBlocked((byte)1, leftCol, topRow)) {
                            velX = (short)-walkSpeed;
                            facing = 4;
                            velY = 0;
                            state = 0;
                        } else if (level.isBlocked((byte)1, rightCol, topRow)) {
                            velX = walkSpeed;
                            facing = 8;
                            velY = 0;
                            state = 0;
                        }
                    }
                } else if ((keys & 2) != 0) {
                    // Down does the same with the ladder tile in the row below the feet, so a
                    // ladder can be entered from its top.
                    if (fixedX % tileWidth == 0) {
                        if (level.isBlocked((byte)1, leftCol, bottomRow + 1)) {
                            velX = 0;
                            velY = 0;
                            state = 3;
                        }
                    } else {
                        if (level.isBlocked((byte)1, leftCol, bottomRow + 1)) {
                            velX = (short)-walkSpeed;
                            facing = 4;
                            velY = 0;
                            state = 0;
                        } else if (level.isBlocked((byte)1, rightCol, bottomRow + 1)) {
                            velX = walkSpeed;
                            facing = 8;
                            velY = 0;
                            state = 0;
                        }                        
                    }
                }
                break;
            case 1: // jumping
                // Jump-left and jump-right keys also count as left and right here. Pushing against
                // a side jump slows it by airSpeed per update; for example, velX 48 with left held
                // goes 32, 16, 0, -16 and then stays at -16.
                if (((keys & 4) != 0) || 
                    ((keys & 0x40) != 0)) {
                    if (velX > -walkSpeed) {
                        facing = 4;
                        // In the air, control only pushes up to airSpeed, but it leaves a faster
                        // walk-jump speed of up to walkSpeed alone.
                        velX -= airSpeed;
                        if (velX < -airSpeed) {
                            velX = (short)(-airSpeed);
                        }
                    }
                } else if (((keys & 8) != 0) || 
                        ((keys & 0x80) != 0)) {
                    if (velX < walkSpeed) {
                        facing = 8;
                        velX += airSpeed;
                        if (velX > airSpeed) {
                            velX = airSpeed;
                        }
                    }
                }
                break;
            case 3: // climbing
                ammo = LevelScreen.maxAmmo;
                velX = 0;
                
                if (((keys & 4) != 0)) {
                    facing = 4;
                } else if (((keys & 8) != 0)) {
                    facing = 8;
                }
                
                if ((keys & 1) != 0) {
                    velY = (short)-walkSpeed;
                } else if ((keys & 2) != 0) {
                    velY = walkSpeed;
                } else {
                    velY = 0;
                }
                break;
            case 4:
                // After attackDelay the state goes to 0 even in the air; the floor test below then
                // sets state 1 in the same update if there is no floor.
                if (level.frameClock - attackStartTime >= attackDelay) {
                    state = 0;
                    attackStartTime = level.frameClock;
                }
                break;
        }
        
        if (state != 3) {
            velY += gravity;
            if (velY > 128) {
                velY = 128;
            }
        }
        
        int deltaX = 0;
        // State 2 lasts one update: it drops to 1 here, and the wall loop sets it back only while
        // the hero still lands on a moving wall. deltaX collects the walls' dx so the animation
        // can tell carried motion from walking.
        if (state == 2) {
            state = 1;
        }
        
        // Each spriteList entry is cast to Wall. A hero above the wall's midY that would overlap
        // it once shifted by dx lands on it: velY brings its top to top + 128 - clearance, dx is
        // added to velX and deltaX, and state becomes 2. Below midY, velY brings the top to top +
        // clearance; at exactly midY neither applies.
        for (int i = 0; i < level.spriteList.size(); i++) {
            Wall sprite = (Wall)level.spriteList.elementAt(i);
            
            int testY = (fixedY + velY);
            
            if (tileY < sprite.midY) {
                if (overlaps(sprite, fixedX + sprite.dx, testY)) {
                    testY = sprite.top + 128 - clearance;
                    velY = (short)(testY - fixedY);
                    velX += sprite.dx;
                    deltaX += sprite.dx;
                    
                    state = 2;
                }
            } else if (tileY > sprite.midY) {
                if (overlaps(sprite, fixedX + sprite.dx, testY)) {
                    testY = sprite.top + clearance;
                    velY = (short)(testY - fixedY);
                }
            }
            
            // A sideways overlap sets velX to end flush with the wall's left or right side, chosen
            // by which half the hero is on; at exactly midX velX is kept.
            if (overlaps(sprite, (fixedX + velX), testY)) {
                if (tileX < sprite.midX) {
                    velX = (short)(sprite.left - (this.width() << 4) - fixedX);
                } else if (tileX > sprite.midX) {
                    velX = (short)(sprite.left + (sprite.widthTiles() << 4) - fixedX);
                }
            }
        }
                
        if (state != 3) {
            int testX = fixedX + velX;
            
            newRightCol = ((testX + boundsWidth) / tileWidth);
            newLeftCol = (testX / tileWidth);
            
            // Moving right with up or down held snaps the hero into a climb when its left edge
            // enters a new column with a ladder at the head row or below the feet, setting fixedX
            // to that column's start.
            if (velX > 0) {
                if (((keys & 2) != 0) || ((keys & 1) != 0)) {
                    if (leftCol != newLeftCol && 
                        (level.isBlocked((byte)1, newLeftCol, topRow) || 
                         level.isBlocked((byte)1, newLeftCol, bottomRow + 1))) {
                        velX = 0;
                        velY = 0;
                        newRightCol = newLeftCol;
                        fixedX = newLeftCol * tileWidth;
                        state = 3;
                    }
                }
                // Without scripted input the hero can't pass the right map edge. For example, with
                // mapCols 20, newRightCol 20 becomes 19 and velX carries fixedX to 19 * 256.
                if (newRightCol >= level.mapCols && !this.hasInput) {
                        newRightCol -= 1;
                        newLeftCol = newRightCol;
                        velX = (short)((short)(newRightCol * tileWidth) - fixedX);
                }
            } else if (velX < 0) {
                // Moving left mirrors the ladder snap using the right edge. The hero also stops at
                // -cameraX << 4, the lowest fixedX allowed.
                if (((keys & 2) != 0) || ((keys & 1) != 0)) {
                    if (rightCol != newRightCol && 
                       (level.isBlocked((byte)1, newRightCol, topRow) || 
                       level.isBlocked((byte)1, newRightCol, bottomRow + 1))) {
                        velX = 0;
                        velY = 0;
                        newLeftCol = newRightCol;
                        fixedX = newRightCol * tileWidth;
                        state = 3;
                    }
                }
                if ((testX) <= (-level.cameraX << 4)) {
                    fixedX = (-level.cameraX << 4);
                    newRightCol = leftCol;
                    newLeftCol = leftCol;
                    velX = 0;
                }
            }
        }
        
        // Gravity makes velY positive every update even on the ground, so this block re-tests the
        // floor each time.
        if (velY > 0) {
            int testY = fixedY + velY;
            int topTestRow = (testY / tileHeight);
            int testRow = ((testY + boundsHeight) / tileHeight);
            
            // A grounded hero with no floor tile (layer 0) under either new column walks off into
            // state 1 and loses a jump. The other two cases handle moving onto a column with a
            // solid floor tile when the old column had none: bottomRow is set to testRow, so the
            // landing test below is skipped this update.
            if (state == 0) {
                if (!level.isBlocked((byte)0, newLeftCol, testRow) && 
                    !level.isBlocked((byte)0, newRightCol, testRow)) {
                    state = 1;
                    ammo--;
                } else if (velX < 0 && !level.isBlocked((byte)0, leftCol, testRow) &&
                           level.isBlocked((byte)0, newLeftCol, testRow)) {
                    bottomRow = testRow;
                    state = 1;
                    ammo--;
                } else if (velX > 0 && !level.isBlocked((byte)0, rightCol, testRow) &&
                           level.isBlocked((byte)0, newRightCol, testRow)) {
                    bottomRow = testRow;
                    state = 1;
                    ammo--;
                }
            }
            
            // Going down a ladder, the hero drops off (state 1) when there is no ladder at the new
            // head or feet row. It stands on the floor when a floor tile is below and no ladder is
            // there.
            if (state == 3) {
                boolean ladderBelow = level.isBlocked((byte)1, newLeftCol, testRow); 
                if (!level.isBlocked((byte)1, newLeftCol, topTestRow) &&
                    !ladderBelow) {
                    velY = 0;
                    state = 1;
                    ammo--;
                } else if (level.isBlocked((byte)0, newLeftCol, testRow) && 
                           !ladderBelow) {
                    // Shift binds looser than minus, so this is (testRow * 16 - height) << 4,
                    // which leaves the feet one sub-unit above row testRow.
                    fixedY = testRow * 16 - this.height() << 4;
                    velY = 0;
                    state = 0;
                }
            } else {
                // Lands when the feet cross into a new row with a floor tile under either column;
                // past the right map edge, the bottom row counts as floor. The shooting pose is
                // kept while landing.
                if (bottomRow != testRow) {
                    if (level.isBlocked((byte)0, newLeftCol, testRow) || 
                        level.isBlocked((byte)0, newRightCol, testRow) ||
                        (newRightCol >= level.mapCols && testRow >= level.mapRows - 1)) {
                        if (state != 4) {
                            state = 0;
                        }
                        // For example, with height 24 and testRow 10, fixedY = 136 << 4 = 2176 and
                        // the bottom sub-unit is 2176 + 383 = 2559, in row 9. Next update's
                        // gravity crosses into row 10 again and re-lands with velY 0.
                        fixedY = testRow * 16 - this.height() << 4;
                        velY = 0;
                    }
                }
            }
        } else if (velY < 0) {
            // Rising, only a climb is tested: with no ladder tile at the new head or feet row, the
            // hero leaves the ladder as a jump and keeps its upward velY.
            int testY = fixedY + velY;
            int topTestRow = (testY / tileHeight);
            int testRow = ((testY + boundsHeight) / tileHeight);
            
			if (state == 3) { 
				if (!level.isBlocked((byte)1, newLeftCol, topTestRow) &&
                                    !level.isBlocked((byte)1, newLeftCol, testRow)) {
					state = 1;
					ammo--;
				}
			}
        }
        
        fixedX += velX;
        fixedY += velY;
        tileX = (short)(fixedX >> 4);
        tileY = (short)(fixedY >> 4);
        
        // Standing frames are chosen when velX minus what walls added is 0, so a hero carried by a
        // platform doesn't run.
        byte[] nextFrames = currentFrames;
        boolean stepping = true;
        
        switch (state) {
            case 0: // on ground
            case 2: // on a moving platform
                if ((velX - deltaX) == 0) {
                    if (facing == 8) {
                        nextFrames = standRightFrames;
                    } else {
                        nextFrames = standLeftFrames;
                    }
                } else {
                    if (facing == 8) {
                        nextFrames = runRightFrames;
                    } else {
                        nextFrames = runLeftFrames;
                    }
                } 
                break;
            case 1: // jumping
                if (facing == 4) {
                    if (velY <= 0) {
                        nextFrames = jumpLeftFrames;
                    } else {
                        nextFrames = fallLeftFrames;
                    }
                } else if (facing == 8) {
                    if (velY <= 0) {
                        nextFrames = jumpRightFrames;
                    } else {
                        nextFrames = fallRightFrames;
                    }
                }
                break;
            case 3: // climbing
                // The animation stops while the hero is not moving.
                nextFrames = climbFrames;
                if (velY == 0) {
                    stepping = false;
                }
                break;
            case 4:
                if (facing == 4) {
                    nextFrames = shootLeftFrames;
                } else if (facing == 8) {
                    nextFrames = shootRightFrames;
                }
                break;
        }
        
        // A new set restarts at frame 0 and resets the timer. Otherwise frames step every
        // frameDelay ticks, and a one-frame set never steps.
        if (currentFrames != nextFrames){
            setFrameOrder(nextFrames);
            currentFrames = nextFrames;
            setFrame(0);
            lastFrameTime = level.frameClock;
        } else {
            if (stepping) {
                if (frameCount() > 1 &&
                    (level.frameClock - lastFrameTime) >= this.frameDelay) {
                    nextFrame();
                    lastFrameTime = level.frameClock;
                }
            }
        }
        
        // With no weapon, a new one appears fireIntervals ticks after the last shot. Otherwise the
        // carried weapon takes the offset and weapon frame of the hero frame now shown.
        if (weapon == null) {
            if ((level.frameClock - lastShotTime) >= fireIntervals[LevelScreen.difficulty]) {
                spawnWeapon();
                lastShotTime = level.frameClock;
            }
        } else {
            byte frame = currentFrames[this.frameIndex];
            weapon.offsetX = frameOffsets[frame][0];
            weapon.offsetY = frameOffsets[frame][1];
            weapon.setFrame(weaponFrames[frame]);
        }
    }
    
    /**
     * Detaches any carried weapon, then makes a new one at tileX/tileY plus the offset for the
     * hero frame now shown.
     */
    public void spawnWeapon() {
        if (weapon != null) {
            weapon.detach();
        }
        byte frame = currentFrames[this.frameIndex];
        weapon = new Bullet(LevelScreen.hudSizes[LevelScreen.difficulty], 
                this, this.tileX + frameOffsets[frame][0], 
                this.tileY + frameOffsets[frame][1]);
        weapon.fromPlayer = true;
    }
    
    /**
     * Box test in sub-units. The hero spans tileWidth by clearance from perimX, perimY; the wall
     * spans its size from left and top, with its top edge taken 128 sub-units below top. Strict
     * comparisons mean touching edges don't overlap.
     */
    public boolean overlaps(Wall spr, int perimX, int perimY) {
        if (perimX < (spr.left + (spr.widthTiles() << 4)) && 
            perimY < (spr.top + (spr.heightTiles() << 4)) &&
            (perimX + this.tileWidth) > (spr.left) &&
            (perimY + clearance) > (spr.top + 128)) {
            return true;
        }
        return false;
    }
    
    /**
     * In the shooting pose the hero is drawn 6 units further in its facing direction.
     */
    public void draw(Graphics g, int x, int y) {
        if (state == 4) {
            if (facing == 4) {
                super.draw(g, x - 6, y);
            } else if (facing == 8) {
                super.draw(g, x + 6, y);
            }
        } else {
            super.draw(g, x, y);
        }
    }

    /**
     * Hits are ignored while blinking or dying. With lives above 0, one is spent, the hero blinks,
     * and a new Hazard is pushed away from fromX at 32 per update (unpushed if fromX equals
     * tileX). At 0 lives the hero enters state 5 on the death frame, matches its weapon to that
     * frame, and is sent up with velY -128 before falling out of the map.
     */
    public void takeDamage(int fromX, int fromY) {
        if (!this.invulnerable && this.state != 5) {
            GameCanvas.vibrate(200);

            if (LevelScreen.lives > 0) {
                LevelScreen.lives--;
                this.invulnerable = true;
                Sprite spark = new Hazard((byte)6, this.tileX, this.tileY, true, true);
                if (fromX < this.tileX) {
                    spark.velX = 32;
                } else if (fromX > this.tileX) {
                    spark.velX = -32;
                }
                hurtTime = level.frameClock;
                GameCanvas.playEffect(2, 1);
                level.needsRedraw = true;
            } else {
                state = 5;
                this.setFrameOrder(Player.deathFrames);
                this.currentFrames = Player.deathFrames;
                this.setFrame(0);
                byte frame = this.currentFrames[this.frameIndex];
                if (weapon != null) {
                    weapon.setFrame(Player.weaponFrames[frame]);
                    weapon.offsetX = Player.frameOffsets[frame][0];
                    weapon.offsetY = Player.frameOffsets[frame][1];
                }
                this.velY = -128;
                GameCanvas.playEffect(6, 1);
            }
        }
    }
}
