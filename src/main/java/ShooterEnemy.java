/**
 * This class describes a type of enemy that sits perpetually in a single spot,
 * shooting projectiles in the direction of the player.
 */
public class ShooterEnemy extends GameObject
{
	private final static byte[] idleLeftFrames = {0};
	private final static byte[] idleRightFrames = {0};
	private final static byte[] fireLeftFrames = {1, 1, 2};
	private final static byte[] fireRightFrames = {1, 1, 2};
	private byte[] currentFrames;
	
	//	Phases of attack
	private final static int AIM  = 0;
	private final static int FIRE = 1;
	private final static int HURT = 2;
	
	//	Attack timings
	private short aimDuration = 2000;
	private short fireInterval = 200;
	public short recoverDelay = 400;
	
	//	Hits the enemy can take, and hits left
	public byte maxHits;
	public byte hitsLeft = 1;
	
	//	Shot speed
	private short shotSpeed = 80;
	
	//	Attack state variables
	private byte phase;
	private byte facing;
	private long aimStartTime;
	private long lastFireTime;
	private long recoverStartTime;
	
	//	Cobs drop
	public boolean dropped = false;
	
	/**
	 * Creates a new shooting enemy.
	 *
	 * @param type ID that represents the type of object.
	 * @param x X coordinate that the sprite will be located at.
	 * @param y Y coordinate that the sprite will be located at.
	 * @param hits Amount of hits the enemy can take.
	 */
	public ShooterEnemy (byte type, int x, int y, int hits)
	{
		super (type, 1, 2, x, y);
		
		//	Hits the enemy can take
		maxHits=(byte) hits;

		collidable = true;
		hitByEnemyShots = false;
		
		reactivate ();
	}

	// Resets the object
	public void reactivate ()
	{
		//	Set initial state
		super.reactivate ();
		phase = AIM;
		
		//	Set initial frame
		currentFrames=idleLeftFrames;
		setFrame(0);
		hitsLeft=maxHits;
		facing = 4;
		aimStartTime = game.clock;
		lastFireTime = game.clock;
	}
	
	public void updateState (int elapsed)
	{

		switch (phase) {

		//	Aiming to fire, waiting aiming time limit first
		case AIM:
			{
				// While aiming, the enemy follows the player's side. A player at exactly tileX
				// leaves facing unchanged.
				byte[] tempFrames=currentFrames;

				//	If aiming time has elapsed, fire a shot
				if ((game.clock-aimStartTime) >= aimDuration) {

					//  Determine current facing during the animation, then change state
					if (facing==4)tempFrames=fireLeftFrames;
					else if (facing==8) tempFrames=fireRightFrames;

					// aimStartTime is set here and not on returning to AIM. The fire sequence
					// takes about 600 clock units, so the next aim lasts about 1400 more.
					phase = FIRE;
					aimStartTime = game.clock;
					lastFireTime = game.clock;
				}

				//	Not enough time elapsed yet, just track the player
				else {
					if (game.player.getX() < this.tileX)
					{
						facing = 4;
						tempFrames = idleLeftFrames;
					}
					else if (game.player.getX() > this.tileX)
					{
						facing = 8;
						tempFrames = idleRightFrames;
					}
				}
				if (currentFrames!=tempFrames){
					this.setFrameSequence(tempFrames);
					setFrame(0);
					currentFrames = tempFrames;
				}
				break;
			}

		//	Firing animation, launches a projectile on its last frame
		case FIRE:
		{
			// Every 200 clock units the frame advances. Index 2 (the last) launches one
			// projectile, and the next step back to index 0 returns to AIM.
			if ((game.clock-lastFireTime) >= fireInterval){
				nextFrame();
				if (getFrame()==0) phase=AIM;
				else if (getFrame()==currentFrames.length-1) {
					Projectile proj = new Projectile ((byte) 30, this, this.tileX, this.tileY);
					// A negative range sends the shot left (facing 4) and a positive one sends it
					// right.
					if (facing==4) proj.launch(-shotSpeed,true);
					else if (facing==8) proj.launch(shotSpeed,true);
				}
				lastFireTime=game.clock;
			}
			break;
		}

		//	Shooter has been hurt and is recovering
		case HURT:
			{
				//	See if time to recover is up
				if ( (game.clock-recoverStartTime) >= recoverDelay) {
					setVisible(true);
					phase = AIM;
					aimStartTime = game.clock;
					lastFireTime = game.clock;
				}
				
				//	Not time yet, flicker
				else {
					setVisible(!isVisible());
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
		// A hit counts in any phase, and drops are min(maxHits, 3).
		hitsLeft--;
		
		if (hitsLeft <= 0)
		{
			setVisible(false);
			active = false;

			new Creature((byte) 29, tileX, tileY, 150);

			if( dropped == false)
			{
				// Don't drop more than 3 items
				byte amount = (maxHits<3) ? maxHits : 3;

				// Drops n items around where we were killed
				for(int i=0; i < amount; i++)
				{
					Pickup.spawnRandom(this.tileX + game.random.nextInt()%this.width, this.tileY);
				}

				dropped = true;
			}
		}
		//	Not dead, become hurt for amount of time
		else
		{
			phase = HURT;
			recoverStartTime = game.clock;
		}
	}
}
