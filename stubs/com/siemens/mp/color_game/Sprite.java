package com.siemens.mp.color_game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Siemens device API class com.siemens.mp.color_game.Sprite: hands everything on
 * to one javax.microedition.lcdui.game.Sprite, which cuts the frames from the image, runs the frame
 * sequence, tests collisions and paints at the layer's position.
 */
public class Sprite extends Layer {
	private final javax.microedition.lcdui.game.Sprite sprite;

	/** One frame, the whole image. */
	public Sprite(Image image) {
		this(new javax.microedition.lcdui.game.Sprite(image));
	}

	/** Frames of frameWidth by frameHeight, numbered row by row across the image. */
	public Sprite(Image image, int frameWidth, int frameHeight) {
		this(new javax.microedition.lcdui.game.Sprite(image, frameWidth, frameHeight));
	}

	/** A separate sprite with s's image, frames, frame sequence, current frame, position and visibility. */
	public Sprite(Sprite s) {
		this(new javax.microedition.lcdui.game.Sprite(s.sprite));
	}

	private Sprite(javax.microedition.lcdui.game.Sprite sprite) {
		super(sprite);
		this.sprite = sprite;
	}

	/** Index into the frame sequence, not a raw frame number. */
	public void setFrame(int sequenceIndex) {
		sprite.setFrame(sequenceIndex);
	}

	public int getFrame() {
		return sprite.getFrame();
	}

	/** Advances along the frame sequence, wrapping to its start. */
	public void nextFrame() {
		sprite.nextFrame();
	}

	public int getFrameSequenceLength() {
		return sprite.getFrameSequenceLength();
	}

	/** null restores the default sequence 0, 1, ... over all raw frames. */
	public void setFrameSequence(int[] sequence) {
		sprite.setFrameSequence(sequence);
	}

	/** False if either sprite is hidden; otherwise frame bounds overlap, or opaque pixels if pixelLevel. */
	public boolean collidesWith(Sprite s, boolean pixelLevel) {
		return sprite.collidesWith(s.sprite, pixelLevel);
	}

	/** Draws the current frame at getX(), getY() in g's coordinates, if visible. */
	public void paint(Graphics g) {
		sprite.paint(g);
	}
}
