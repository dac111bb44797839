/*
 * Drives a boss made of a body sprite and four arm sprites, whose positions are blended each call
 * between keyframes of the offsets table, relative to the spawn point. advance waits until the
 * player is close enough to start the fight. It then moves through phases by comparing
 * world.gameTime with stored timestamps: an intro wait, walking with single shots, a timed attack
 * with faster repeated shots, and a sinking death that ends by setting world.gameState. onHit
 * counts damage only while frame 1 is shown.
 */
import javax.microedition.lcdui.Graphics;

public class Boss extends Sprite2 {
	public static final int shotSpeed = GameView.scaleWidth(64);
	/**
	 * Six keyframes of five x,y points each: point 0 places the body and points 1 to 4 place the
	 * four arms, all as offsets from the spawn position.
	 */
	public static short[][][] offsets = { { { 0, -70 }, { 32, -53 }, { 40, -40 }, { 52, -32 }, { 64, -25 } }, { { 0, -55 }, { 32, -43 }, { 42, -31 }, { 54, -19 }, { 66, -17 } }, { { 0, -33 }, { 34, -25 }, { 48, -15 }, { 62, -8 }, { 76, -6 }, }, { { 0, 0 }, { 36, 5 }, { 52, 5 }, { 64, 5 }, { 78, 5 }, }, { { 5, 5 }, { 40, 5 }, { 55, 6 }, { 66, 10 }, { 80, 8 } }, { { 0, 32 }, { 34, 30 }, { 48, 26 }, { 62, 18 }, { 76, 17 }, } };
	/**
	 * Keyframe indices walked in order and looped, so the boss moves through keyframes 2, 1, 0 and
	 * then down to 4 and 5; keyframe 3 is only reached through attackSeq.
	 */
	public static final byte[] stepPattern = { 2, 1, 0, 0, 1, 2, 4, 5, 5, 4 };
	public static final byte[] idleSeq = { 0, 5 };
	public static final byte[] attackSeq = { 2, 3 };
	/**
	 * A null pattern freezes the boss in place; index and nextIndex index into whichever sequence
	 * is current.
	 */
	public byte[] pattern = stepPattern;
	public short frameTick;
	public int hp;
	private byte index;
	private byte nextIndex;
	private long stateTime;
	private long lastShot;
	private long lastAttack;
	private long lastHurt;
	public boolean engaged;
	public byte phase;
	public int hitsLeft;
	private boolean flashing = false;
	public int introDone;
	public Sprite[] arms;

	public Boss(int x, int y, int hits) {
		super((byte) 25, 0, 5, x, y);
		// The hits argument is doubled, so hits 5 needs ten landed hits.
		this.hitsLeft = hits * 2;
		this.phase = 0;
		this.index = 0;
		this.nextIndex = 1;
		this.hp = 1;
		this.setPosition(Boss.offsets[this.pattern[this.index]][0][0] + x, Boss.offsets[this.pattern[this.index]][0][1] + y);
		this.arms = new Sprite[4];
		for (int i = 0; i < this.arms.length; ++i) {
			this.arms[i] = new Sprite(world.createSprite((byte) 26), (short) 0);
			this.arms[i].setPosition(Boss.offsets[this.pattern[this.index]][i + 1][0] + x, Boss.offsets[this.pattern[this.index]][i + 1][1] + y);
		}
		this.canHit = true;
		this.friendly = false;
	}

