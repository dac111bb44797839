/*
 * Scrolls wrapped story text up a parchment panel, then rolls the panel shut and switches game
 * state. The constructor picks text 8 or 9 by mode and wraps it to 105 px; each update call
 * scrolls one pixel and repaints, and render draws from firstLine, lineOffset and panelOffset.
 * Once every line has passed, or any key is pressed, panelOffset shrinks until the panel closes,
 * then mode 0 loads a level and mode 1 saves the score and shows the splash screen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MenuScreen extends GameState
{
  private int firstLine = 0, lineOffset = 0, panelOffset = 0;
  private long time, lastScroll;
  private String[] lines;
  private PixelImage topImage, bottomImage;
  private byte mode;

  private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  
  public MenuScreen(byte menuType)
    throws Exception
  {
    mode = menuType;
    // read in the text
    ResourcePack.open("/res0.pak");
    topImage = new PixelImage("scroll_top.png");
    bottomImage = new PixelImage(topImage, 2);
    if(mode == 0) {
      lines = wrapText(TextStrings.getText(8), 105);
    } else if (mode == 1) {
      lines = wrapText(TextStrings.getText(9), 105);
    }
    // Starting 90 px down, the height of the text clip, makes the text enter from the bottom.
    lineOffset = 90;
    time = 0;
    // Clears keys so an earlier press does not skip the text at once.
    canvas.pressedKeys = 0;
    lastScroll = 0;
  }

  public void update()
    throws Exception
  {
    time += 50;
    if(firstLine == lines.length) {
      // panelOffset drops 4 per call from 0, so the panel closes after 20 calls, at -80.
      if((104 + panelOffset) <= 24) {
        if(mode == 0) {
          release();
          canvas.state = new LoadingScreen();
        } else if(mode == 1) {
          release();
          MainMenuScreen.saveHighScore(LevelScreen.score);
          canvas.state = new SplashScreen(false);
        }
        canvas.repaint();
        return;
      }
      panelOffset -= 4;
    } else {
        // scroll the text up one pixel every 50 ms
      if((time - lastScroll) >= 50) {
        lineOffset--;
        // With a font height of 12, the offset resets at -15, one line pitch, and the next line
        // becomes first.
        if(lineOffset <= -(font.getHeight() + 3)) { // shift the scrolling text up one line right up against the first one
          lineOffset = 0;
          firstLine++;
        }
        if(canvas.pressedKeys != 0) firstLine = lines.length;
        lastScroll = time;
      }
    }
    canvas.repaint();
    canvas.serviceRepaints();   
  }

  public void render(Graphics g)
  {
    // draw the background
    g.setColor(82, 68, 60);
    g.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
    // draw the scroll-out parchment
    g.setClip(0, 0, canvas.screenWidth, 104 + panelOffset);
    g.setColor(156, 138, 115);
    g.fillRect(6, 24, 115, (canvas.screenHeight - 48));
    g.setColor(0x000000);
    g.drawLine(6, 24, 6, canvas.screenHeight - 24);
    g.drawLine(121, 24, 121, canvas.screenHeight - 24);
    g.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
    topImage.draw(g, 0, 0);
    bottomImage.draw(g, 0, 104 + panelOffset);
    // draw the text lines
    int lastLine = firstLine + 9;
    if(lastLine >= lines.length) lastLine = lines.length;
    g.setFont(font);
    g.setColor(0x000000);
    g.setClip(13, 19, 105, 90);
    for(int l = 19, i = firstLine; i < lastLine; i++) {
      g.drawString(lines[i], 13, l + lineOffset, Graphics.LEFT|Graphics.TOP);
      l += font.getHeight() + 3;
    }
  }

  public static String[] wrapText(String text, int width)
  {
    Vector wrapped = new Vector();
    int lineStart = 0;
    int charsPerLine = 0;
    int textLen = text.length();
    String line = null;
    do { // process the text to wrap, one line per pass
      int spaceId = lineStart;
      int nlId = text.indexOf('\n', spaceId);
      do { // extend the line word by word until it gets too wide
        int prevSpaceId = spaceId;
        String prevLine = line;
        spaceId = text.indexOf(' ', spaceId + 1);
        // A newline before the next space ends the line there.
        if((nlId > -1) && ((spaceId == -1) || (nlId < spaceId))) spaceId = nlId;
        if(spaceId == -1) spaceId = textLen;
        line = text.substring(lineStart, spaceId);
        // A line too wide falls back to the previous break.
        if(font.stringWidth(line) >= width) {
          spaceId = prevSpaceId;
          line = prevLine;
          break;
        }
      } while((spaceId != nlId) && (spaceId < textLen));
      wrapped.addElement(line);
      // Skips the space or newline that ended the line.
      lineStart = spaceId + 1;
    } while(lineStart < textLen);
    String[] lines = new String[wrapped.size()];
    wrapped.copyInto(lines);
    return lines;
  }

  public void release()
  {
    lines = null;
    topImage = null;
    bottomImage = null;
  }
}
