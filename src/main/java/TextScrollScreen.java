/*
 * Shows a story text from TextResources as a scroll that moves upward line by line, and then
 * closes the parchment panel. The text is pre-wrapped to 88 pixels by wrapText, which uses
 * findBreak to pick break points that respect spaces, newlines and CJK characters. Mode 0 leads to
 * the loading screen. Mode 1 saves the score and returns to the splash.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextScrollScreen extends BaseCanvas {
    private Sprite2 topBanner;
    private Sprite2 bottomBanner;
    private String[] lines;
    private byte mode;
    private int firstLine = 0;
    private int lineOffset = 0;
    private int panelHeight = 0;
    private long elapsedMs;
    private long lastScrollMs;
    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public TextScrollScreen(byte mode) throws Exception {
        this.mode = mode;
        ResourcePack.open("/res0.pak");
        topBanner = new Sprite2("scroll_top.png");
        // The bottom banner reuses the top image, built through the Sprite2 constructor with
        // argument 2.
        bottomBanner = new Sprite2(topBanner, 2);

        if (mode == 0) {
            lines = wrapText(TextResources.getText(8), 88, font);
        } else if (mode == 1) {
            lines = wrapText(TextResources.getText(9), 88, font);
        }

        // This equals the 61-pixel text clip height, so the first line starts just below the
        // visible window.
        lineOffset = 61;
        elapsedMs = 0;
        // Clears the key state, so a key already down cannot at once trigger the skip in update.
        canvas.keyState = 0;
        lastScrollMs = 0;
    }

    public void update() throws Exception {
        elapsedMs += 50;

        if (firstLine == lines.length) {
            // panelHeight drops by 4 on each update, so the panel closes after 15 updates, when it
            // reaches -60.
            if (70 + panelHeight <= 10) {
                if (mode == 0) {
                    releaseResources();
                    canvas.currentScreen = new LoadingScreen();
                } else if (mode == 1) {
                    releaseResources();
                    MainMenu.saveHighScore(LevelScreen.score);
                    canvas.currentScreen = new SplashScreen(false);
                }
                canvas.repaint();
                return;
            }
            panelHeight -= 4;
        } else if (elapsedMs - lastScrollMs >= 50) {
            // Moves up one pixel per step. After one line pitch, font height plus 3 (for example
            // 15 when the font is 12 high), the offset resets and the next line becomes the top
            // one.
            lineOffset--;
            if (lineOffset <= -(font.getHeight() + 3)) {
                lineOffset = 0;
                firstLine++;
            }
            // Any key jumps to the closing phase.
            if (canvas.keyState != 0) {
                firstLine = lines.length;
            }
            lastScrollMs = elapsedMs;
        }
        canvas.repaint();
        canvas.serviceRepaints();
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, canvas.width, canvas.height);
        g.setColor(82, 68, 60);
        g.fillRect(0, 0, canvas.width, canvas.height);

        // The panel's clip height follows panelHeight, so the parchment visibly shrinks toward the
        // top banner.
        g.setClip(0, 0, canvas.width, 70 + panelHeight);
        g.setColor(156, 138, 115);
        g.fillRect(4, 10, 91, canvas.height - 20);
        g.setColor(0);
        g.drawLine(4, 10, 4, canvas.height - 10);
        g.drawLine(95, 10, 95, canvas.height - 10);

        g.setClip(0, 0, canvas.width, canvas.height);
        topBanner.draw(g, 0, -5);
        bottomBanner.draw(g, 0, 70 + panelHeight);

        // At most nine lines are drawn, enough to fill the 61-pixel window with one line entering
        // or leaving.
        int lastLine = firstLine + 9;
        if (lastLine >= lines.length) {
            lastLine = lines.length;
        }

        g.setFont(font);
        g.setColor(0);
        g.setClip(6, 9, 88, 61);

        int y = 9;
        for (int i = firstLine; i < lastLine; i++) {
            g.drawString(lines[i], 6, y + lineOffset, Graphics.TOP|Graphics.LEFT);
            y += font.getHeight() + 3;
        }
    }

    /**
     * Wraps text greedily. The inner loop extends the line one break at a time until it would
     * exceed width, reaches a newline, or reaches the end. If even the first piece is too wide,
     * characters are cut off one at a time until it fits.
     */
    public static String[] wrapText(String text, int width, Font font) {
        Vector lines = new Vector();
        int start = 0;
        int end = text.length();
        String line = null;

        do {
            int pos = start;
            int newline = text.indexOf('\n', pos);

            do {
                int prevPos = pos;
                String prevLine = line;
                pos = findBreak(text, pos);
                if (newline > -1 && newline < pos) {
                    pos = newline;
                }

                line = text.substring(start, pos).trim();

                if (font.stringWidth(line) > width) {
                    if (prevPos == start) {
                        // Try to shorten
                        // Try progressively shorter strings until we found one that fits
                        for (int chars = line.length() - 1; chars > 0; chars--) {
                            String shorter = line.substring(0, chars);
                            if (font.stringWidth(shorter) <= width) {
                                // Found a line that fits
                                pos = prevPos + chars;
                                line = shorter;
                                break;
                            }
                        }
                        break;
                    }
                    // Restore previous settings
                    pos = prevPos;
                    line = prevLine;
                    break;
                }

                // The newline is consumed, so the next line starts after it and it splits lines
                // without joining them.
                if (pos == newline) {
                    pos++;
                    break;
                }
            } while (pos < end);

            lines.addElement(line);
            start = pos;

        } while (start < end);

        String[] lineArray = new String[lines.size()];
        lines.copyInto(lineArray);
        return lineArray;
    }

    /**
     * Returns the index to break after the word at start, including its trailing space. For "ab
     * cd" with start 0, the space is at 2, so the result is 3.
     */
    private static int findBreak(String text, int start) {
        if (isCjk(text.charAt(start))) {
            return start + 1;
        }

        int spaceIndex;
        while (true) {
            spaceIndex = text.indexOf(' ', start);
            // indexOf returns 0 only when start is 0 and the text begins with a space, so a
            // leading space is skipped.
            if (spaceIndex != 0) {
                break;
            }
            start++;
        }

        int wordEnd = spaceIndex;
        if (wordEnd == -1) {
            wordEnd = text.length();
        } else {
            wordEnd++;
        }
        // A CJK character inside a word ends it early, because each CJK character can be a break
        // of its own.
        for (int i = start + 1; i < wordEnd; i++) {
            if (isCjk(text.charAt(i))) {
                return i;
            }
        }
        return wordEnd;
    }

    /**
     * The ranges cover CJK radicals through Hangul, the compatibility ideographs, and the
     * halfwidth and fullwidth forms.
     */
    private static boolean isCjk(int c) {
        return c >= 0x2E80 && c < 0xAC00 ||
               c >= 0xF900 && c < 0xFB00 ||
               c >= 0xFF00 && c < 0xFFE0;
    }

    public void releaseResources() {
        lines = null;
        topBanner = null;
        bottomBanner = null;
    }
}
