/*
 * Wraps a Siemens color_game Sprite built from a PNG and a small ".sprite" resource that gives the
 * frame width and height. Most methods pass straight through to that sprite, with results narrowed
 * to short. The sprite keeps a world position, and paint shifts it by a scroll offset only for the
 * moment of drawing.
 */
import com.siemens.mp.color_game.Sprite;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;

public class AnimatedSprite {
    public Sprite sprite;
    public short offset = 0;
    public short width;
    public short height;

    public AnimatedSprite(String name) throws Exception {
        Sprite2 img = new Sprite2(name + ".png");
        ByteArrayInputStream stream = new ByteArrayInputStream(
                ResourcePack.readEntry(name + ".sprite"));
        // The first byte is read but not used. The frame width and height are the second and third
        // bytes, and the byte cast sign-extends them.
        byte hasFrame = (byte)stream.read();
        width = (byte)stream.read();
        height = (byte)stream.read();
        stream.close();
        sprite = new Sprite(img.image, width, height);
    }

    public AnimatedSprite(AnimatedSprite other, short off) {
        sprite = new Sprite(other.sprite);
        width = other.width;
        height = other.height;
        offset = off;
    }

    public boolean collidesWith(AnimatedSprite other) {
        return sprite.collidesWith(other.sprite, false);
    }

    public short getFrame() {
        return (short)sprite.getFrame();
    }

    public short getFrameCount() {
        return (short)sprite.getFrameSequenceLength();
    }

    public short getX() {
        return (short)sprite.getX();
    }

    public short getY() {
        return (short)sprite.getY();
    }

    public void setFrame(int i) {
        sprite.setFrame(i);
    }

    public boolean isVisible() {
        return sprite.isVisible();
    }

    public void setVisible(boolean flag) {
        sprite.setVisible(flag);
    }

    public void setPosition(int x, int y) {
        sprite.setPosition(x, y);
    }

    public void nextFrame() {
        sprite.nextFrame();
    }

    /**
     * Each signed byte is widened to an int frame index, because the Sprite API takes an int
     * array.
     */
    public void setFrameSequence(byte[] bytes) {
        int len = bytes.length;
        int[] ints = new int[len];
        for (int i = 0; i < len; i++) {
            ints[i] = bytes[i];
        }
        sprite.setFrameSequence(ints);
    }

    /**
     * Draws only when the shifted box overlaps the 101x73 area. For example, x = 90 with xOff =
     * -95 gives -5, and with width 10 that is still drawn.
     */
    public void paint(Graphics g, int xOff, int yOff) {
        if (sprite.isVisible()) {
            int x = getX() + xOff;
            int y = getY() + yOff;
            if (x < 101 && y < 73 && x + width > 0 && y + height > 0) {
                sprite.setPosition(x, y);
                sprite.paint(g);
                // Restores the world position, because x - xOff equals the earlier getX().
                sprite.setPosition(x - xOff, y - yOff);
            }
        }
    }
}
