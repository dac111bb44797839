import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MessageBubble extends GameObject
{
	private String text;
	private String[] lines;
	private short firstLine = 0;
	private boolean opened = false;
	private boolean showing = false;
	private boolean autoClose = false;
	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
public MessageBubble (byte type, int x, int y, int textID, boolean autoClose)
	{
		super (type, 6, 5, x, y);
		
		// Auto-close bubbles open at once and never draw their sprite frame. Others show frame
		// type-20 and wait for the player to touch them.
		if (autoClose)
		{
			this.autoClose = autoClose;
			showing = true;
			opened = true;
		}
		
		//	Set visual frame
		else {
			setFrame(type - 20);
		}
		
		//	Grab text to display
		text = TextResources.getText(textID);

		collidable = false;
		hitByEnemyShots = false;

		// Lines are wrapped to 90 pixels to fit inside the 100-wide box, two lines per page.
		lines = TextScrollScreen.wrapText(text, 90, font);
	}

	public void updateState(int elapsed)
	{
		//	Currently showing, take care of scrolling
		if (showing)
		{
			//	Enable overlay
			if ( game.overlay != this ) game.overlay = this;
			
			//	When player presses a button, advance the message
			if ( BaseCanvas.canvas.keyState != 0 )
			{
				//	Scroll to the next "page" in the message
				short nextLine = (short)(firstLine + 2);
				
				//	If message is done, dismiss it
				if ( nextLine >= lines.length ) {
					game.overlay = null;
					showing = false;
					
					if ( autoClose ) this.deactivate();
				}
				
				else firstLine = nextLine;

				// The key state is cleared so one press advances only one page.
				BaseCanvas.canvas.keyState = 0;
			}
		}
		
		//	When player hits object, show the message overlay
		else if ( opened == false && game.player.state == 0 &&
					collidesWith(game.player) )
		{
			game.overlay = this;
			opened = true;
			showing = true;
			BaseCanvas.canvas.keyState = 0;
		}
	}

	public void paint(Graphics g, int x, int y)
	{
		if (!autoClose)
		{
			super.paint(g, x, y);
		}

		//	Draw message text if showing
		if (showing)
		{
			//	Draw message bubble
			g.setColor(0xFFFFFFFF);
			g.fillRect(0, 0, 100, 25);

			g.setColor(0xFF000000);
			g.drawRect(0, 0, 100, 25);

			//	Print text wrapped
			g.setFont(font);

			int endLine = firstLine+2;
			if (endLine >= lines.length) endLine = lines.length;

			// The y argument is overwritten, so the box always draws at the screen's top-left
			// corner regardless of the object's position.
			y = 2;
			for (int i=firstLine; i < endLine; i++)
			{
				g.drawString(lines[i], 3, y, Graphics.LEFT|Graphics.TOP);
				y += (font.getHeight()+3);
			}
		}
	}
}
