import javax.microedition.lcdui.Graphics;

public class BossEnemy extends GameObject 
{
	//	Launch speed of the fired projectiles
	public final static int	shotSpeed = 64;	

	//	Each waypoint holds the body position followed by the three segment positions
	public static short waypoints[][][] = 
		{ { {0,-45},{22,-40},{32,-36},{42,-24} },
		{ {0,-33},{22,-30},{32,-20},{42,-13} },
		{ {0,0},{24,0},{36,0},{48,0} },
		{ {5,5},{28,0},{39,1},{54,0} },
		{ {0,26},{22,30},{32,20},{42,13} },
		{ {0,38},{22,40},{32,36},{42,24} } };

	//	Phases of the boss
	public final static byte patrolPattern[] = { 2, 1, 0, 0, 1, 2, 4, 5, 5, 4 };
	public final static byte recoverPattern[] = { 0, 5 };
	public final static byte chargePattern[] = { 2, 3 };
	
	// Current movement pattern
	public byte currentPattern[] = patrolPattern;

	//	State of the boss
	public byte state;
	//	Time spent doing something, increments every frame
	public short tick = 0;
	
	//	How much hit points the boss has left, equivalent to hits left
	public short hitPoints;
	
	public byte spawnCount;
	
	private byte patternIndex, nextPatternIndex; 
	
	public BossEnemy(int x, int y, int hits) 
	{
		super((byte) 25, 0, 5, x, y);
		this.hitPoints=(short)hits;
		
		this.state = 0;
		this.patternIndex = 0;
		this.nextPatternIndex = 1;
		spawnCount = 1;

		for( int i=0; i < segments.length; i++)
		{
			// The segments field is initialized after super() and before this body runs, even
			// though it is declared further down.
			segments[i] = new AnimatedSprite( game.getActorType((byte) 26), (short)0);
			segments[i].setPosition( waypoints[this.currentPattern[this.patternIndex]][i+1][0] + x, waypoints[this.currentPattern[this.patternIndex]][i+1][1] + y);
		}

		phaseStartTime = game.clock;
		lastShotTime = game.clock;
		lastChargeTime = game.clock;
		hurtTime = game.clock;

		collidable = true;
		hitByEnemyShots = false;
	}
	
	//	Flags specifying a special state
	private boolean hurt = false;
	private long hurtTime;

	private long phaseStartTime;
	private long lastShotTime;
	private long lastChargeTime;	//	Dedicated, because dashing pattern can repeat

	//	Boolean for spawning
	public boolean spawned = false;

	public AnimatedSprite segments[] = new AnimatedSprite[3];
	
