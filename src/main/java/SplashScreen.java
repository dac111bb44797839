/*
 * Shows the logo and then the splash image, or only the splash when firstPlay is false, and starts
 * the music on reaching the splash. Each update counts 50 ms. Once ready, a key state of 256 or
 * 512 frees the images and replaces the current screen with the main menu.
 */
import javax.microedition.lcdui.Graphics;

public class SplashScreen extends BaseCanvas {
    private static final byte LOGO = 0;
    private static final byte SPLASH = 1;

    public byte state;
    public Sprite2 logoImage;
    public Sprite2 splashImage;
    public int elapsed;
    public boolean ready = false;

    /**
     * Only the first play shows the logo, which keeps ready false until the switch to SPLASH.
     */
    public SplashScreen(boolean firstPlay) throws Exception {
        splashImage = new Sprite2("splash.png");
        if (firstPlay) {
            state = LOGO;
            logoImage = new Sprite2("ms_logo.png");
        } else {
            state = SPLASH;
            ready = true;
            MainCanvas.playMusic(0, 0);
        }
    }

    public void update() throws Exception {
        elapsed += 50;

        switch (canvas.keyState) {

        // These two key codes do nothing before ready, so the logo cannot be skipped.
        case 256:
        case 512:
            if (ready) {
                releaseImages();
                canvas.currentScreen = new MainMenu(null, null);
                return;
            }
        }

        switch (state) {

        case LOGO:
            // 1500 ms is 30 updates of 50 ms each.
            if (elapsed >= 1500) {
                logoImage = null;
                state = SPLASH;
                ready = true;
                canvas.repaint();
                canvas.serviceRepaints();
                MainCanvas.playMusic(0, 0);
            }
            break;
        }
    }

    public void paint(Graphics g) {
        switch (state) {

        case LOGO:
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, canvas.width, canvas.height);
            logoImage.draw(g, (canvas.width - logoImage.width) / 2, (canvas.height - logoImage.height) / 2);
            break;

        case SPLASH:
            g.setColor(0);
            g.fillRect(0, 0, canvas.width, canvas.height);
            splashImage.draw(g, (canvas.width - splashImage.width) / 2, (canvas.height - splashImage.height) / 2);
            break;
        }
    }

    public void releaseImages() {
        logoImage = null;
        splashImage = null;
    }
}
