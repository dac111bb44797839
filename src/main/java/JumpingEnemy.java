/**
 * This class describes a type of enemy that sits on the ground and
 * periodically leaps into the air.
 */
public class JumpingEnemy extends GameObject
{
	
	public static final byte[][] jumpFrames = new byte[][] {
			new byte[] {0, 1},
			new byte[] {2, 3},
			new byte[] {4, 5},
	}; 
	
	//	How fast the enemy jumps
	public static final short jumpVelocity = 160;
	public static final int gravity = 16;

	//	Flags tracking current state
	private byte phase;
	public boolean hurt;

	//	Flags if items were dropped already
	public boolean dropped = false;
	
	// Max amount of hits enemy must take
	public byte maxHits;

	//	Amount of hits enemed has left
	public byte hitsLeft = 1;
		
	private long phaseStartTime;

	/**
	 * Creates a new jumping enemy.
	 *
	 * @param type ID that represents the type of object.
	 * @param x X coordinate that the sprite will be located at.
	 * @param y Y coordinate that the sprite will be located at.
	 * @param hits Amount of hits the enemy can take.
	 */
	public JumpingEnemy (byte type, int x, int y, int hits)
	{
		super (type, 1, 2, x, y);
		
		// Only types 15 to 17 are valid, selecting rows 0 to 2. Any other type throws
		// ArrayIndexOutOfBoundsException.
		setFrameSequence(jumpFrames[type-15]);
		
		maxHits=(byte)hits;
		
		collidable = true;
		hitByEnemyShots = false;

		//	Set initial parameters for state of jumping enemy
		reactivate ();
	}

	public void reactivate ()
	{
		super.reactivate ();
		phase = 0;
		hurt = false;
		hitsLeft = maxHits;
		phaseStartTime = game.clock;
	}

	public void updateState (int elapsed)
	{
		switch (phase)
		{
		case 0: //	Phase 0: Waiting on the ground
			{
				//	If the phase has lasted long enough, start to leap
				if ((game.clock - phaseStartTime) >= 1000) {
					velocityY = (short)(-jumpVelocity);
					phase = 1;
					phaseStartTime = game.clock;
				}
				break;
			}
		case 1: //	Phase 1: In the air, jumping up and falling down
			{
				// hurt is set by a non-fatal hit. It only flickers the sprite for 200 clock
				// units, or until the enemy is back on the ground, and does not interrupt the jump.
				if ( this.hurt ) {
					if ((game.clock-phaseStartTime) >= 200) {
						this.hurt = false;
						setVisible(true);
					} else {
						setVisible(!isVisible());
					}
				}
				// Gravity is added every update, so velocityY rises from -jumpVelocity through 0
				// at the apex and turns positive while falling.
				velocityY+=gravity;
				pixelY+=velocityY;
				this.tileY=(short)(pixelY>>4);
				
				// spawnY is the ground line. Snapping pixelY back to it keeps the next jump
				// starting from the same height.
				if(tileY >=spawnY)
				{
					tileY = spawnY;
					pixelY = (short)(tileY<<4);
					phase = 0;
					phaseStartTime = game.clock;
					hurt = false;
					setVisible(true);
				}
				// Frame 0 is shown while rising or at the apex, and frame 1 while falling.
				if(velocityY <= 0)
				{
					setFrame(0);
				}
				else
				{
					setFrame(1);
				}
				break;
			}
		}
		
		// Deals damage to player?
		if (collidesWith(game.player))
			game.player.onHit(this.tileX, this.tileY);
	}

	public void onHit (int x, int y)
	{
		//	If phase isn't 1 we can't be hurt
		if (phase != 1) {
			return;
		}

		//	Enemy hit, subtract health
		hitsLeft--;
		
			//	We're dead. Make sure we no longer active
			if (hitsLeft <= 0)
			{
				setVisible(false);
				active = false;

				new Creature((byte) 29, this.tileX, this.tileY, 150);

				if (this.dropped == false)
				{
					// Don't drop more than 3 items
					byte amount = (maxHits<3) ? maxHits : 3;
					// Drops n items around where we were killed
					for(int i=0; i < amount; i++)
					{
						Pickup.spawnRandom(this.tileX + game.random.nextInt()%this.width, this.tileY);
					}
					this.dropped=true;
				}
			}
			//	Not dead, become hurt for amount of time
			else
			{
				hurt = true;
				phaseStartTime = game.clock;
			}

	}
}
