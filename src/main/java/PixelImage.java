/*
 * Holds an image as a 16-bit 4444 ARGB pixel array drawn with DirectGraphics. An image is either
 * decoded from a pack entry, cut as a cell from a sheet, or shares another image's pixels with
 * flip flags.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PixelImage {

    public short[] pixels;
    public short width;
    public short height;
    private int drawFlags=0;

    public PixelImage(PixelImage src, int nX, int nY, int nWidth, int nHeight) {
        width=(short)nWidth;
        height=(short)nHeight;
        // nX and nY are cell indices: cell 3 of 7-wide cells starts at column 21.
        nX*=nWidth;
        nY*=nHeight;
        short nX2=(short)nX;
        short nY2=(short)nY;
        pixels=new short[nWidth*nHeight];
        for(int i=0;i<nHeight;i++) {
            // Copies one row at a time; the cell must lie inside the source.
            System.arraycopy(src.pixels,(((i+nY2)*src.width)+nX2),pixels,(i*nWidth),nWidth);
        }
    }

    // flip: bit 1 flips horizontally, bit 2 flips vertically
    public PixelImage(PixelImage src, int flip) {
        // Shares the array rather than copying it, so both images show the same pixels.
        pixels=src.pixels;
        width=src.width;
        height=src.height;
        int flags=0;
        if((flip&1)!=0)
            flags|=DirectGraphics.FLIP_HORIZONTAL;
        if((flip&2)!=0)
            flags|=DirectGraphics.FLIP_VERTICAL;
        drawFlags=flags;
    }

    public PixelImage(String url) throws Exception {
        byte[] arr=ResourcePack.readEntry(url);
        Image img=DirectUtils.createImage(arr, 0, arr.length);
        width=(short)img.getWidth();
        height=(short)img.getHeight();
        DirectGraphics gfx=DirectUtils.getDirectGraphics(img.getGraphics());
        pixels=new short[width*height];
        // Reads the decoded pixels back in the 4444 format that draw expects.
        gfx.getPixels(pixels,0,width,0,0,width,height,DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    public void draw(Graphics gfx, int nX, int nY) {
        DirectUtils.getDirectGraphics(gfx).drawPixels(pixels,true,0,width,nX,nY,width,height,drawFlags,DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

}
