package com.siemens.mp.color_game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Siemens device API class com.siemens.mp.color_game.TiledLayer: hands everything
 * on to one javax.microedition.lcdui.game.TiledLayer. Cell value 0 is empty, n > 0 is static tile n
 * (numbered from 1, row by row across the image) and n < 0 is animated tile n.
 */
public class TiledLayer extends Layer {
	private final javax.microedition.lcdui.game.TiledLayer tiles;

	public TiledLayer(int columns, int rows, Image image, int tileWidth, int tileHeight) {
		this(new javax.microedition.lcdui.game.TiledLayer(columns, rows, image, tileWidth, tileHeight));
	}

	private TiledLayer(javax.microedition.lcdui.game.TiledLayer tiles) {
		super(tiles);
		this.tiles = tiles;
	}

	public void setCell(int col, int row, int tileIndex) {
		tiles.setCell(col, row, tileIndex);
	}

	/** Returns the new animated tile's index: -1, -2, ... in order of creation. */
	public int createAnimatedTile(int staticTileIndex) {
		return tiles.createAnimatedTile(staticTileIndex);
	}

	public void setAnimatedTile(int animatedTileIndex, int staticTileIndex) {
		tiles.setAnimatedTile(animatedTileIndex, staticTileIndex);
	}

	/** Draws the cells with the layer's top left corner at getX(), getY() in g's coordinates, if visible. */
	public void paint(Graphics g) {
		tiles.paint(g);
	}
}
