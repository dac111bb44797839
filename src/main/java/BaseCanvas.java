import javax.microedition.lcdui.Graphics;

/**
 * One screen of the game: the canvas timer calls update every tick, and paint draws it.
 */
public abstract class BaseCanvas {

    public static MainCanvas canvas, mainCanvas;

    public void show() {
    }

    public abstract void update() throws Exception;
    public abstract void paint(Graphics gfx);
    public void releaseImages() {
    }
}
