/*
 * Draws either a whole image or one rectangular cell of it. The cell constructor shares the source
 * image and records the cell's pixel offset. The mirror constructor copies the source into a new
 * mutable image and flips it. The file constructor loads a whole image from the resource pack.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite2 
{
	public Image image;
	private boolean clipped;
	private short offsetX, offsetY;
	public short width, height;
	
	public Sprite2(Sprite2 source, int indexX, int indexY, int width, int height)
	{
		this.image = source.image;
		this.width = (short)width;
		this.height = (short)height;
		this.offsetX = (short)(indexX*width);
		this.offsetY = (short)(indexY*height);
		clipped = true;
	}
	
	public Sprite2(Sprite2 source, int mirror)
	{
		this.image = Image.createImage(source.image.getWidth(), source.image.getHeight());
		image.getGraphics().drawImage(source.image, 0, 0, Graphics.TOP | Graphics.LEFT);
		if((mirror&1)!=0) com.siemens.mp.ui.Image.mirrorImageHorizontally(image);
		if((mirror&2)!=0) com.siemens.mp.ui.Image.mirrorImageVertically(image);
		this.clipped = source.clipped;
		this.offsetX = source.offsetX;
		this.offsetY = source.offsetY;
		this.width = source.width;
		this.height = source.height;
	}
	
	public Sprite2(String fileName) throws Exception
	{
		byte[] in = ResourcePack.readEntry(fileName);
		image = Image.createImage(in, 0, in.length);
		width = (short)image.getWidth();
		height = (short)image.getHeight();
		clipped = false;
	}
	
	/**
	 * For a cell, the clip is narrowed to the cell, the image is drawn shifted back by the offset,
	 * and the old clip is restored. For example, digit 7 of the 3x5 number strip is drawn at x-21.
	 */
	public void draw(Graphics g, int x, int y)
	{
		if(clipped)
		{
			int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
			g.clipRect(x, y, width, height);
			g.drawImage(image, x-offsetX, y-offsetY, Graphics.TOP | Graphics.LEFT);
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
		else g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
