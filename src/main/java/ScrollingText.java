/*
 * Shows a paged message box as a sprite. Until activated it bobs an arrow and waits for the player
 * to touch it while the player's actionTimer is zero. It then becomes world.activeMessage, and
 * each key press shows the next page of wrapped lines. After the last page it releases
 * activeMessage, and autoClose instances, which start already scrolling and skip the sprite frame,
 * kill themselves.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ScrollingText extends Sprite2 {

   private String text;
   private String[] lines;
   private short firstLine = 0;

   private boolean activated = false;
   private boolean scrolling = false;
   private boolean autoClose = false;

   private Font font;
   public int linesPerPage;

   public int lineGap = 3;
   public int topMargin;

   public int arrowOffset;
   public int arrowTimer;

   public ScrollingText(byte type, int x, int y, int textId, boolean autoClose) {

      super(type, 0, 5, x, y);
      font = GameView.titleFont;

      if (autoClose) {
         this.autoClose = autoClose;
         this.scrolling = true;
         this.activated = true;
      }
      else {
         setFrame(type - 20);
      }

      this.text = TextResources.getText(textId);
      canHit = false;
      friendly = false;

      final int HEIGHT = 52;

      // With a baseline of 12 and a gap of 3: linesPerPage = 49/15 = 3, lineGap becomes (52-36)/4
      // = 4, and topMargin = (52-36-8)/2 = 4.
      linesPerPage = (HEIGHT - this.lineGap) / (font.getBaselinePosition() + this.lineGap);
      lineGap = (HEIGHT - linesPerPage * font.getBaselinePosition()) / (linesPerPage + 1);
      topMargin = (HEIGHT - linesPerPage * font.getBaselinePosition() - (linesPerPage - 1) * lineGap) / 2;

      final int MARGINS = 14;
      // The wrap width drops the fixed margins and twice topMargin, because text is drawn starting
      // at x = 12 + topMargin.
      lines = Game.wrapText(this.text, GameView.contentWidth - MARGINS - topMargin * 2, font);
   }

   public void advance(int ticks) {

      if (scrolling) {
         if (world.activeMessage != this) {
            world.activeMessage = this;
         }
         // any key press turns the page
         if (world.canvas.lastKey != 0) {
            short nextFirstLine = (short)(firstLine + linesPerPage);
            // For 7 lines at 3 per page, firstLine goes 0, 3, 6; the next press gives 9 >= 7 and
            // closes the box.
            if (nextFirstLine >= lines.length) {
               world.activeMessage = null;
               scrolling = false;
               if (autoClose) {
                  this.kill();
               }
            }
            else {
               firstLine = nextFirstLine;
            }
            // Consuming the key makes one press turn exactly one page.
            world.canvas.lastKey = 0;
         }
      }
      else if (!activated) {
         if (world.player.actionTimer == 0 && collidesWith(world.player)) {
            world.activeMessage = this;
            activated = true;
            scrolling = true;
            // Clears any earlier key so the first page isn't skipped at once.
            world.canvas.lastKey = 0;
         }

         // Toggles the arrow between offsets 0 and 1 every 5 calls.
         if (--arrowTimer <= 0) {

            if (arrowOffset == 0) {
               arrowOffset = 1;
            }
            else {
               arrowOffset = 0;
            }
            arrowTimer = 5;
         }
      }
   }

   public void paint(Graphics g, int xTrans, int yTrans) {

      if (!autoClose) {
         super.paint(g, xTrans, yTrans);
      }

      if (!activated) {
         world.arrowImage.draw(g, posX + xTrans,
               posY + yTrans - world.arrowImage.height + arrowOffset);
      }

      if (scrolling) {

         MenuScreen.drawFrame(g, 5, 40, GameView.contentWidth, 66, 1);

         // Resets the clip to the whole screen before drawing the box contents.
         g.setClip(0, 0, ((BaseScreen) world).width, ((BaseScreen) world).height);
         g.setFont(font);
         g.setColor(0xFF000000);

         // Clamps the last page to the lines that remain.
         int lastLine = firstLine + linesPerPage;
         if (lastLine >= lines.length) {
            lastLine = lines.length;
         }

         // Text starts inside the frame drawn at y 40, and each line steps by baseline plus
         // lineGap.
         int y = 40 + topMargin + 7;
         for (int i = firstLine; i < lastLine; i++) {
            g.drawString(lines[i], 12 + topMargin, y, Graphics.TOP | Graphics.LEFT);
            y += font.getBaselinePosition() + lineGap;
         }

         MenuScreen.confirmImage.drawAnchored(g, 1, ((BaseScreen) world).height - 2, Graphics.BOTTOM | Graphics.LEFT);
      }
   }
}
