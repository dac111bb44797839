/**
 * This class describes a type of enemy that crawls up and down beside a wall,
 * reversing its vertical direction when it runs into an obstacle.
 */
public class TurningEnemy extends GameObject
{
	private final static byte[] turnLeftFrames = {0, 1};
	private final static byte[] turnRightFrames = {2, 3};
	private final static byte[] walkRightFrames = {4, 5};
	private final static byte[] walkLeftFrames = {6, 7};
	
	private byte[] currentFrames;
	
	//	How fast turning enemies walk
	public static final short walkSpeed = 16;

	//	Modes the enemy can be in
	public static final int WALK = 1;
	public static final int WALK_TURN = 2;
	
	//	Misc
	public int startMode;
	public int patrolMode;
	public int facing;
	public byte maxHits;
	public byte hitsLeft = 1;
	public boolean hurt;
	public boolean dropped = false;	//	Flags if cobs were dropped already
	public long lastChangeTime;
	
	/**
	 * Creates a new turning enemy.
	 *
	 * @param type ID that represents the type of object.
	 * @param x X coordinate that the sprite will be located at.
	 * @param y Y coordinate that the sprite will be located at.
	 * @param mode Initial patrol mode.
	 * @param hits Amount of hits the enemy can take.
	 */
	public TurningEnemy (byte type, int x, int y, int mode, int hits)
	{
		super (type, 1, 2, x, y);
		this.startMode = mode;
		maxHits=(byte) hits;


		collidable = true;
		hitByEnemyShots = false;

		reactivate ();
	}

	/**
	 * Facing 4 pairs with the column to the right (x+1) and facing 8 with the left (x-1). Right is
	 * tried first. If neither cell returns true, facing and frames keep their previous values.
	 */
	public void reactivate ()
	{
		//	Set initial state
		super.reactivate();
		lastChangeTime = game.clock;
		//	Set mode
		this.patrolMode= startMode;
		this.hitsLeft = maxHits;
		//	Is there a wall in one direction?
		int x = this.tileX/16;
		int y = this.tileY/16;
		//	Try right
		if ( game.isWalkable((byte) 4, x+1, y) ) {
			if ( patrolMode == WALK)
				currentFrames=walkRightFrames;
			else if (patrolMode==WALK_TURN)
				currentFrames=turnLeftFrames;
			this.facing = 4;
			this.setFrameSequence(currentFrames);
		}
		//	Try left
		else if ( game.isWalkable((byte) 4, x-1, y) ) {
			if (patrolMode==WALK)
				currentFrames=walkLeftFrames;
			else if (patrolMode==WALK_TURN)
				currentFrames=turnRightFrames;
			this.facing = 8;
			this.setFrameSequence(currentFrames);
		}
	}
	
	public void updateState (int elapsed)
	{
		//	If we're hurt, wait until time to become active again
		if (hurt) {

			//	Time to get out of hurt state?
			if ((game.clock-lastChangeTime) >= 400) {
				setVisible(true);
				hurt = false;

				//	Still hurt
			} else {
				setVisible(!isVisible());
			}
			return;
		}
		
		//	We must be moving, so update based on mode
		int x = this.tileX/16;
		int y = this.tileY/16;

		// Mode and facing are re-evaluated only when tileY is a multiple of 16, so x and y are
		// then exact map cells.
		if ( this.tileY % 16 == 0) {
			if ( patrolMode==WALK_TURN) {

				// WALK_TURN moves down and WALK moves up. The y <= 0 test keeps y-1 from going
				// below row 0.
				if ( game.isWalkable((byte) 0, x, y+1) )
					patrolMode= WALK;
			}
			else if (patrolMode==WALK) {

				if ( y <= 0 || game.isWalkable((byte) 0, x, y-1))
					patrolMode= WALK_TURN;
			}
			//	Check for possible turn
			if ( facing == 4) {
	
				// The enemy reverses facing when its side cell stops returning true for type 4.
				if ( game.isWalkable((byte) 4, x+1, y) == false )
					facing = 8;
			}
			else if ( facing == 8 ) {
	
				if ( game.isWalkable((byte) 4, x-1, y) == false ) 
					facing = 4;
			}
		}
		
		//	Make sure velocity is set correctly
		byte[] tempframes=null;
		// Only velocityY is set here. WALK is negative (up) and WALK_TURN is positive (down),
		// whichever side is faced.
		if (facing==4){
			if ( patrolMode== WALK) {
				super.velocityY = (short)-walkSpeed;
				tempframes = walkRightFrames;
			}
			else if (patrolMode== WALK_TURN){
				super.velocityY = walkSpeed;
				tempframes = turnLeftFrames;
			}
		}
		else if (facing==8) {
			if ( patrolMode== WALK) {
				super.velocityY = (short)-walkSpeed;
				tempframes = walkLeftFrames;
			}
			else if (patrolMode== WALK_TURN){
				super.velocityY = walkSpeed;
				tempframes = turnRightFrames;
				}
		}
		// Frames advance every 200 clock units, and a change of sequence restarts at frame 0.
		if (currentFrames!=tempframes){
			this.setFrameSequence(tempframes);
			currentFrames=tempframes;
			setFrame(0);
			lastChangeTime = game.clock;
		}
		else {
			if ((game.clock-lastChangeTime) >= 200) {
				nextFrame();
				lastChangeTime = game.clock;
			}
		}
			
		
		//	Move using velocity
		this.pixelX +=velocityX;
		this.pixelY +=velocityY;
		this.tileX = (short)(pixelX>>4);
		this.tileY = (short)(pixelY>>4);
		
		// Deals damage to player?
		if (collidesWith(game.player))
			game.player.onHit(this.tileX, this.tileY);
	}

	public void onHit (int x, int y)
	{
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
					// nextInt()%width may be negative, spreading pickups on both sides of tileX.
					Pickup.spawnRandom(this.tileX + game.random.nextInt()%this.width, this.tileY);
				}
				this.dropped=true;
			}
		}
		//	Not dead, become hurt for amount of time
		else
		{
			hurt = true;
			lastChangeTime = game.clock;
		}

	}
}
