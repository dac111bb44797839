/*
 * Drives a boss made of this sprite and three AnimatedSprite2 parts whose positions follow poses
 * in waypoints. Until the hero is near, update only walks the hero towards it through
 * Player.setInput. After that it steps through pose sequences, interpolating every position over
 * five updates, while a timed state machine idles, fires pellets, attacks, and finally sinks and
 * sets level.gameState. takeHit counts damage only while frame 1 is shown, and draw paints the
 * parts and any active dialog over the body.
 */
import javax.microedition.lcdui.Graphics;

public class Walker extends Sprite {
    /**
     * waypoints[pose][point]: point 0 places this sprite and points 1 to 3 place the parts, as
     * offsets from the origin.
     */
    public static final short[][][] waypoints = {
        {{  0, -45 }, { 22, -40 }, { 32, -36 }, { 42, -24 }},
        {{  0, -33 }, { 22, -30 }, { 32, -20 }, { 42, -13 }},
        {{  0,   0 }, { 24,   0 }, { 36,   0 }, { 48,   0 }},
        {{  5,   5 }, { 28,   0 }, { 39,   1 }, { 54,   0 }},
        {{  0,  26 }, { 22,  30 }, { 32,  20 }, { 42,  13 }},
        {{  0,  38 }, { 22,  40 }, { 32,  36 }, { 42,  24 }}
    };
    
    /**
     * Lists of pose numbers; update moves from each entry to the next and wraps to the start.
     */
    public static final byte[] idleSequence = { 2, 1, 0, 0, 1, 2, 4, 5, 5, 4 };
    public static final byte[] hurtSequence = { 0, 5 };
    public static final byte[] attackSequence = { 2, 3 };
    
    public byte[] sequence = Walker.idleSequence;
    /**
     * state is 0 idle, 1 pausing before a shot, 2 attacking, 3 sinking and 4 waiting to finish.
     * stepCounter counts updates within a step, from 0 to 4.
     */
    public byte state;
    public short stepCounter = 0;
    public short health;
    public byte facing;
    /**
     * Indices into sequence of the pose being left and the pose being moved to; nextStep wraps to
     * 0.
     */
    private byte currentStep;
    private byte nextStep;
    private boolean flashing = false;
    private long deathTime;
    private long lastMoveTime;
    private long lastAttackTime;
    private long hitTime;
    public boolean triggered = false;
    
    public AnimatedSprite2 parts[] = new AnimatedSprite2[3];

    /**
     * Places the parts at the first idle pose relative to x, y. The body is solid but not
     * collidable, and all timers start at the current frameClock.
     */
    public Walker(int x, int y, int health) {
        super((byte)25, 0, 5, x, y);
        
        this.health = (short)health;        
        this.state = 0;
        
        currentStep = 0;
        nextStep = 1;
        
        facing = 1;
        
        for (int i = 0; i < this.parts.length; i++) {
            parts[i] = new AnimatedSprite2(level.getLayer((byte)26), (short)0);
            parts[i].setPosition(waypoints[sequence[currentStep]][i + 1][0] + x, 
                    waypoints[sequence[currentStep]][i + 1][1] + y);
        }
        
        deathTime = level.frameClock;
        lastMoveTime = level.frameClock;
        lastAttackTime = level.frameClock;
        hitTime = level.frameClock;
        super.solid = true;
        this.collidable = false;
    }
    
