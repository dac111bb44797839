/*
 * Wraps an LCDUI Image with a source rectangle and a Sprite transform so that full images,
 * sprite-sheet cells and mirrored or rotated copies all draw through the same calls. The loading
 * constructors read bytes through GameView.findResource. The sheet and flag constructors reuse the
 * source's Image object and only record the region and transform. draw and drawAnchored skip
 * images that lie wholly off screen. They use the cheaper drawImage only when no region or
 * transform applies.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameImage {

	private int transform;
	private boolean clipped;
	private int regionX;
	private int regionY;
	public int width;
	public int height;
	public Image image;

	/**
	 * Loads the whole image, so regionX and regionY stay 0 and the full width and height form the
	 * source rectangle if a transform is later applied.
	 */
	public GameImage(String resourceName) throws Exception {
		this.transform = 0;
		byte[] imageData = GameView.findResource(resourceName);
		image = Image.createImage(imageData, 0, imageData.length);
		width = image.getWidth();
		height = image.getHeight();
		clipped = false;
	}

	/**
	 * Tries name_<GameView.imageSuffix>.png first. Any failure, including a name without ".png", falls
	 * back to baseName.
	 */
	public GameImage(String baseName, boolean checkForOverride) throws Exception {
		transform = 0;
		byte[] imageData = null;
		if (checkForOverride) {
			try {
				int extensionPos = baseName.indexOf(".png");
				// If ".png" is missing, indexOf returns -1 and substring throws, which the catch
				// below turns into the base-name fallback.
				String nameWithoutExt = baseName.substring(0, extensionPos);
				String overrideName = nameWithoutExt + "_" + GameView.imageSuffix + ".png";
				imageData = GameView.findResource(overrideName);
			} catch (Exception ignore) {
			}
		}
		if (imageData == null) {
			imageData = GameView.findResource(baseName);
		}
		image = Image.createImage(imageData, 0, imageData.length);
		width = image.getWidth();
		height = image.getHeight();
		clipped = false;
	}

	public GameImage(GameImage sheet, int col, int row, int frameWidth, int frameHeight) {
		transform = 0;
		width = frameWidth;
		height = frameHeight;
		// The cell origin is its grid position times the frame size, so col 2 and row 1 with 16x16
		// frames start at (32, 16) in the sheet.
		regionX = col * frameWidth;
		regionY = row * frameHeight;
		image = sheet.image;
		clipped = true;
	}

	/**
	 * Only the lowest set flag counts.
	 */
	public GameImage(GameImage source, int flags) {
		transform = 0;
		image = source.image;
		width = source.width;
		height = source.height;
		regionX = source.regionX;
		regionY = source.regionY;
		// Region and clipping are copied from the source, so a transformed sheet cell still draws
		// only its own cell.
		clipped = source.clipped;

		if ((flags & 1) != 0) { // flip horizontal
			transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
		} else if ((flags & 2) != 0) { // flip vertical
			transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
		} else if ((flags & 4) != 0) { // rotate 270
			transform = javax.microedition.lcdui.game.Sprite.TRANS_ROT270;
		} else if ((flags & 8) != 0) { // rotate 180
			transform = javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
		} else if ((flags & 16) != 0) { // rotate 90
			transform = javax.microedition.lcdui.game.Sprite.TRANS_ROT90;
		}
	}

	public void draw(Graphics g, int x, int y) {
		// Culls against GameView's screen size, treating x and y as the top-left corner. A 16-wide
		// image at x = -16 still passes because -16 + 16 >= 0, while one at x = -17 is skipped.
		if (x < GameView.screenWidth && x + width >= 0 && y < GameView.screenHeight && y + height >= 0) {
			// drawRegion is required whenever a sub-rectangle or transform is involved, because
			// drawImage always draws the whole Image untransformed.
			if (clipped || transform != 0) {
				g.drawRegion(image, regionX, regionY, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	public void drawAnchored(Graphics g, int x, int y, int anchor) {
		if (x < GameView.screenWidth && x + width >= 0 && y < GameView.screenHeight && y + height >= 0) {
			if (clipped || transform != 0) {
				g.drawRegion(image, regionX, regionY, width, height, transform, x, y, anchor);
			} else {
				g.drawImage(image, x, y, anchor);
			}
		}
	}
}
