/*
 * Five save slots stored as records 1 to 5 of the "gamesave" record store and picked from a slot
 * list. Mode 1 loads a slot into LevelScreen's static fields; mode 0 saves them and asks before
 * overwriting a filled slot. The static fields from score to health are a shared buffer: parseSlot
 * fills them from a record and serialize writes them out. Command callbacks only set finished;
 * update, called by the game loop, then releases the screen and moves to LoadingScreen.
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

public class SaveScreen extends GameState implements CommandListener {

	public Command saveCommand=new Command(TextStrings.getText(31), Command.SCREEN, 1);
    public Command backCommand=new Command(TextStrings.getText(32), Command.BACK, 1);
    public Command cancelCommand=new Command(TextStrings.getText(33), Command.BACK, 1);
    /**
     * 0 saves and 1 loads; other values make a selection do nothing.
     */
    public byte mode;
    public List slotList;
    /**
     * Zero-based list index; its record id is one higher.
     */
    public short selectedSlot=0;
    public static String[] slotLabels;
    /**
     * Cached record bytes per slot; a first byte of 1 marks a filled slot.
     */
    public static byte[][] slotData=new byte[5][];
    public Form confirmForm;
    public GameState parent;
    public Displayable returnScreen;
    /**
     * Non-null when the screen was opened from a level: cancel then moves on to LoadingScreen
     * instead of returning to parent.
     */
    public LevelScreen progress;
    public static short score;
    public static byte level;
    public static byte stage;
    public static byte lives;
    public static byte extraLives;
    public static byte health;
    /**
     * Set by commandAction and acted on by the next update.
     */
    private boolean finished=false;

    public SaveScreen(GameState gs, Displayable dis, LevelScreen scr, byte nMode) throws Exception {
    	mode=nMode;
    	parent=gs;
    	returnScreen=dis;
    	progress=scr;
    	confirmForm=new Form(TextStrings.getText(35));
        confirmForm.append(new StringItem("",TextStrings.getText(36)));
        confirmForm.addCommand(saveCommand);
        confirmForm.addCommand(backCommand);
        confirmForm.setCommandListener(this);
        // Needs slotLabels from loadSlots, which the canvas constructor runs.
        slotList=new List("Save slots",List.IMPLICIT,slotLabels,null);
        slotList.addCommand(cancelCommand);
        slotList.setCommandListener(this);
        // The list replaces the canvas at once, which is why render draws nothing.
        GameState.canvas.display.setCurrent(slotList);
    }

    public static void loadSlots() {
    	slotLabels=new String[5];
    	for(int n=0;n<5;n++) {
    		slotLabels[n]=(n+1)+". "+TextStrings.getText(34);
    	}
        try {
        	RecordStore slots=RecordStore.openRecordStore("gamesave",true);
            // Any record count other than five rebuilds the store with five one-byte {0} records,
            // all marking empty slots.
            if(slots.getNumRecords()!=5) {
                slots.closeRecordStore();
                RecordStore.deleteRecordStore("gamesave");
                slots=RecordStore.openRecordStore("gamesave",true);
                byte[] buffer={0};
                for(int i=0;i<5;i++) {
                    slotData[i]=buffer;
                    slots.addRecord(buffer,0,1);
                }
            } else {
             	slotData=new byte[5][];
                for(int i=0;i<5;i++) {
                    slotData[i]=slots.getRecord(i+1);
                    if(slotData[i][0]==1) {
                        parseSlot(slotData[i]);
                        // Levels are stored zero-based, so a stored level of 2 is labelled "3.
                        // Level 3".
                        slotLabels[i]=(i+1)+". Level "+(level+1);
                	}
                }
            }
            slots.closeRecordStore();
        } catch(Exception e)
        { e.printStackTrace(); }
    }

    /**
     * Slot layout: flag byte 1, then level, stage, lives, health and extraLives bytes, then a
     * big-endian short score, 8 bytes in all. Fills the static fields as a side effect and returns
     * false for an empty or short slot.
     */
    public static boolean parseSlot(byte arr[]) {
        try {
            DataInputStream strm=new DataInputStream(new ByteArrayInputStream(arr));
            if(strm.read()==1) {
                level=(byte)strm.read();
                stage=(byte)strm.read();
                lives=(byte)strm.read();
                health=(byte)strm.read();
                extraLives=(byte)strm.read();
                // A record shorter than 8 bytes throws here, after the earlier fields were already
                // overwritten.
                score=strm.readShort();
                strm.close();
                return true;
            }
        } catch(Exception e) {
        }
        return false;
    }

    public byte[] serialize() throws Exception {
        ByteArrayOutputStream buffer=new ByteArrayOutputStream();
        DataOutputStream str=new DataOutputStream(buffer);
        // Same order that parseSlot reads; writeByte keeps only the low 8 bits of each value.
        str.writeByte(1);
        str.writeByte(level);
        str.writeByte(stage);
        str.writeByte(lives);
        str.writeByte(health);
        str.writeByte(extraLives);
        str.writeShort(score);
        return buffer.toByteArray();
    }

    public void saveToSlot(int nSlot) {
        Alert alert=null;
        try {
            // Loading below reverses exactly this mapping, so both sides must change together.
            level=LevelScreen.levelIndex;
            extraLives=LevelScreen.extraLives;
            score=LevelScreen.score;
            stage=LevelScreen.stage;
            lives=LevelScreen.lives;
            health=LevelScreen.health;
            byte[] data=serialize();
            slotData[nSlot]=data;
            RecordStore slots=RecordStore.openRecordStore("gamesave",true);
            // Overwrites record nSlot+1, which exists because loadSlots keeps exactly five
            // records.
            slots.setRecord(nSlot+1,data,0,data.length);
            slots.closeRecordStore();
            slotLabels[nSlot]=(nSlot+1)+". Level "+(LevelScreen.levelIndex+1);
            // Updates the visible list entry to match the new label.
            slotList.set(nSlot,slotLabels[nSlot],null);
            alert=new Alert(TextStrings.getText(37), TextStrings.getText(38), null, AlertType.CONFIRMATION);
            alert.setTimeout(1000);
        } catch(Exception e) {
            alert=new Alert(TextStrings.getText(37),TextStrings.getText(39),null,AlertType.ERROR);
            alert.setTimeout(1000);
            e.printStackTrace();
        }
        // The alert shows for 1000 ms, and then the slot list returns in both outcomes.
        GameState.canvas.display.setCurrent(alert,slotList);
    }

    public void commandAction(Command cmd, Displayable dp) {
        if(cmd==cancelCommand) {
            // Without a level in progress, restores the parent state and the screen it came from.
            if(progress==null) {
                GameState.canvas.state=parent;
                GameState.canvas.display.setCurrent(returnScreen);
            } else
                finished=true;
        } else if(cmd==saveCommand) {
            this.saveToSlot(selectedSlot);
        } else if(cmd==backCommand) {
            GameState.canvas.display.setCurrent(slotList);
        } else if(cmd==List.SELECT_COMMAND) {
            // A selection in the IMPLICIT list arrives as SELECT_COMMAND.
            selectedSlot=(short)slotList.getSelectedIndex();
            if(mode==1) {
                // Empty slots are ignored in load mode, and the list stays up.
                if(parseSlot(slotData[selectedSlot])) {
                    LevelScreen.levelIndex=level;
                    LevelScreen.extraLives=extraLives;
                    LevelScreen.score=score;
                    LevelScreen.stage=stage;
                    LevelScreen.lives=lives;
                    LevelScreen.health=health;
                    finished=true;
                }
            } else if(mode==0) {
                // A filled slot asks first; confirmForm's saveCommand then writes selectedSlot,
                // and its backCommand returns to the list.
                if(slotData[selectedSlot][0]==1) {
                    GameState.canvas.display.setCurrent(confirmForm);
                } else {
                    this.saveToSlot(selectedSlot);
                }
            }
        }
    }

    public void update() throws Exception {
        if(finished) {
            // Releases before switching, then gives the canvas back to the display, whose
            // showNotify resets the keys.
            release();
            GameState.canvas.state=new LoadingScreen();
            GameState.canvas.display.setCurrent(GameState.canvas);
        }
    }

    public void render(Graphics gfx) {
    }

    public void release() {
		// parent must be non-null here; it is cleared afterwards along with the other references.
		parent.release();
        progress=null;
        parent=null;
        confirmForm=null;
        returnScreen=null;
    }

}
