import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;

public class AnimatedSprite2
{
  public short frameIndex = 0, posX = 0, posY = 0, layer = 0;
  public boolean visible = true;
  private PixelImage[] frames;
  private byte[] frameOrder;

  public AnimatedSprite2(String name)
    throws Exception
  {
      // Read in the frames from the animation sheet
    PixelImage sheet = new PixelImage(name + ".png");
    ByteArrayInputStream bis = new ByteArrayInputStream(ResourcePack.readEntry(name + ".sprite"));
    // The .sprite header is three bytes: frame count, frame width, frame height. After it come two
    // bytes per frame: source cell and transform.
    byte numFrames = (byte)bis.read();
    byte frameWidth = (byte)bis.read();
    byte frameHeight = (byte)bis.read();

    // cols and rows count the cells across and down: a 64 px wide sheet of 16 px frames gives 4.
    int cols = sheet.width / frameWidth;
    int rows = sheet.height / frameHeight;
    PixelImage[] tempFrames = new PixelImage[numFrames];
    int i = 0;
    // Cells are taken row by row, so the sheet's cell count must not exceed numFrames or
    // tempFrames overflows.
    for(int r = 0; r < rows; r++) {
      for(int c = 0; c < cols; c++) {
        tempFrames[i] = new PixelImage(sheet, c, r, frameWidth, frameHeight);
        i++;
      }
    }

    frames = new PixelImage[numFrames];
    for(int f = 0; f < numFrames; f++) {
      int newIndex = bis.read();
      int transform = bis.read();
      if(transform == 0) {
        // Transform 0 reuses the cell image itself. Any other value builds a transformed copy.
        frames[f] = tempFrames[newIndex];
      } else {
        frames[f] = new PixelImage(tempFrames[newIndex], transform);
      }
    }
    bis.close();
    frameOrder = new byte[numFrames];
    // The default order plays every frame once in file order.
    for(byte f = 0; f < numFrames; f++) {
      frameOrder[f] = f;
    }
  }

  public AnimatedSprite2(AnimatedSprite2 source, short newLayer)
  {
    // The copy shares frames and frameOrder by reference, so setFrameOrder on the source later
    // does not affect the copy, but changing array contents affects both.
    frames = source.frames; // all sprites share the same frames
    frameOrder = source.frameOrder; // all sprites share the same frameOrder array
    frameIndex = source.frameIndex;
    posX = source.posX;
    posY = source.posY;
    visible = source.visible;
    layer = newLayer;
  }

  public boolean collidesWith(AnimatedSprite2 other)
  {
    // Overlap test on half-open boxes, so touching edges do not count. Both sizes come from frame
    // 0.
    if((posY < (other.posY + other.height())) &&
      ((posY + height()) > other.posY) &&
      (posX < (other.posX + other.width())) &&
      ((posX + width()) > other.posX)) {
      return true;
    } else return false;
  }

  public short frameCount()
  {
    return (short)frameOrder.length;
  }

  public short width()
  {
    return frames[0].width;
  }

  public short height()
  {
    return frames[0].height;
  }

  public void setFrame(int frameIndex)
  {
    // The cast through byte keeps only the low 8 bits, so 200 becomes -56.
    this.frameIndex = (short)(byte)frameIndex;
  }

  public void setPosition(int x, int y)
  {
    posX = (short)x;
    posY = (short)y;
  }

  public void nextFrame()
  {
    frameIndex++;
    if(frameIndex >= frameOrder.length) frameIndex = 0;
  }

  public void setFrameOrder(byte[] frameOrder)
  {
    this.frameOrder = frameOrder;
    // The index resets so it cannot exceed the new order's length.
    frameIndex = 0;
  }

  public void draw(Graphics g, int x, int y)
  {
    if(visible) {
      x = posX + x;
      y = posY + y;
      // Drawing is skipped when fully outside a 128x112 area, fixed here rather than taken from
      // the canvas size.
      if((x < 128) && (y < 112) && ((x + width()) > 0) && ((y + height()) > 0)) {
        // frameIndex selects a slot in frameOrder, and that slot picks the actual frame image.
        frames[frameOrder[frameIndex]].draw(g, x, y);
      }
    }
  }
}