	public void advance(int ticks) {
		if (!this.engaged) {
			// While in range but before the camera check passes, the player's controls are held at
			// 8; the fight starts once both checks pass.
			if (this.tileX - world.player.tileX <= world.viewWidth) {
				if (-world.cameraX >= this.tileX - 130 || world.viewWidth - world.cameraX - this.tileX >= this.getWidth() + this.arms[0].getWidth() * 3 / 2) {
					new ScrollingText((byte) 25, this.tileX, this.tileY, 5, true);
					world.bossFight = true;
					this.engaged = true;
					this.setFrame(1);
					this.phase = 5;
				} else {
					world.player.setControls(8);
				}
			}
			return;
		}
		// Phase 5 waits for world.boss to clear, then shows frame 0, restarts walking and releases
		// the player; after another 500 of gameTime all timers reset and phase 0 begins.
		if (this.phase == 5) {
			if (world.boss == null) {
				if (this.introDone == 0) {
					this.setFrame(0);
					this.setPattern(Boss.stepPattern);
					world.player.clearControls();
					this.introDone = 1;
					this.stateTime = world.gameTime;
				} else if (world.gameTime - this.stateTime >= 500) {
					this.phase = 0;
					this.stateTime = world.gameTime;
					this.lastShot = world.gameTime;
					this.lastAttack = world.gameTime;
					this.lastHurt = world.gameTime;
				}
			}
			return;
		}
		// Toggling visible on each call makes the boss blink for 500 of gameTime after a hit,
		// always ending visible.
		if (this.flashing) {
			if (world.gameTime - this.lastHurt >= 500) {
				this.flashing = false;
				this.visible = true;
			} else {
				this.visible = !this.visible;
			}
		}
		if (this.pattern != null) {
			++this.frameTick;
			// Each keyframe lasts six calls; on the sixth the index advances, nextIndex wraps to
			// 0, and all parts snap to the new keyframe.
			if (this.frameTick >= 6) {
				this.index = this.nextIndex;
				++this.nextIndex;
				if (this.nextIndex >= this.pattern.length) {
					this.nextIndex = 0;
				}
				this.frameTick = 0;
				this.tileX = Boss.offsets[this.pattern[this.index]][0][0] + this.spawnX;
				this.tileY = Boss.offsets[this.pattern[this.index]][0][1] + this.spawnY;
				for (int j = 0; j < this.arms.length; ++j) {
					this.arms[j].setPosition(Boss.offsets[this.pattern[this.index]][j + 1][0] + this.spawnX, Boss.offsets[this.pattern[this.index]][j + 1][1] + this.spawnY);
				}
			} else {
				// interpolate between the current and the next keyframe
				this.tileX = (Boss.offsets[this.pattern[this.nextIndex]][0][0] - Boss.offsets[this.pattern[this.index]][0][0]) * this.frameTick / 6 + Boss.offsets[this.pattern[this.index]][0][0] + this.spawnX;
				// From keyframe 2 to 1, at frameTick 3 the body's y is (-55 - -33) * 3 / 6 - 33 =
				// -44 relative to spawnY.
				this.tileY = (Boss.offsets[this.pattern[this.nextIndex]][0][1] - Boss.offsets[this.pattern[this.index]][0][1]) * this.frameTick / 6 + Boss.offsets[this.pattern[this.index]][0][1] + this.spawnY;
				for (int j = 0; j < this.arms.length; ++j) {
					this.arms[j].setPosition((Boss.offsets[this.pattern[this.nextIndex]][j + 1][0] - Boss.offsets[this.pattern[this.index]][j + 1][0]) * this.frameTick / 6 + Boss.offsets[this.pattern[this.index]][j + 1][0] + this.spawnX, (Boss.offsets[this.pattern[this.nextIndex]][j + 1][1] - Boss.offsets[this.pattern[this.index]][j + 1][1]) * this.frameTick / 6 + Boss.offsets[this.pattern[this.index]][j + 1][1] + this.spawnY);
				}
			}
		}
		switch (this.phase) {
		case 0: {
			int playerY = world.player.tileY;
			// Pauses to shoot once 500 of gameTime have passed with the player within 15 tileY
			// units, or whenever a keyframe starts at the top or bottom extreme, 0 or 5.
			if ((world.gameTime - this.lastShot >= 500 && this.tileY > playerY - 15 && this.tileY < playerY + 15) || (this.frameTick == 0 && (this.pattern[this.index] == 0 || this.pattern[this.index] == 5))) {
				this.pattern = null;
				this.phase = 1;
				this.setFrame(1);
				this.lastShot = world.gameTime;
			}
			// Runs after the shot test, so on the same call it can replace phase 1 with the
			// attack; it needs 10000 of gameTime since the last attack and a walk index showing
			// keyframe 2.
			if (Boss.stepPattern[this.index] == Boss.attackSeq[0] && world.gameTime - this.lastAttack >= 10000) {
				this.phase = 2;
				this.setFrame(1);
				this.setPattern(Boss.attackSeq);
				this.lastAttack = world.gameTime;
				break;
			}
			break;
		}
		case 1: {
			if (world.gameTime - this.lastShot >= 500) {
				createFollower((byte) 31, this, this.tileX, this.tileY + 4).launch(-Boss.shotSpeed, false);
				this.phase = 0;
				// Assigning pattern directly instead of calling setPattern keeps index, nextIndex
				// and frameTick, so walking resumes from the paused keyframe.
				this.pattern = Boss.stepPattern;
				this.setFrame(0);
				this.lastShot = world.gameTime;
				break;
			}
			break;
		}
		case 2: {
			if (this.pattern == Boss.attackSeq) {
				// The attackSeq pose holds for 600 of gameTime, then idleSeq swings between
				// keyframes 0 and 5 from a random frameTick; backdating lastShot by up to 799
				// brings the first shot sooner.
				if (world.gameTime - this.lastAttack >= 600) {
					this.setPattern(Boss.idleSeq);
					this.frameTick = (byte) (Math.abs(world.random.nextInt()) % 6);
					this.lastShot = world.gameTime - Math.abs(world.random.nextInt()) % 800;
					break;
				}
				break;
			} else {
				if (world.gameTime - this.lastShot >= 800) {
					createFollower((byte) 31, this, this.tileX, this.tileY + 4).launch(-Boss.shotSpeed * 3 / 2, false);
					this.lastShot = world.gameTime;
				}
				// lastAttack was set when the attack began, so the attack ends 6000 after its
				// start.
				if (world.gameTime - this.lastAttack >= 6000) {
					this.phase = 0;
					this.setFrame(0);
					this.pattern = Boss.stepPattern;
					this.lastAttack = world.gameTime;
					this.lastShot = world.gameTime;
					break;
				}
				break;
			}
		}
		case 3: {
			// With pattern null nothing overwrites this sink of 2 per call; sound 9 repeats every
			// 300 until the body passes mapRows times tileSize.
			this.tileY += 2;
			for (int i = 0; i < this.arms.length; ++i) {
				this.arms[i].setPosition(this.arms[i].posX, this.arms[i].posY + 2);
			}
			if (world.gameTime - this.stateTime >= 300) {
				GameView.startSound(9, 1);
				this.stateTime = world.gameTime;
			}
			if (this.tileY >= world.mapRows * world.tileSize) {
				this.phase = 4;
				this.stateTime = world.gameTime;
				break;
			}
			break;
		}
		case 4: {
			if (world.gameTime - this.stateTime >= 1000) {
				GameView.startSound(11, 0);
				world.gameState = 3;
				break;
			}
			break;
		}
		}
		// Contact hurts the player in every phase after the intro, since phase 5 and the pre-fight
		// branch return earlier.
		if (this.collidesWith(world.player)) {
			world.player.onHit(this.tileX, this.tileY);
		}
	}

