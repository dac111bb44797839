/*
 * Base for every placed map object. The constructor fetches the shared sprite for its type through
 * the static game screen, puts the object at its spawn point and files it in a cellGrid bucket.
 * The screen calls updateObject on each active object every tick. That call runs the subclass's
 * updateState and copies tileX and tileY to the sprite. Once the object leaves the view rectangle
 * it is reset to its spawn point and handed back to its bucket.
 */
import java.util.Vector;

public abstract class GameObject extends AnimatedSprite {

    /**
     * Must be assigned before any object is built; the LevelScreen constructor does this before
     * loading a level.
     */
    public static LevelScreen game;
    public boolean collidable = false;
    public boolean hitByEnemyShots = false;
    public boolean active = true;
    /**
     * Whole-pixel position; pixelX and pixelY hold the same point at 16 times finer resolution for
     * velocity-based movement.
     */
    public short tileX;
    public short tileY;
    public short spawnX;
    public short spawnY;
    public int pixelX;
    public int pixelY;
    public short velocityX;
    public short velocityY;
    public byte cellHeight;
    public Vector cell = null;

    public GameObject(byte type, int frame, int cellHeight, int spawnX, int spawnY) {
        super(game.getActorType(type), (short) frame);
        this.spawnX = (short) spawnX;
        this.spawnY = (short) spawnY;
        this.setPosition(this.spawnX, this.spawnY);
        this.cellHeight = (byte) cellHeight;
        game.placeInCell(this);
    }

    public abstract void updateState(int state);

    public void onHit(int fromX, int fromY) {
    }

    public void setPosition(int x, int y) {
        this.tileX = (short) x;
        this.tileY = (short) y;
        // Sub-pixel coordinates in 1/16 units
        this.pixelX = x << 4;
        this.pixelY = y << 4;
        super.setPosition(x, y);
    }

    public void updateObject() {
        if (this.active) {
            this.updateState(0);
            super.setPosition(this.tileX, this.tileY);
        }
        if (this.tileX > game.viewRight || this.tileY > game.viewBottom || this.tileX + super.width < game.viewLeft || this.tileY + this.height < game.viewTop) {
            this.reactivate();
            // Only objects in the active list go back to a bucket; a deactivated object has cell
            // null and stays out of every list.
            if (this.cell == game.activeObjects) {
                game.placeInCell(this);
                game.removedObjects.addElement(this);
            }
        }
    }

    public void deactivate() {
        this.cell = null;
        this.setVisible(false);
        this.active = false;
        game.removedObjects.addElement(this);
    }

    public void reactivate() {
        this.setPosition(this.spawnX, this.spawnY);
        this.setVisible(true);
        this.active = true;
    }

}