    public void update(int elapsed) {
        // Once the boss is within 128 units right of the hero, the hero is walked right by
        // scripted input. Within 32, a MessageBox opens, the camera locks and control returns. The
        // difference is signed, so a hero past the boss also counts as near.
        if (!triggered) {
            if (tileX - level.hero.tileX <= 128) {
                if (tileX - level.hero.tileX <= 32) {
                    new MessageBox((byte)25, tileX, tileY, 5, true);
                    level.cameraLocked = true;
                    triggered = true;
                    level.hero.clearInput();
                } else {
                    // walk the hero towards the boss
                    level.hero.setInput(8);
                }
            }
            return;
        }
        
        // Blinks for 500 ticks after a counted hit.
        if (flashing) {
            if (level.frameClock - hitTime >= 500) {
                flashing = false;
                this.visible = true;
            } else {
                this.visible = !this.visible;
            }
        }
            
        // A null sequence freezes every position. Every fifth update snaps to the pose at nextStep
        // and advances; in between, positions are linear between the two poses. For example, idle
        // from pose 2 to pose 1 at stepCounter 2 gives body y = (-33 - 0) * 2 / 5 = -13
        // (truncated) and part 1 x = (22 - 24) * 2 / 5 + 24 = 24.
        if (sequence != null) {
            stepCounter++;
            
            if (stepCounter >= 5) {
                currentStep = nextStep;
                nextStep++;
                if (nextStep >= sequence.length) {
                    nextStep = 0;
                }
                stepCounter = 0;
                tileX = (short)(waypoints[sequence[currentStep]][0][0] + originX);
                tileY = (short)(waypoints[sequence[currentStep]][0][1] + this.originY);
                
                for (int i = 0; i < this.parts.length; i++) {
                    parts[i].setPosition(waypoints[sequence[currentStep]][i + 1][0] + originX, 
                            waypoints[sequence[currentStep]][i + 1][1] + this.originY);
                }
            } else {
                tileX = (short)(((waypoints[sequence[nextStep]][0][0] -
                        waypoints[sequence[currentStep]][0][0]) * stepCounter / 5) + 
                        waypoints[sequence[currentStep]][0][0] + originX);
                tileY = (short)(((waypoints[sequence[nextStep]][0][1] -
                        waypoints[sequence[currentStep]][0][1]) * stepCounter / 5) + 
                        waypoints[sequence[currentStep]][0][1] + this.originY);
                
                for (int i = 0; i < this.parts.length; i++) {
                    parts[i].setPosition(((waypoints[sequence[nextStep]][i + 1][0] -
                            waypoints[sequence[currentStep]][i + 1][0]) * stepCounter / 5) + 
                            waypoints[sequence[currentStep]][i + 1][0] + originX, 
                            ((waypoints[sequence[nextStep]][i + 1][1] -
                            waypoints[sequence[currentStep]][i + 1][1]) * stepCounter / 5) + 
                            waypoints[sequence[currentStep]][i + 1][1] + this.originY);
                }
            }
        }
        
        switch (this.state) {
            // Idle stops moving after 1350 ticks and shows frame 1 in state 1. When the current
            // idle pose is 2 and 10000 ticks have passed since the last attack, the attack
            // overrides this, even in the same update.
            case 0:
                if (level.frameClock - lastMoveTime >= 1350) {
                    sequence = null;
                    state = 1;
                    setFrame(1);
                    lastMoveTime = level.frameClock;
                }
                if (idleSequence[currentStep] == attackSequence[0] && 
                        level.frameClock - lastAttackTime >= 10000) {
                    state = 2;
                    setFrame(1);
                    setSequence(attackSequence);
                    lastAttackTime = level.frameClock;
                }
                break;
            case 1:
                // After 800 ticks a pellet is launched at speed -4 from 4 units below the body.
                // Idle resumes from the step where it stopped, since the steps were left as they
                // were.
                if (level.frameClock - lastMoveTime >= 800) {
                    Bullet pellet = new Bullet((byte)31, this,
                            tileX, tileY + 4);
                    pellet.launch(-4, false);
                    state = 0;
                    sequence = idleSequence;
                    setFrame(0);
                    lastMoveTime = level.frameClock;
                }
                break;
            case 2:
                // Attack poses play for 500 ticks, then hurtSequence loops, with lastMoveTime set
                // back by up to 799 ticks so the first pellet comes sooner. Pellets follow every
                // 800 ticks until 6000 ticks after the attack began, when idle resumes at the step
                // index hurtSequence left.
                if (sequence == attackSequence) {
                    if (level.frameClock - lastAttackTime >= 500) {
                        setSequence(hurtSequence);
                        lastMoveTime = level.frameClock - (Math.abs(level.random.nextInt()) % 800);
                    }
                } else {
                    if (level.frameClock - lastMoveTime >= 800) {
                        Bullet pellet = new Bullet((byte)31, this,
                                tileX, tileY + 4);
                        pellet.launch(-4, false);
                        lastMoveTime = level.frameClock;
                    }
                    if (level.frameClock - lastAttackTime >= 6000) {
                        state = 0;
                        setFrame(0);
                        sequence = idleSequence;
                        lastAttackTime = level.frameClock;
                        lastMoveTime = level.frameClock;
                    }
                }
                break;
            case 3:
                // Sinks 2 units per update with its parts; once below the map, it waits 1000 ticks
                // and sets level.gameState to 3.
                tileY += 2;
                
                for (int i = 0; i < this.parts.length; i++) {
                    parts[i].setPosition(parts[i].posX, parts[i].posY + 2);
                }
                
                if (tileY >= level.mapRows * 16) {
                    this.state = 4;
                    this.deathTime = level.frameClock;
                }
                break;
            case 4:
                if (level.frameClock - deathTime >= 1000) {
                    level.gameState = 3;
                }
                break;
        }
        
        // Touching the hero calls takeDamage every update; the hero's own blink period limits how
        // often it counts.
        if (collidesWith(level.hero)) {
            level.hero.takeDamage(tileX, tileY);
        }
    }
    
    /**
     * Restarts interpolation at the first pose; a one-entry sequence wraps nextStep to 0 and holds
     * still.
     */
    private void setSequence(byte[] sequence) {
        stepCounter = 0;
        this.sequence = sequence;
        currentStep = 0;
        nextStep = 1;
        
        if (nextStep >= sequence.length) {
            nextStep = 0;
        }
    }
    
    /**
     * Parts and the active dialog are painted after the body, so they appear over it.
     */
    public void draw(Graphics g, int offsetX, int offsetY) {
        super.draw(g, offsetX, offsetY);
        
        for (int i = 0; i < this.parts.length; i++) {
            parts[i].draw(g, offsetX, offsetY);
        }
        
        if (level.activeDialog != null) {
            level.activeDialog.paint(g, offsetX, offsetY);
        }
    }

    /**
     * Only hits while frame 1 is shown count (set in states 1 and 2). Health at 0 or below freezes
     * the poses and starts sinking, and every counted hit restarts the flashing.
     */
    public void takeHit(int otherX, int otherY) {
        if (this.frameIndex == 1) { //attacking
            health--;
            if (health <= 0) {
                this.state = 3;
                sequence = null;
            }
            flashing = true;
            hitTime = level.frameClock;
        }
    }
}
