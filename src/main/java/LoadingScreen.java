/*
 * Plays a looping "z" animation while a background thread builds the LevelScreen. Each update adds
 * a fixed 50 ms, and the screen switches only once loading is done and at least 3000 ms have
 * passed. The dragon backdrop is drawn once, and later paints clear only the band above floorY.
 */
import javax.microedition.lcdui.Graphics;

public class LoadingScreen extends BaseCanvas implements Runnable {
    /**
     * These are screen positions indexed by frame number, so the sprite's frames must stay within
     * indexes 0 to 2.
     */
    private static final short[][] positions = { { 30, 41 }, { 40, 35 }, { 25, 25 } };
    public BaseCanvas nextScreen;

    /**
     * This is volatile because the loader thread writes it and update reads it on the timer
     * thread.
     */
    private volatile boolean loaded = false;
    private Sprite2 dragonImage;
    private AnimatedSprite sprite;
    private byte phase = 0;
    private int floorY;
    private boolean bgDrawn = false;
    private long elapsedMs = 0;
    private long lastFrameMs = 0;

    public LoadingScreen() throws Exception {
        MainCanvas.stopMusic();

        ResourcePack.open("/res0.pak");
        dragonImage = new Sprite2("sleepdragon.png");
        sprite = new AnimatedSprite("z");
        sprite.setPosition(positions[sprite.getFrame()][0], positions[sprite.getFrame()][1]);
        // The dragon's top edge; repainting above this line leaves the one-time dragon drawing
        // intact.
        floorY = canvas.height - dragonImage.height;
        (new Thread(this)).start();
    }

    public void update() {
        elapsedMs += 50;

        // The minimum display time applies even when loading finishes early.
        if (loaded && (3000 - elapsedMs) <= 0) {
            releaseResources();
            canvas.currentScreen = nextScreen;
            return;
        }

        // Advance the sprite animation every 200 ms
        if (elapsedMs - lastFrameMs >= 200) {
            sprite.nextFrame();
            sprite.setPosition(positions[sprite.getFrame()][0], positions[sprite.getFrame()][1]);
            canvas.repaint();
            canvas.serviceRepaints();
            lastFrameMs = elapsedMs;
        }
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, canvas.width, canvas.height);
        g.setColor(0);
        if (!bgDrawn) {
            g.fillRect(0, 0, canvas.width, canvas.height);
            int x = canvas.width - dragonImage.width;
            int y = canvas.height - dragonImage.height;
            dragonImage.draw(g, x, y);
            // The image is needed for a single draw only, because later paints never cover the
            // area below floorY.
            dragonImage = null;
            bgDrawn = true;
        }
        g.fillRect(0, 0, canvas.width, floorY);
        g.setColor(0xFFFFFF);
        g.drawString(TextResources.getText(42), canvas.width / 2, 2, Graphics.TOP|Graphics.HCENTER);
        sprite.paint(g, 0, 0);
    }

    public void releaseResources() {
        sprite = null;
        dragonImage = null;
    }

    /**
     * This runs on the thread started in the constructor. If it fails, loaded stays false, so
     * update never leaves this screen and the error is shown instead.
     */
    public void run() {
        try {
            nextScreen = new LevelScreen();
            loaded = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            canvas.showFatalError(ex.toString());
        }
    }
}
