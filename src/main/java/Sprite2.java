import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite2 
{
	public Image image;
	private boolean clipped;
	private short offsetX, offsetY;
	public short width, height;
	
	public Sprite2(Sprite2 container, int indexX, int indexY, int width, int height)
	{
		this.image = container.image;
		this.width = (short)width;
		this.height = (short)height;
		// Cell offset within the sheet; for example, indexX 2 with width 3 gives x = 6.
		this.offsetX = (short)(indexX*width);
		this.offsetY = (short)(indexY*height);
		clipped = true;
	}
	
	public Sprite2(Sprite2 container, int mirror)
	{
		// The image is copied into a mutable one because the mirroring works in place. Bit 1 flips
		// horizontally and bit 2 vertically.
		this.image = Image.createImage(container.image.getWidth(), container.image.getHeight());
		image.getGraphics().drawImage(container.image, 0, 0, Graphics.TOP | Graphics.LEFT);
		if((mirror&1)!=0) com.siemens.mp.ui.Image.mirrorImageHorizontally(image);
		if((mirror&2)!=0) com.siemens.mp.ui.Image.mirrorImageVertically(image);
		this.clipped = container.clipped;
		this.offsetX = container.offsetX;
		this.offsetY = container.offsetY;
		this.width = container.width;
		this.height = container.height;
	}
	
	public Sprite2(String fileName) throws Exception
	{
		byte[] in = ResourcePack.readEntry(fileName);
		image = Image.createImage(in, 0, in.length);
		width = (short)image.getWidth();
		height = (short)image.getHeight();
		clipped = false;
	}
	
	public void draw(Graphics g, int x, int y)
	{
		if(clipped)
		{
			int ca = g.getClipX(), ct = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
			// Narrows the clip to the cell and shifts the sheet so the cell lands at x, y. The
			// caller's clip is restored afterwards.
			g.clipRect(x, y, width, height);
			g.drawImage(image, x-offsetX, y-offsetY, Graphics.TOP | Graphics.LEFT);
			g.setClip(ca, ct, cw, ch);
		}
		else g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
