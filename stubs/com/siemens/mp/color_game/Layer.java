package com.siemens.mp.color_game;

/**
 * Stand-in for the Siemens device API class com.siemens.mp.color_game.Layer: position, visibility
 * and height of a layer, all held by the MIDP 2.0 layer that the subclass wraps, so nothing has to
 * be kept in sync.
 */
public abstract class Layer {
	final javax.microedition.lcdui.game.Layer layer;

	Layer(javax.microedition.lcdui.game.Layer layer) {
		this.layer = layer;
	}

	public int getX() {
		return layer.getX();
	}

	public int getY() {
		return layer.getY();
	}

	public void setPosition(int x, int y) {
		layer.setPosition(x, y);
	}

	public boolean isVisible() {
		return layer.isVisible();
	}

	public void setVisible(boolean visible) {
		layer.setVisible(visible);
	}

	public int getHeight() {
		return layer.getHeight();
	}
}
