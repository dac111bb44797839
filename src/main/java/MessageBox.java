/*
 * Shows a text message as a sprite, wrapped into lines and drawn in a box five lines per page. An
 * auto box opens as soon as it is built. Any other box opens the first time the hero touches it
 * while the hero's state is 0. While the box is open, tick keeps it as level.activeDialog and each
 * key press turns the page. After the last page the box clears the dialog, and an auto box also
 * calls remove().
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MessageBox extends Sprite
{
    private String text;
    private String lines[];
    private short firstLine = 0;
    private boolean triggered;
    private boolean waitingInput;
    private boolean autoShow;
    private Font lineFont;

    public MessageBox(byte frameType, int x, int y, int textId, boolean auto)
    {
        super(frameType, 6, 5, x, y);
        triggered = false;
        waitingInput = false;
        autoShow = false;
        lineFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // An auto box starts open and hides its sprite frame, while any other box shows frame
        // frameType - 20.
        if(auto) {
            autoShow = auto;
            waitingInput = true;
            triggered = true;
        }
        else
            setFrame(frameType - 20);
        text = TextStrings.getText(textId);
        active = false;
        solid = false;
        // A wrap width of 103 fits the text inside the 113-wide box, drawn at x 5 with text
        // starting at x 10.
        lines = MenuScreen.wrapText(text, 103);
    }

    public void tick(int msecs)
    {
        if(waitingInput)
        {
            if(level.activeDialog != this) {
                level.activeDialog = this;
            }
            if(GameState.canvas.pressedKeys != 0)
            {
                //show the next page of five lines
                short nextLine = (short)(firstLine + 5);
                if(nextLine >= lines.length) {
                    level.activeDialog = null;
                    waitingInput = false;
                    if(autoShow) {
                        remove();
                    }
                } else {
                    firstLine = nextLine;
                }
                // Clearing the keys means one press turns only one page.
                GameState.canvas.pressedKeys = 0;
            }
        } else
        if(!triggered && level.hero.state == 0 && collidesWith(level.hero))
        {
            level.activeDialog = this;
            triggered = true;
            waitingInput = true;
            GameState.canvas.pressedKeys = 0;
        }
    }

    public void paint(Graphics g, int x, int y)
    {
        if(!autoShow)
            super.paint(g, x, y);
        if(waitingInput)
        {
            g.setColor(0xffffff);
            g.fillRect(5, 5, 113, 66);
            g.setColor(0);
            g.drawRect(5, 5, 113, 66);
            g.setFont(lineFont);
            int lastLine = firstLine + 5;
            // The last page may hold fewer than five lines.
            if(lastLine >= lines.length) {
                lastLine = lines.length;
            }
            int lineY = 10;
            for(int i = firstLine; i < lastLine; i++)
            {
                g.drawString(lines[i], 10, lineY, Graphics.TOP|Graphics.LEFT);
                lineY += 3 + lineFont.getHeight();
            }

        }
    }
}
