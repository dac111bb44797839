/*
 * Lets the player load or save one of five game slots through a native List. Each slot's raw bytes
 * and label are kept in static arrays that loadSlots fills at startup. The static level, coin,
 * lives, power, weapon and score fields are a scratch copy: readSlot fills them from a record, and
 * saveToSlot fills them from LevelScreen before serializing. Slot i is stored as record i+1. Once
 * a slot is loaded, or return is chosen over a level, finished is set and the next update switches
 * to a LoadingScreen.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

/**
 * Mode 1 loads from a slot and mode 0 saves into one. When levelScreen is set, leaving this screen
 * also goes on to a LoadingScreen.
 */
public class SaveSlotScreen extends BaseCanvas implements CommandListener
{

	public byte mode;
	public Form confirmForm;
	public BaseCanvas previousScreen;
	public Displayable returnDisplay;
	public LevelScreen levelScreen;
	
	public Command saveCommand = new Command(TextResources.getText(31), Command.SCREEN, 1);
	public Command backCommand = new Command(TextResources.getText(32), Command.BACK, 1);
	public Command returnCommand = new Command(TextResources.getText(33), Command.BACK, 1);
	
	public List slotList;
	private boolean finished = false;
	
	public short selectedSlot = 0;
	public static String[] slotLabels;
	/**
	 * Record layout: a flag byte (1 = used), then level, coinCount, livesLeft, powerLevel and
	 * weaponIndex, then score as a big-endian short, 8 bytes in total.
	 */
	public static byte[][] slotData = new byte[5][];
	
	public static short score;
	public static byte level, coinCount, livesLeft, weaponIndex, powerLevel;
	
	public SaveSlotScreen(BaseCanvas previousScreen, Displayable returnDisplay, LevelScreen levelScreen, byte mode) throws Exception
	{
		this.mode = mode;
		this.previousScreen = previousScreen;
		this.returnDisplay = returnDisplay;
		this.levelScreen = levelScreen;
		confirmForm = new Form(TextResources.getText(35));
		confirmForm.append(new StringItem("", TextResources.getText(36)));
		confirmForm.addCommand(saveCommand);
		confirmForm.addCommand(backCommand);
		confirmForm.setCommandListener(this);
		
		// slotLabels must already be filled by loadSlots, because the list is built from it and
		// shown immediately.
		slotList = new List("Save slots", List.IMPLICIT, slotLabels, null);
		slotList.addCommand(returnCommand);
		slotList.setCommandListener(this);
		mainCanvas.display.setCurrent(slotList);
	}
	
	public static void loadSlots()
	{
		slotLabels = new String[5];
		for(int i=0; i<slotLabels.length; i++)
		{
			slotLabels[i]=(i+1)+". "+TextResources.getText(34);
		}
		
		try
		{
			RecordStore records = RecordStore.openRecordStore("gamesave", true);
			// Any record count other than five rebuilds the store with five one-byte empty
			// records. All slotData entries then share that one array, and later saves replace
			// entries rather than edit them.
			if(records.getNumRecords()!=5)
			{
				records.closeRecordStore();
				RecordStore.deleteRecordStore("gamesave");
				records = RecordStore.openRecordStore("gamesave", true);
				byte data[] = new byte[1];
				data[0] = 0;
				for(int i=0; i<slotData.length; i++)
				{
					slotData[i] = data;
					records.addRecord(data, 0, data.length);
				}
			}
			else
			{
				slotData = new byte[5][];
				for(int i=0; i<slotData.length; i++)
				{
					slotData[i] = records.getRecord(i+1);
					if(slotData[i][0]==1)
					{
						// readSlot overwrites the static scratch fields, and the label takes its
						// level from them. For example, slot index 2 holding level 2 is labelled
						// "3. Level 3".
						readSlot(slotData[i]);
						slotLabels[i] = (i+1)+". Level "+(level+1);
					}
				}
			}
			records.closeRecordStore();
		}
		catch (Exception e) { e.printStackTrace(); }
	}
	
