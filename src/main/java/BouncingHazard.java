public class BouncingHazard extends GameObject 
{
	public int range, accelX, accelY, initialAccelX, initialAccelY, rangeLimit;
	
	public BouncingHazard(int x, int y, int velx, int vely, int range)
	{
		super((byte) 24, 5, 0, x, y);
		// Range is scaled by 16 and speed by 4. For example, a range of 3 becomes 48.
		this.rangeLimit = range<<4;
		this.initialAccelX = (short) (velx<<2);
		this.initialAccelY = (short) (vely<<2);
		game.allObjects.addElement(this);
		
		collidable = true;
		hitByEnemyShots = true;

		reactivate();
	}
	
	public void reactivate()
    {
		super.reactivate();

		range = rangeLimit;
		accelX = initialAccelX;
		accelY = initialAccelY;
		velocityX = 0;
		velocityY = 0;
    }

	/**
	 * accelX and accelY are added to the velocity each tick. It grows until its magnitude reaches
	 * range, then the acceleration flips. For example, with accelX 4 and range 48, velocity climbs
	 * 4, 8 … 48 and then starts falling.
	 */
	public void updateState(int elapsed)
	{
		// Special checkpoint logic
		if ( this == game.startBoat )
		{
			int topRow = tileY / 16;
			int tileRight = (tileX + width) / 16;
			int bottomRow = (tileY + height) / 16;
			
			// Keep moving right while the tiles ahead are free, otherwise stop here and hand the player control
			if ((game.isWalkable((byte) 0, tileRight+1, bottomRow) == false) &&
					(game.isWalkable((byte) 0, tileRight+1, topRow) == false))
			{
				// The hazard keeps pushing right while both cells ahead return false. Otherwise it
				// stops, hands the player control and makes its current spot the new spawn point for
				// reactivate.
				this.velocityX = 16;
			}
			else
			{
				// Remove checkpoint so we don't hit this logic again
				game.startBoat = null;

				game.player.clearInput();
				this.spawnX = tileX;
				this.spawnY = tileY;
				velocityX =0;
			}

		}
		else if ( this == game.endBoat && collidesWith(game.player) )
		{
			// This runs on every update while touching the player, so the push and the message
			// repeat until the two separate.
			this.velocityX = 16;
			game.player.setInput(0);

			game.showMessage(TextResources.getText(41));
		}
		
		// Adjusts velocity
		velocityX += accelX;
		velocityY += accelY;
		
		// Bounces if the speed exceeds range (negative or positive)
		if( Math.abs(velocityX) >= range)
			accelX= - accelX;
		if( Math.abs(velocityY) >= range)
			accelY= - accelY;
		
		// Adds velocity to pixel based movement
		pixelX += velocityX;
		pixelY += velocityY;
		
		// updates tile based coordinates based on pixel coordinates
		tileX = (short)(pixelX >> 4);
		tileY = (short)(pixelY >> 4);
	}
}
