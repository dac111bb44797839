public class WalkingEnemy extends GameObject
{
	public final static short FREE = 0;
	public final static short HURT = 1;
	public final static short DEAD = 2;
	
	private final static byte[] leftFrames=new byte[]{0, 1, 0, 2};
	private final static byte[] rightFrames=new byte[]{3, 4, 3, 5};
	private byte[] frames;

	//	Starting direction, left or right
	public int startDirection;
	public int direction;
	
	// Max amount of hits enemy must take
	public byte maxHits;

	//	Amount of hits enemed has left
	public byte hitsLeft=1;

	// Time to become active again after being hurt
	public short hurtDuration = 400;

	// Current state
	public byte state = FREE;
	
	// Walk speed
	public short speed = 16;

	public long lastChangeTime;

	//	Flags if items were dropped already
	public boolean dropped = false;
	
	public WalkingEnemy (byte type, int x, int y, int delay, int hits)
	{
		super (type, 1, 2, x, y);

		maxHits=(byte)hits;
		
		//	Always starts walking left
		startDirection = 4;

		collidable = true;
		hitByEnemyShots = false;
		
		reactivate ();
		
	}

	// Resets the object
	public void reactivate ()
	{
		//	Set initial state
		super.reactivate ();
		lastChangeTime = game.clock;
		state = FREE;
		direction = startDirection;
		hitsLeft = maxHits;
	}
	
	/**
	 * Hurt enemies flicker in place. They neither move nor damage the player until hurtDuration has
	 * passed since the hit.
	 */
	public void updateState (int elapsed)
	{
		//	If we're dead, there is nothing to do
		if (state == DEAD) {
			return;
		}
			
		//	If we're hurt, wait until time to become active again
		if (state == HURT) {

			//	Time to get out of hurt state?
			if ((game.clock-lastChangeTime) >= hurtDuration) {
				setVisible(true);
				state = FREE;

				//	Still hurt
			} else {
				setVisible(!isVisible());
			}
			return;
		}
		
		//	We must be walking, so update
		if (this.tileX % 16 == 0) {
			int x = this.tileX/16;
			int y = this.tileY/16;

			// The cell checked is one column ahead and two rows down. When isWalkable returns
			// false for it, the enemy reverses.
			if (direction == 8) {
				if (!game.isWalkable((byte) 0, x+1, y+2))
					direction = 4;
			}

			else if (direction == 4) {
				if (!game.isWalkable((byte) 0, x-1, y+2)) {
					direction = 8;
				}
			} else {
				// Any other direction stops the enemy for good, because 0 is never changed again
				// here.
				direction = 0;
			}
		}

		velocityY=0;
		switch (direction)
		{
		case 4:
			velocityX=(short)-speed; direction=4; break;
		case 8:
			velocityX=speed; direction=8; break;
		default:
			velocityX=0; break;
		}
		
		//	Move enemy then update tile coordinates
		this.pixelX +=velocityX;
		this.pixelY +=velocityY;
		// tileX is pixelX/16, and tileX/16 is the map cell. For example, pixelX 5120 gives tileX
		// 320, which is cell 20.
		this.tileX = (short)(pixelX>>4);
		this.tileY = (short)(pixelY>>4);
		
		byte[] tempFrames=frames;

		if (direction==4) tempFrames=leftFrames;
		else if (direction==8) tempFrames=rightFrames;
		
		// A new sequence restarts at frame 0. Otherwise a frame advances every 300 clock units.
		// The hurt timer shares lastChangeTime.
		if (frames!=tempFrames)
		{
			this.setFrameSequence(tempFrames);
			frames=tempFrames;
			setFrame(0);
			lastChangeTime = game.clock;
		}
		else 
		{
			if ((game.clock-lastChangeTime) >=300) 
			{
				nextFrame();
				lastChangeTime = game.clock;
			}
		}
		
		// Deals damage to player?
		if (collidesWith(game.player))
			game.player.onHit(this.tileX, this.tileY);
	}

	public void onHit (int x, int y)
	{
		//	Decrement hits
		hitsLeft--;
		
		if ( hitsLeft > 0 ) // Not dead yet, become hurt
		{
			state = HURT;
			lastChangeTime = game.clock;
		}
		
		else // We're dead. Make sure we no longer active
		{
			setVisible(false);
			active = false;
			state = DEAD;

			new Creature((byte) 29, this.tileX, this.tileY, 150);
			
			// reactivate never clears dropped, so items drop at most once per object. A maxHits of
			// 0 or less gives amount 0, so nothing drops.
			if (this.dropped == false)
			{
				// Don't drop more than 3 items
				byte amount = (maxHits<3) ? maxHits : 3;
				
				// Drops n items around where we were killed
				for(int i=0; i < amount; i++)
				{
					// The % result keeps the sign of nextInt, so pickups land up to width-1 either
					// side of tileX.
					Pickup.spawnRandom(this.tileX + game.random.nextInt()%this.width, this.tileY);
				}
				
				this.dropped=true;
			}

		}
	}

}