	public static boolean readSlot(byte[] data)
	{
		try
		{
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
			// Returns false when the flag byte is not 1 or when a read fails partway.
			if(dis.read()==1)
			{
				level = (byte)dis.read();
				coinCount = (byte)dis.read();
				livesLeft = (byte)dis.read();
				powerLevel = (byte)dis.read();
				weaponIndex = (byte)dis.read();
				score = dis.readShort();
				dis.close();
				return true;
			}
		}
		catch (Exception e) {}
		return false;
	}
	
	public byte[] serializeState() throws Exception
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(baos);
		// The bytes are written in the order readSlot reads them, so both methods must change
		// together.
		data.writeByte(1);
		data.writeByte(level);
		data.writeByte(coinCount);
		data.writeByte(livesLeft);
		data.writeByte(powerLevel);
		data.writeByte(weaponIndex);
		data.writeShort(score);
		return baos.toByteArray();
	}
	
	public void saveToSlot(int slotNum)
	{
		Alert a;
		try
		{
			level = LevelScreen.levelNumber;
			weaponIndex = LevelScreen.weaponIndex;
			score = LevelScreen.score;
			coinCount = LevelScreen.coinCount;
			livesLeft = LevelScreen.livesLeft;
			powerLevel = LevelScreen.powerLevel;
			byte[] data = serializeState();
			slotData[slotNum] = data;
			RecordStore records = RecordStore.openRecordStore("gamesave", true);
			// The store is closed even if the write fails. The failure still reaches the catch and
			// shows the error alert.
			try
			{
				records.setRecord(slotNum+1, data, 0, data.length);
			}
			finally
			{
				records.closeRecordStore();
			}
			slotLabels[slotNum]=(slotNum+1)+". Level "+(LevelScreen.levelNumber+1);
			slotList.set(slotNum, slotLabels[slotNum], null);
			a = new Alert(TextResources.getText(37), TextResources.getText(38), null, AlertType.CONFIRMATION);
			a.setTimeout(1000);
		}
		catch (Exception e)
		{
			a=new Alert(TextResources.getText(37), TextResources.getText(39), null, AlertType.ERROR);
			a.setTimeout(1000);
			e.printStackTrace();
		}
		// Either alert shows for 1000 ms, then the display returns to the slot list.
		mainCanvas.display.setCurrent(a, slotList);
	}
	
	public void commandAction(Command c, Displayable s)
	{
		if(c==returnCommand)
		{
			// When opened from the menu, return restores the previous screen and display. When
			// opened over a level, it sets finished so that update moves on to a LoadingScreen.
			if(levelScreen==null)
			{
				mainCanvas.currentScreen = previousScreen;
				mainCanvas.display.setCurrent(returnDisplay);
			}
			else
			{
				finished = true;
			}
		}
		else if(c==saveCommand)
		{
			saveToSlot(selectedSlot);
		}
		else if(c==backCommand)
		{
			mainCanvas.display.setCurrent(slotList);
		}
		else if(c==List.SELECT_COMMAND)
		{
			selectedSlot = (short)slotList.getSelectedIndex();
			if(mode==1)
			{
				// In load mode an empty slot is ignored. A used slot copies its values into
				// LevelScreen before finishing.
				if(readSlot(slotData[selectedSlot]))
				{
					LevelScreen.levelNumber = level;
					LevelScreen.weaponIndex = weaponIndex;
					LevelScreen.score = score;
					LevelScreen.coinCount = coinCount;
					LevelScreen.livesLeft = livesLeft;
					LevelScreen.powerLevel = powerLevel;
					finished = true;
				}
			}
			else if(mode==0)
			{
				// An occupied slot goes through confirmForm, whose saveCommand then saves to
				// selectedSlot.
				if(slotData[selectedSlot][0]==1)
				{
					mainCanvas.display.setCurrent(confirmForm);
				}
				else saveToSlot(selectedSlot);
			}
		}
	}
	
	public void update() throws Exception
	{
		if(finished)
		{
			// releaseImages needs previousScreen to be non-null and then clears it. This runs only
			// once, because the current screen is replaced right after.
			releaseImages();
			mainCanvas.currentScreen = new LoadingScreen();
			mainCanvas.display.setCurrent(mainCanvas);
		}
	}
	
	public void paint(Graphics g){}
	
	public void releaseImages()
	{

		previousScreen.releaseImages();
		previousScreen = null;
		levelScreen = null;
		confirmForm = null;
		returnDisplay = null;
	}
}