	/**
	 * The tick parameter shadows the field. this.tick counts updates within one waypoint step.
	 */
	public void updateState(int tick) 
	{
		// Checks to see if the player needs to be brought to a stop for scripted spawn
		if ( spawned == false )
		{
			// If we're about to enter screen, stop the player and spawn
			if ( this.tileX - game.player.tileX <= 101 )
			{
				if ( this.tileX - game.player.tileX <= 32 )
				{
					new MessageBubble((byte) 25, this.tileX, this.tileY, 5, true);
					game.cameraLocked = true;
					spawned = true;
					game.player.clearInput();
				}
				else	//	Slow the player as they enter
				{
					game.player.setInput(8);
				}
			}
			return;
		}
				
		//	Check if we're hurt
		if (hurt)
		{			
			//	Time to become un-hurt?
			if ( (game.clock-hurtTime) >= 500)
			{
				hurt = false;
				setVisible(true);
			}

			//	Still hurt, just keep flickering
			else setVisible(!isVisible());
		}

		// A null pattern holds the body and segments still. This happens while firing and after
		// defeat.
		if(currentPattern != null)
		{
			this.tick ++;

			// Each waypoint step lasts 5 updates. On ticks 1 to 4 positions are interpolated, and
			// on tick 5 they snap to the waypoint. For example, from waypoint 2 (y 0) to waypoint
			// 1 (y -33) at tick 2, the offset is -66/5, which truncates to -13.
			if(this.tick >= 5)
			{
				this.patternIndex = this.nextPatternIndex;
				this.nextPatternIndex ++;

				if(this.nextPatternIndex >= this.currentPattern.length)
					this.nextPatternIndex = 0;

				this.tick = 0;
				this.tileX = (short)(waypoints[this.currentPattern[this.patternIndex]][0][0] + this.spawnX);
				this.tileY = (short)(waypoints[this.currentPattern[this.patternIndex]][0][1] + this.spawnY);

				for( int i=0; i < segments.length; i++)
				{
					segments[i].setPosition( waypoints[this.currentPattern[this.patternIndex]][i+1][0] + this.spawnX, waypoints[this.currentPattern[this.patternIndex]][i+1][1] + this.spawnY);
				}
			}
			else
			{
				this.tileX = (short)( ((waypoints[this.currentPattern[this.nextPatternIndex]][0][0] - waypoints[this.currentPattern[this.patternIndex]][0][0]) * this.tick/5) + waypoints[this.currentPattern[this.patternIndex]][0][0]+ this.spawnX ) ;
				this.tileY = (short)( ((waypoints[this.currentPattern[this.nextPatternIndex]][0][1] - waypoints[this.currentPattern[this.patternIndex]][0][1]) * this.tick/5) + waypoints[this.currentPattern[this.patternIndex]][0][1]+ this.spawnY ) ;

				for( int i=0; i < segments.length; i++)
				{
					segments[i].setPosition( ((waypoints[this.currentPattern[this.nextPatternIndex]][i+1][0] - waypoints[this.currentPattern[this.patternIndex]][i+1][0]) * this.tick/5) + waypoints[this.currentPattern[this.patternIndex]][i+1][0]+ this.spawnX ,   ((waypoints[this.currentPattern[this.nextPatternIndex]][i+1][1] - waypoints[this.currentPattern[this.patternIndex]][i+1][1]) * this.tick/5) + waypoints[this.currentPattern[this.patternIndex]][i+1][1]+ this.spawnY) ;
				}
			}
		}

		switch (state)
		{

		//	Main boss battle
		case 0:
		{
			//	Fire lasers every once in a while
			if ( (game.clock-lastShotTime) >= 1350 ) {
				currentPattern = null;
				state = 1;
				this.setFrame( 1);
				lastShotTime = game.clock;
			}
			//	Check for charge
			if ( patrolPattern[patternIndex]==chargePattern[0] && (game.clock - lastChargeTime)>=10000)
			{
				state=2;
				setFrame(1);
				setPattern(chargePattern);
				lastChargeTime=game.clock;
			}
			break;
		}

		//	Fire projectiles
		case 1:
		{
			if ( (game.clock-lastShotTime) >= 800 )
			{
				new Projectile ((byte) 31,this,this.tileX, this.tileY+4).launch(-shotSpeed,false);
				state = 0;
				// Patrol resumes from the kept patternIndex rather than from the start.
				this.currentPattern = patrolPattern;
				this.setFrame(0);
				lastShotTime = game.clock;
			}
			break;
		}
		
		//	Charge attack
		case 2:
		{
			if(currentPattern== chargePattern)
			{
				// The charge alternates waypoints 2 and 3 for 500 clock units, then switches to
				// the recover pattern.
				if((game.clock - lastChargeTime) >= 500)
				{
					setPattern(recoverPattern);
					// lastShotTime is backdated by 0 to 799 clock units, so the first recover shot
					// comes up to 800 sooner.
					lastShotTime=game.clock - Math.abs(game.random.nextInt())%800;
				}
			}
			else
			{
				if ( (game.clock-lastShotTime) >= 800 )
				{
					new Projectile((byte) 31, this, tileX,tileY+4).launch(-shotSpeed,false);
					lastShotTime = game.clock;
				}
				// lastChargeTime still holds the charge start, so the recover phase lasts about
				// 5500 clock units.
				if ((game.clock-lastChargeTime)>= 6000)
				{
					state=0;
					setFrame(0);
					currentPattern= patrolPattern;
					lastChargeTime=game.clock;
					lastShotTime=game.clock;
				}
			}

			break;
		}
			
		//	Defeated, sink off the bottom of the map
		case 3:
		{
			this.tileY += 2;

			for( int i=0; i < segments.length; i++)
			{
				segments[i].setPosition( segments[i].getX(), segments[i].getY() + 2);
			}

			// mapRows<<4 is the map bottom in tile-coordinate units. For example, 12 rows gives
			// 192.
			if ( this.tileY >= (game.mapRows<<4) )
			{
				state = 4;
				phaseStartTime = game.clock;
			}

			break;
		}
		
		case 4:
		{
			if ((game.clock-phaseStartTime) >= 1000)
			{
				game.phase = 3;
			}
			break;
		}
			
		default:
			break;
		}

		//	Hurts the player if they touch the boss
		if ( collidesWith(game.player) )
			game.player.onHit(this.tileX, this.tileY);
	}
	
	private void setPattern(byte[] pattern)
	{
		tick = 0;
		this.currentPattern = pattern;
		this.patternIndex = 0;
		this.nextPatternIndex = 1;
		
		// For a one-entry pattern, nextPatternIndex wraps to 0 so the index stays in range.
		if(this.nextPatternIndex >= pattern.length)
			this.nextPatternIndex = 0;
	}
	
	public void paint(Graphics g, int x, int y)
	{
		super.paint(g, x, y);
		
		for(int i=0; i < this.segments.length; i++)
		{
			this.segments[i].paint(g, x, y);
		}

		//	Paint overlay if any
		if (game.overlay != null) game.overlay.paint(g, x, y);
	}

	//	Take damage only while the attack frame is shown
	public void onHit(int x, int y)
	{
		// Hits count only on frame 1, which is shown while firing and charging.
		if(getFrame() == 1)
		{
			hitPoints--;

			//	Die if we have no more hit points left
			if (hitPoints <= 0)
			{
				state = 3;
				currentPattern = null;
			}
			
			//	Just became hurt, indicate a special state for a duration
			hurt = true;
			hurtTime = game.clock;
		}
	}	
}
