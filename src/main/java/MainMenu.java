/*
 * Runs the title menu on the shared canvas. Each update reads the canvas keyState and moves a
 * pointer through seven text items shown four at a time. A selection starts a new game, opens the
 * save slots, shows the high score, or switches the display to an options or text form. While a
 * form is current, update does nothing, and the form's commands return to the canvas. Static
 * helpers keep the settings and the high score in two record stores, each using record id 1.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class MainMenu extends BaseCanvas implements CommandListener
{
	/**
	 * Back only returns to the canvas; apply also stores the options.
	 */
	public Command backCommand = new Command(TextResources.getText(33), Command.BACK, 1);
	public Command applyCommand = new Command(TextResources.getText(22), Command.BACK, 1);
	public String [] menuItems =
	{
		TextResources.getText(15),
		TextResources.getText(16), 
		TextResources.getText(17),
		TextResources.getText(18),
		TextResources.getText(19),
		TextResources.getText(20),
		TextResources.getText(21)
	};

	public Sprite2 scrollTop, scrollBottom, pointerImage;
	public ChoiceGroup optionsGroup;
	public Form optionsForm;
	public BaseCanvas parentScreen;
	public Displayable returnScreen;
	public static int highScore=0;
	
	/**
	 * While showingHighScore is set, the item list is replaced by the score text until any key is
	 * pressed.
	 */
	public boolean showingHighScore = false, needsRepaint = false, showingScores = false;
	/**
	 * scrollOffset is the pointer row, 0 to 3. The first visible item is selectedItem -
	 * scrollOffset, which stays within 0 to 3, so four rows always fit in the seven items.
	 */
	public int selectedItem = 0, scrollOffset = 0;
	
	public MainMenu(BaseCanvas previousScreen, Displayable returnDisplay) throws Exception
	{
		parentScreen = previousScreen;
		returnScreen = returnDisplay;
		
		ResourcePack.open("/res0.pak");
		pointerImage = new Sprite2("pointer.png");
		scrollTop = new Sprite2("scroll_top.png");
		scrollBottom = new Sprite2(scrollTop, 2);
		ResourcePack.closeStream();
		
		String[] options = {TextResources.getText(28), TextResources.getText(29), TextResources.getText(30)};
		// Indices 0, 1 and 2 are music, sound effects and vibration, matching bits 0x01, 0x02 and
		// 0x04 of the settings byte.
		optionsGroup = new ChoiceGroup("", ChoiceGroup.MULTIPLE, options, null);
		optionsGroup.setSelectedIndex(0, MainCanvas.musicOn);
		optionsGroup.setSelectedIndex(1, MainCanvas.sfxOn);
		optionsGroup.setSelectedIndex(2, MainCanvas.vibrateOn);
		optionsForm = new Form(TextResources.getText(18));
		optionsForm.append(optionsGroup);
		optionsForm.addCommand(applyCommand);
		optionsForm.setCommandListener(this);

		// Clears any key still held from the previous screen so it is not read as a menu choice.
		mainCanvas.keyState=0;
		needsRepaint = true;
	}

	public void saveOptions()
	{
		// Writes only when a box differs from its flag. The write overwrites record 1, so
		// loadSettings must already have created that record.
		if(optionsGroup.isSelected(0)!=MainCanvas.musicOn || optionsGroup.isSelected(1)!=MainCanvas.sfxOn || optionsGroup.isSelected(2)!=MainCanvas.vibrateOn)
		{
			MainCanvas.musicOn = optionsGroup.isSelected(0);
			MainCanvas.sfxOn = optionsGroup.isSelected(1);
			MainCanvas.vibrateOn = optionsGroup.isSelected(2);

			try
			{
				RecordStore records = RecordStore.openRecordStore("settings", true);
				byte[] data = new byte[1];
				if(MainCanvas.musicOn) data[0] |= 0x01;
				if(MainCanvas.sfxOn) data[0] |= 0x02;
				if(MainCanvas.vibrateOn) data[0] |= 0x04;
				records.setRecord(1, data, 0, 1);
				records.closeRecordStore();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public static void saveHighScore(int score)
	{
		// Stores only a new best. The score is written as a two-byte big-endian short, either
		// added as the first record or overwriting record 1.
		if(score>highScore)
		{
			highScore = score;
			try
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream data = new DataOutputStream(baos);
				data.writeShort(score);
				byte[] out = baos.toByteArray();
				RecordStore records = RecordStore.openRecordStore("highscore", true);
				if(records.getNumRecords()==0) records.addRecord(out, 0, out.length);
				else records.setRecord(1, out, 0, out.length);
				records.closeRecordStore();
			}
			catch (Exception e){e.printStackTrace();}
		}
	}
	
	public static void loadSettings()
	{
		// Any record store failure leaves the flags and highScore as they were.
		try
		{
			byte[] data;
			RecordStore records = RecordStore.openRecordStore("settings", true);
			// A new store gets one record with value 7, which has all three bits set, so every
			// option starts on.
			if(records.getNumRecords()==0)
			{
				data = new byte[1];
				data[0]=7;
				records.addRecord(data, 0, 1);
			}
			else
			{
				data = records.getRecord(1);
			}
			records.closeRecordStore();
			MainCanvas.musicOn = (data[0]&1)!=0;
			MainCanvas.sfxOn = (data[0]&2)!=0;
			MainCanvas.vibrateOn = (data[0]&4)!=0;

			records = RecordStore.openRecordStore("highscore", true);
			if(records.getNumRecords()==1)
			{
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(records.getRecord(1)));
				highScore = dis.readShort();
			}
			records.closeRecordStore();
		}
		catch (Exception e) { }
	}
	
	public void commandAction(Command c, Displayable s)
	{
		try
		{
			if(c==backCommand)
			{
				mainCanvas.display.setCurrent(mainCanvas);
			}
			else if(c==applyCommand)
			{
				saveOptions();
				// Music stops when it is switched off. It is restarted only from the title menu
				// itself, where parentScreen is null.
				if(!MainCanvas.musicOn) MainCanvas.stopMusic();
				else if(parentScreen==null) MainCanvas.playMusic(0, 0);
				mainCanvas.display.setCurrent(mainCanvas);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	
	public void update() throws Exception
	{
		// A form is showing, so the key state is left for when the canvas returns.
		if(mainCanvas.display.getCurrent()!=mainCanvas) return;
		
		if(showingHighScore)
		{
			// Any key closes the score view. The state is cleared so the same press is not also
			// read as a menu action.
			if(mainCanvas.keyState!=0)
			{
				showingHighScore = false;
				mainCanvas.keyState = 0;
				mainCanvas.repaint();
				mainCanvas.serviceRepaints();
			}
			return;
		}
		// A selection is either the key state 256 alone or any state that has the fire bit set.
		if(mainCanvas.keyState==256 || (mainCanvas.keyState & 0x10)!=0)
		{
			switch(selectedItem)
			{
			case 0:
				// New game releases this menu's images and those of its parents, resets the run's
				// counters and hands over to a TextScrollScreen.
				releaseImages();
				LevelScreen.levelNumber = 0;
				LevelScreen.score = 0;
				LevelScreen.livesLeft = 2;
				LevelScreen.coinCount = 0;
				LevelScreen.powerLevel = 1;
				LevelScreen.weaponIndex = 0;
				mainCanvas.currentScreen = new TextScrollScreen((byte)0);
				return;
			case 1:
				mainCanvas.currentScreen = new SaveSlotScreen(this, mainCanvas, null, (byte)1);
				break;
			case 2:
				showingHighScore = true;
				mainCanvas.keyState = 0;
				mainCanvas.repaint();
				mainCanvas.serviceRepaints();
				break;
			case 3:
				mainCanvas.display.setCurrent(optionsForm);
				break;
			case 4:
			{
				Form f = new Form(TextResources.getText(19));
				f.append(TextResources.getText(25));
				f.addCommand(backCommand);
				f.setCommandListener(this);
				mainCanvas.display.setCurrent(f);}
				break;
			case 5:
			{
				Form f = new Form(TextResources.getText(20));
				f.append(TextResources.getText(26));
				f.addCommand(backCommand);
				f.setCommandListener(this);
				mainCanvas.display.setCurrent(f);}
				break;
			case 6:
				// Exit ends the MIDlet. The early return keeps the rest of update from running.
				GameMidlet.instance.destroyApp(true);
				GameMidlet.instance.notifyDestroyed();
				GameMidlet.instance=null;
				return;
			}
		}
		else if(mainCanvas.keyState==512)
		{
			// Back works only when this menu was opened over another screen, which is then
			// restored and notified.
			if(parentScreen!=null)
			{
				mainCanvas.currentScreen = parentScreen;
				mainCanvas.keyState = 0;
				mainCanvas.showNotify();
			}
		}
		else if((mainCanvas.keyState & 1)!=0)
		{
			// Up from item 0 wraps to item 6 with the pointer on row 3, showing items 3 to 6.
			// Otherwise the pointer rises until it reaches row 0, after which the list scrolls.
			selectedItem--;
			if(selectedItem<0)
			{
				selectedItem = menuItems.length-1;
				scrollOffset = 3;
			}
			else if(scrollOffset>0) scrollOffset--;
			mainCanvas.keyState = 0;
			needsRepaint = true;
		}
		else if((mainCanvas.keyState & 2)!=0)
		{
			// Down from item 6 wraps to item 0 on row 0. Otherwise the pointer descends until it
			// reaches row 3, after which the list scrolls.
			selectedItem++;
			if(selectedItem>=menuItems.length)
			{
				selectedItem = 0;
				scrollOffset = 0;
			}
			else if(scrollOffset<3) scrollOffset++;
			mainCanvas.keyState = 0;
			needsRepaint = true;
		}
		
		if(needsRepaint)
		{
			mainCanvas.repaint();
			mainCanvas.serviceRepaints();
			needsRepaint = false;
			showingScores = false;
		}
	}

	public void paint(Graphics g)
	{
		Font menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		
		if(showingScores)
		{
			g.setColor(156, 138, 115);
			g.fillRect(12, 10, pointerImage.width, mainCanvas.height-20);
			pointerImage.draw(g, 12, 10+(menuFont.getHeight()+3)*selectedItem+1);
		}
		else
		{
			g.setColor(82, 68, 60);
			g.setClip(0, 0, mainCanvas.width, mainCanvas.height);
			g.fillRect(0, 0, mainCanvas.width, mainCanvas.height);
			// The panel and its edge lines are clipped to the top 70 pixels, and scrollBottom is
			// drawn from y 70.
			g.setClip(0, 0, mainCanvas.width, 70);
			g.setColor(156, 138, 115);
			g.fillRect(4, 10, 91, mainCanvas.height-20);
			g.setColor(0x00000000);
			g.drawLine(4, 10,  4, mainCanvas.height-10);
			g.drawLine(95, 10,  95, mainCanvas.height-10);

			g.setClip(0, 0, mainCanvas.width, mainCanvas.height);

			scrollTop.draw(g, 0, -5);
			scrollBottom.draw(g, 0, 70);
			
			if(!showingHighScore)
			{
				g.setFont(menuFont);
				int yOffset=12;
				// Rows start at y 12 and step by the font height plus 3, the same step used to
				// place the pointer.
				for(int i=selectedItem-scrollOffset, end=selectedItem-scrollOffset+4; i<end; i++)
				{
					g.drawString(menuItems[i], 19, yOffset, Graphics.TOP | Graphics.LEFT);
					yOffset += menuFont.getHeight()+3;
				}
				g.setColor(0x00FFFFFF);
				g.drawString(TextResources.getText(24), 0, mainCanvas.height-2, Graphics.BOTTOM | Graphics.LEFT);
				if(parentScreen!=null) g.drawString(TextResources.getText(33), mainCanvas.width, mainCanvas.height-2, Graphics.BOTTOM | Graphics.RIGHT);
				pointerImage.draw(g, 10, 10 + scrollOffset*(menuFont.getHeight()+3)+3);
			}
			else
			{
				g.setColor(0);
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
				g.drawString(TextResources.getText(17), mainCanvas.width/2, mainCanvas.height/2, Graphics.BOTTOM | Graphics.HCENTER);
				
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				g.drawString(TextResources.getText(27)+" "+highScore, mainCanvas.width/2, mainCanvas.height/2+10, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}
	
	public void releaseImages()
	{
		scrollTop = null;
		scrollBottom = null;
		pointerImage = null;
		// The release passes down the chain of parent screens.
		if(parentScreen!=null) parentScreen.releaseImages();
	}
}