	private void setPattern(final byte[] seq) {
		this.frameTick = 0;
		this.pattern = seq;
		this.index = 0;
		this.nextIndex = 1;
		// A one-element sequence wraps nextIndex to 0 so interpolation stays in bounds.
		if (this.nextIndex >= seq.length) {
			this.nextIndex = 0;
		}
	}

	public void paint(Graphics g, int scrollX, int scrollY) {
		super.paint(g, scrollX, scrollY);
		for (int i = 0; i < this.arms.length; ++i) {
			this.arms[i].paint(g, scrollX, scrollY);
		}
		// world.boss is drawn last, over the body and arms.
		if (world.boss != null) {
			world.boss.paint(g, scrollX, scrollY);
		}
	}

	public void onHit(int tileX, int tileY) {
		// Damage only lands while frame 1 is shown: during the intro, the shot pause and the
		// attack. Repeat hits during the flash still count, until the boss is defeated.
		if (this.frameIndex == 1 && this.hitsLeft > 0) {
			--this.hitsLeft;
			if (this.hitsLeft <= 0) {
				world.addScore(5000);
				GameView.stopCurrentSound(11);
				// Clearing pattern lets phase 3 sink the boss without keyframes resetting its
				// position.
				this.phase = 3;
				this.pattern = null;
			}
			this.flashing = true;
			this.lastHurt = world.gameTime;
		}
	}
}
