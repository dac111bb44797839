/*
 * Animated, collidable sprite built from a ".sprite" descriptor plus either one grid sheet or
 * numbered per-frame PNGs. The descriptor supplies the frame size and, per frame, a cached cell
 * and transform flags. frameOrder maps animation steps to frames: paint and nextFrame walk it,
 * setFrameOrder replaces it, and paintFrame bypasses it. The collision box lives in frame-local
 * coordinates, is offset by posX and posY in collidesWith, and transform reshapes it to match a
 * flipped or rotated frame.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class Sprite {

	public GameImage[] frames;
	private byte[] frameOrder;
	public short frameIndex;
	public short posX;
	public short posY;
	public boolean visible;
	public short tag;
	public int boxX;
	public int boxY;
	public int boxWidth;
	public int boxHeight;

	public Sprite(String resourceName) throws Exception {
		frameIndex = 0;
		posX = 0;
		posY = 0;
		visible = true;
		tag = 0;
		InputStream inputStream = GameView.openResource(resourceName + ".sprite");
		// read frame count and frame size
		byte frameCount = (byte) inputStream.read();
		byte frameWidth = (byte) inputStream.read();
		byte frameHeight = (byte) inputStream.read();
		frames = new GameImage[frameCount];
		GameImage[] cachedFrames = new GameImage[frameCount];

		try {
			// try to load sprite sheet version (resourceName.png with grid layout)
			GameImage spriteSheet = new GameImage(resourceName + ".png");
			// A 64x32 sheet with 16x16 frames gives 4 columns and 2 rows, filling cachedFrames row
			// by row, so index 5 is column 1 of row 1.
			int cols = spriteSheet.width / frameWidth;
			int rows = spriteSheet.height / frameHeight;
			int index = 0;
			for (int row = 0; row < rows; ++row) {
				for (int col = 0; col < cols; ++col) {
					cachedFrames[index] = new GameImage(spriteSheet, col, row, frameWidth, frameHeight);
					++index;
				}
			}
		} catch (Exception ex) {
			// fall back to individual frame files (resourceName_0.png, resourceName_1.png, etc.)
			try {
				for (int i = 0; i < frameCount; ++i) {
					cachedFrames[i] = new GameImage(resourceName + "_" + i + ".png");
				}
			} catch (Exception ignore) {
			}
		}

		// build final frame array; bit flags: 1=mirror, 2=flip vertical, 4=rotate 270, 8=rotate 180, 0x10=rotate 90
		for (int frameNum = 0; frameNum < frameCount; frameNum++) {
			// Each frame record is two bytes: an index into cachedFrames and a flag byte, where 0
			// reuses the cached GameImage itself.
			int sourceRegion = inputStream.read();
			int flags = inputStream.read();
			if (flags == 0) {
				frames[frameNum] = cachedFrames[sourceRegion];
			} else {
				frames[frameNum] = new GameImage(cachedFrames[sourceRegion], flags);
			}
		}

		inputStream.close();
		// Starts as the identity order 0..frameCount-1, so paint shows frames in file order until
		// setFrameOrder replaces it.
		frameOrder = new byte[frameCount];
		for (byte i = 0; i < frameCount; ++i) {
			frameOrder[i] = i;
		}
		// The default collision box covers the whole frame.
		setBox(0, 0, frameWidth, frameHeight);
	}

	/**
	 * Shares the source's frames and frameOrder array references rather than copying them, while
	 * position, frame and box start from the source's values.
	 */
	public Sprite(Sprite source, short tag) {
		frameIndex = 0;
		posX = 0;
		posY = 0;
		visible = true;
		frames = source.frames;
		frameOrder = source.frameOrder;
		frameIndex = source.frameIndex;
		posX = source.posX;
		posY = source.posY;
		visible = source.visible;
		boxX = source.boxX;
		boxY = source.boxY;
		boxWidth = source.boxWidth;
		boxHeight = source.boxHeight;
		this.tag = tag;
	}

	public void setBox(int boxX, int boxY, int boxWidth, int boxHeight) {
		// Each value is truncated to a byte, so box coordinates and sizes must stay within
		// -128..127.
		this.boxX = (byte) boxX;
		this.boxY = (byte) boxY;
		this.boxWidth = (byte) boxWidth;
		this.boxHeight = (byte) boxHeight;
	}

	public void transform(int transformType) {
		if (transformType == 4) {
			int rotatedX = boxX;
			// For type 4 in a 16x16 frame, a box at (2, 3) sized 4x5 moves to x = 16-3-5 = 8 and y
			// = 16-2-4 = 10, with width and height swapped.
			boxX = getWidth() - boxY - boxHeight;
			boxY = getHeight() - rotatedX - boxWidth;
			int temp = boxWidth;
			boxWidth = boxHeight;
			boxHeight = temp;
		} else if (transformType == 8) {
			boxX = getWidth() - boxX - boxWidth;
			boxY = getHeight() - boxY - boxHeight;
		} else if (transformType == 16) {
			int temp = boxX;
			boxX = boxY;
			boxY = temp;
			temp = boxWidth;
			boxWidth = boxHeight;
			boxHeight = temp;
		} else if (transformType == 1) {
			// For a horizontal mirror in a 16-wide frame, a box at x = 2 with width 4 moves to x =
			// 16-2-4 = 10.
			boxX = (byte) (getWidth() - boxX - boxWidth);
		} else if (transformType == 2) {
			boxY = (byte) (getHeight() - boxY - boxHeight);
		}
	}

	public boolean collidesWith(Sprite other) {
		// Boxes are compared in screen space using strict inequalities, so boxes that only share
		// an edge do not collide. An 8-wide box ending at x = 8 and another starting at x = 8 give
		// false.
		int ourLeft = posX + boxX;
		int ourTop = posY + boxY;
		int otherLeft = other.posX + other.boxX;
		int otherTop = other.posY + other.boxY;
		if (ourTop < otherTop + other.boxHeight && ourTop + boxHeight > otherTop
				&& ourLeft < otherLeft + other.boxWidth && ourLeft + boxWidth > otherLeft) {
			return true;
		}
		return false;
	}

	public short getFrameCount() {
		return (short) frameOrder.length;
	}

	public short getWidth() {
		// Size comes from frame 0, so all frames are assumed to share its dimensions.
		return (short) frames[0].width;
	}

	public short getHeight() {
		return (short) frames[0].height;
	}

	public void setFrame(int newFrameIndex) {
		frameIndex = (byte) newFrameIndex;
	}

	public void setPosition(int x, int y) {
		posX = (short) x;
		posY = (short) y;
	}

	public void nextFrame() {
		// Wraps to 0 after the last entry of frameOrder rather than the frames array, so a shorter
		// custom order loops on its own.
		++frameIndex;
		if (frameIndex >= frameOrder.length) {
			frameIndex = 0;
		}
	}

	public void setFrameOrder(byte[] newOrder) {
		frameOrder = newOrder;
		frameIndex = 0;
	}

	public void paint(Graphics g, int offsetX, int offsetY) {
		if (visible) {
			int drawX = posX + offsetX;
			int drawY = posY + offsetY;
			frames[frameOrder[frameIndex]].draw(g, drawX, drawY);
		}
	}

	public void paintFrame(Graphics g, int specificIndex, int offsetX, int offsetY) {
		if (visible) {
			int drawX = posX + offsetX;
			int drawY = posY + offsetY;
			frames[specificIndex].draw(g, drawX, drawY);
		}
	}
}
