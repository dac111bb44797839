/*
 * Abstract base for screens whose constructor copies GameView's static screen size into width and
 * height and halves them by shifting for centerX and centerY, so that size must be set before any
 * subclass is constructed.
 */
import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen {
	public static GameView canvas;
	public int width;
	public int height;
	public int centerX;
	public int centerY;

	public BaseScreen() {
		width = GameView.screenWidth;
		height = GameView.screenHeight;
		centerX = width >> 1;
		centerY = height >> 1;
	}

	public abstract void update() throws Exception;

	public abstract void paint(Graphics g);

	public void onHide(boolean interrupted) {
	}

	public void onShow() {
	}

	public abstract void onExit();

	public void onKeyPressed(int keyCode, int gameAction) {
	}

	public void onSelect(MenuScreen menuScreen, int item, String string, byte b) throws Exception {
	}
}
