import javax.microedition.lcdui.Graphics;

/**
 * One screen of the game: the canvas thread calls update every frame, and paint calls render.
 */
public abstract class GameState {

    public static GameCanvas canvas;

    public void onShow() {
    }

    public abstract void update() throws Exception;
    public abstract void render(Graphics gfx);
    public abstract void release();
}
