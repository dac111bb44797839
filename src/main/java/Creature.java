public class Creature extends GameObject
{
	
	private short interval;
	private long lastTick;
	
	public Creature(byte type, int x, int y, int interval) 
	{
		super(type, 6, 5, x, y);
		this.interval=(short)interval;
		this.lastTick=GameObject.game.clock;
		super.collidable=false;
		this.hitByEnemyShots=false;
	}

	public void reactivate() 
	{
		deactivate();
	}

	public void updateState(int keyState) 
	{
		// Steps one frame each interval clock units after the previous step, and deactivates once
		// the frames wrap back to the first.
		if(GameObject.game.clock-lastTick>=interval)
		{
			nextFrame();
			if(this.getFrame()==0)
			{
				this.deactivate();
			}
			lastTick=GameObject.game.clock;
		}
	}
}
