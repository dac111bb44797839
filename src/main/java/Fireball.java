/**
 * Moves a sprite in fixed point, where pixelX and pixelY are sixteenths of tileX and tileY, with
 * velocities that accelerate and reverse at a set amplitude so the sprite oscillates. When held,
 * it pushes right until a solid tile lies ahead, then throws the player off; as the trigger
 * sprite, touching the player sets it moving and shows a message.
 */
public class Fireball extends Sprite2 {
	public int amplitude;
	public int accelX;
	public int accelY;
	public int baseAccelX;
	public int baseAccelY;
	public int baseAmplitude;
	
	public Fireball(int x, int y, int xSpeed, int ySpeed, int amp) {
		super((byte) 24, 5, 0, x, y);
		// The shifts put the arguments into the same sixteenth units as velocity and pixel
		// positions.
		this.baseAmplitude = GameView.scaleWidth(amp << 4);
		this.baseAccelX = (short) GameView.scaleWidth(xSpeed << 2);
		this.baseAccelY = (short) GameView.scaleWidth(ySpeed << 2);
		world.sprites.add(this);
		this.canHit = true;
		this.friendly = true;
		// respawn restores these base values and zeroes velocity, so every respawn starts the
		// swing from rest.
		this.respawn();
	}
	
	public void respawn() {
		super.respawn();
		this.amplitude = this.baseAmplitude;
		this.accelX = this.baseAccelX;
		this.accelY = this.baseAccelY;
		this.velocityX = 0;
		this.velocityY = 0;
	}
	
	public void advance(int ticks) {
		if (this == world.heldSprite) {
			// Uses 24-unit tiles and checks the column just right of the sprite's right edge at
			// its top and bottom rows.
			int ty = this.tileY / 24;
			int tx = (this.tileX + this.getWidth()) / 24;
			int by = (this.tileY + this.getHeight()) / 24;
			if (world.isSolid((byte) 0, tx + 1, by) || world.isSolid((byte) 0, tx + 1, ty)) {
				world.heldSprite = null;
				world.player.clearControls();
				world.player.facing = 8;
				world.player.state = 1;
				world.player.velocityX = world.player.walkSpeed;
				world.player.velocityY = (short) -Player2.maxFallSpeed;
				--world.player.jumpsLeft;
				this.spawnX = this.tileX;
				this.spawnY = this.tileY;
				this.velocityX = 0;
			} else {
				this.velocityX = 16;
			}
		} else if (this == world.triggerSprite && this.collidesWith(world.player)) {
			this.velocityX = 16;
			world.player.setControls(0);
			world.showMessage(TextResources.getText(50));
		}
		// oscillate: reverse acceleration once the amplitude is reached
		this.velocityX += this.accelX;
		this.velocityY += this.accelY;
		// With accelX 4 and amplitude 16, velocityX runs 4, 8, 12, 16, flips, then falls to -16
		// and flips back.
		if (Math.abs(this.velocityX) >= this.amplitude) {
			this.accelX = -this.accelX;
		}
		if (Math.abs(this.velocityY) >= this.amplitude) {
			this.accelY = -this.accelY;
		}
		this.pixelX += this.velocityX;
		this.pixelY += this.velocityY;
		this.tileX = (short) (this.pixelX >> 4);
		this.tileY = (short) (this.pixelY >> 4);
	}
}
