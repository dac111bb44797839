/*
 * A main menu state drawn on the game canvas, with seven entries handled by index in update from
 * the pressedKeys bits: a level start, loading, a high score view, an options form, two text forms
 * and exit. It also persists the music, effects and vibration flags as a one-byte bitmask in the
 * "settings" record store, and the high score as a short in "highscore". Each frame, update
 * handles at most one action, clears the keys it used and asks for one repaint. render draws the
 * full scroll with labels, only the pointer column, or the score view. A non-null parent is a
 * state that the right soft key resumes.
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

public class MainMenuScreen extends GameState implements CommandListener {

    public Command backCommand=new Command(TextStrings.getText(33), Command.BACK, 1);
    public Command applyCommand=new Command(TextStrings.getText(22), Command.BACK, 1);
    /**
     * Order matters: update's switch acts on indexes 0 to 6 by position, and the array length sets
     * the wrap-around for up and down.
     */
    public String[] menuLabels={ TextStrings.getText(15),TextStrings.getText(16),TextStrings.getText(17),
                                 TextStrings.getText(18),TextStrings.getText(19),TextStrings.getText(20),
                                 TextStrings.getText(21) };
    public PixelImage scrollTop;
    public PixelImage scrollBottom;
    public PixelImage pointer;
    public ChoiceGroup optionsGroup;
    public Form optionsForm;
    /**
     * Null when the menu is the top-level screen; then the right soft key does nothing, and
     * applying options with music on restarts track 0.
     */
    public GameState parent;
    public Displayable returnScreen;
    /**
     * Best score, loaded by loadSettings and raised only by saveHighScore.
     */
    public static int highScore=0;
    public boolean showingScore=false;
    /**
     * repaintNeeded asks update for one repaint; selectionChanged narrows that repaint to the
     * pointer column.
     */
    public boolean repaintNeeded=false;
    public boolean selectionChanged=false;
    public int selected=0;

    public MainMenuScreen(GameState gs, Displayable act) throws Exception {
        parent=gs;
        returnScreen=act;
        // This is the same literal path the canvas uses, so open returns at once when the pack is
        // already loaded.
        ResourcePack.open("/res0.pak");
        scrollTop=new PixelImage("scroll_top.png");
        // 2: vertically flipped copy of the top
        scrollBottom=new PixelImage(scrollTop,2);
        pointer=new PixelImage("pointer.png");
        // Frees the read stream but keeps the directory, so later readEntry calls reopen the pack.
        ResourcePack.closeStream();
    	String[] items={ TextStrings.getText(28),TextStrings.getText(29),TextStrings.getText(30) };
        optionsGroup=new ChoiceGroup("",ChoiceGroup.MULTIPLE,items,null);
        // Choice indexes 0, 1 and 2 stand for music, effects and vibration, the same order
        // saveSettings reads back.
        optionsGroup.setSelectedIndex(0,GameCanvas.musicOn);
        optionsGroup.setSelectedIndex(1,GameCanvas.effectsOn);
        optionsGroup.setSelectedIndex(2,GameCanvas.vibrationOn);
        optionsForm=new Form(TextStrings.getText(18));
        optionsForm.append(optionsGroup);
        optionsForm.addCommand(applyCommand);
        optionsForm.setCommandListener(this);
        // Clears the key that opened the menu so the first update does not take it as a selection.
        GameState.canvas.pressedKeys=0;
        repaintNeeded=true;
    }

    public void saveSettings() {
        // Writes only when at least one flag changed.
        if(optionsGroup.isSelected(0)!=GameCanvas.musicOn||optionsGroup.isSelected(1)!=GameCanvas.effectsOn
        	||optionsGroup.isSelected(2)!=GameCanvas.vibrationOn) {
            GameCanvas.musicOn=optionsGroup.isSelected(0);
            GameCanvas.effectsOn=optionsGroup.isSelected(1);
            GameCanvas.vibrationOn=optionsGroup.isSelected(2);
            try {
                RecordStore settings=RecordStore.openRecordStore("settings",true);
                // Packs the flags as bits 1, 2 and 4: music and vibration on gives 5.
                byte arr[]={0};
                if(GameCanvas.musicOn)
                    arr[0]|=1;
                if(GameCanvas.effectsOn)
                    arr[0]|=2;
                if(GameCanvas.vibrationOn)
                    arr[0]|=4;
                // Record 1 is the one loadSettings creates on first run, so setRecord has a record
                // to overwrite.
                settings.setRecord(1,arr,0,1);
                settings.closeRecordStore();
            } catch(Exception e) { e.printStackTrace(); }
        }
    }

    public static void saveHighScore(int hi) {
    	// Lower or equal scores are ignored and nothing is written.
    	if(hi>highScore) {
    		highScore=hi;
    		try {
            	ByteArrayOutputStream buf=new ByteArrayOutputStream();
            	DataOutputStream strm=new DataOutputStream(buf);
            	// Only the low 16 bits are stored, as two big-endian bytes that loadSettings reads
            	// back with readShort.
            	strm.writeShort(hi);
                byte[] arr=buf.toByteArray();
				RecordStore scores=RecordStore.openRecordStore("highscore",true);
            	// The first save adds record 1; later saves overwrite it.
            	if(scores.getNumRecords()==0)
            		scores.addRecord(arr,0,arr.length);
                else
                	scores.setRecord(1,arr,0,arr.length);
                scores.closeRecordStore();
    		} catch(Exception e) { e.printStackTrace(); }
    	}
    }

    public static void loadSettings() {
        // A failure stops reading at that point; values not yet loaded keep their previous
        // contents.
        try {
            RecordStore settings=RecordStore.openRecordStore("settings",true);
            byte[] arr;
            // First run: store the default 7, all three flags on, so record 1 exists for
            // saveSettings.
            if(settings.getNumRecords()==0) {
                arr=new byte[1];
                arr[0]=7;
                settings.addRecord(arr,0,1);
            } else
                arr=settings.getRecord(1);
            settings.closeRecordStore();
            GameCanvas.musicOn=((arr[0]&1)!=0);
            GameCanvas.effectsOn=((arr[0]&2)!=0);
            GameCanvas.vibrationOn=((arr[0]&4)!=0);
            RecordStore scores=RecordStore.openRecordStore("highscore",true);
			// Read only when exactly one record exists; otherwise highScore keeps its value.
			if(scores.getNumRecords()==1) {
				DataInputStream strm=new DataInputStream(new ByteArrayInputStream(scores.getRecord(1)));
				highScore=strm.readShort();
			}
			scores.closeRecordStore();
        } catch(Exception e) {
        }
    }

    public void commandAction(Command cmd, Displayable act) {
        try {
            // Back from the text forms returns to the canvas, whose showNotify then clears
            // pressedKeys.
            if(cmd==backCommand)
                GameState.canvas.display.setCurrent(GameState.canvas);
            else if(cmd==applyCommand) {
                this.saveSettings();
                // Turning music off stops track 0; turning it on starts it only from the top-level
                // menu.
                if(!GameCanvas.musicOn )
                    GameCanvas.stopBackgroundMusic();
                else if(parent==null)
                    GameCanvas.playMusic(0, 0);
                GameState.canvas.display.setCurrent(GameState.canvas);
            }
        } catch(Exception e) { e.printStackTrace(); }
    }

    public void update() throws Exception {
        // While a form or list covers the canvas, key handling and repaints are skipped.
        if(GameState.canvas.display.getCurrent()!=GameState.canvas)
            return;
        if(showingScore) {
            // Any key closes the score view and redraws the menu.
            if(GameState.canvas.pressedKeys!=0) {
                showingScore=false;
                GameState.canvas.pressedKeys=0;
                GameState.canvas.repaint();
                GameState.canvas.serviceRepaints();
            }
            return;
        }
        // 256: left soft key, 16: fire, 512: right soft key, 1: up, 2: down
        if(GameState.canvas.pressedKeys==256||(GameState.canvas.pressedKeys&16)!=0) {
    		// The left soft key counts only when it is the sole key held, while fire counts
    		// alongside other keys.
    		switch(selected) {
    			case 0:
    				// Releases the images and the parent chain, then switches to MenuScreen with
    				// levelIndex reset to 0; return skips the repaint below.
    				this.release();
    				LevelScreen.levelIndex=0;
    				GameState.canvas.state=new MenuScreen((byte)0);
    				return;
    			case 1:
    				// Mode 1 opens the slot list for loading; the new state takes over from the
    				// next frame.
    				GameState.canvas.state=new SaveScreen(this,GameState.canvas,null,(byte)1);
    				break;
    			case 2:
    				showingScore=true;
                    GameState.canvas.pressedKeys=0;
    				GameState.canvas.repaint();
        			GameState.canvas.serviceRepaints();
    				break;
    			case 3:
    				// Shows the checkboxes; applyCommand returns to the canvas through
    				// commandAction.
    				GameState.canvas.display.setCurrent(optionsForm);
    				break;
    			case 4:
    				Form info=new Form(TextStrings.getText(19));
    				info.append(TextStrings.getText(25));
    				info.addCommand(backCommand);
    				info.setCommandListener(this);
    				GameState.canvas.display.setCurrent(info);
    				break;
    			case 5:
    				info=new Form(TextStrings.getText(20));
    				info.append(TextStrings.getText(26));
    				info.addCommand(backCommand);
    				info.setCommandListener(this);
    				GameState.canvas.display.setCurrent(info);
    				break;
    			case 6:
    				// Clearing instance lets startApp's guard run the setup again.
    				GameMidlet.instance.destroyApp(true);
					GameMidlet.instance.notifyDestroyed();
					GameMidlet.instance=null;
    				return;
    		}
        } else if(GameState.canvas.pressedKeys==512) {
            // Resumes the parent state; showNotify clears keys and calls the parent's onShow.
            if(parent!=null) {
                GameState.canvas.state=parent;
                GameState.canvas.pressedKeys=0;
                GameState.canvas.showNotify();
            }
        } else if((GameState.canvas.pressedKeys&1)!=0) {
            // Wraps around: up from 0 selects the last entry, 6, and down from 6 selects 0. Keys
            // are cleared so a held key moves only one step.
            selected--;
            if(selected<0)
                selected=menuLabels.length-1;
            GameState.canvas.pressedKeys=0;
            repaintNeeded=true;
            selectionChanged=true;
        } else if((GameState.canvas.pressedKeys&2)!=0) {
            selected++;
            if(selected>=menuLabels.length)
                selected=0;
            GameState.canvas.pressedKeys=0;
            repaintNeeded=true;
            selectionChanged=true;
        }
        // serviceRepaints makes render run now, before the flags are cleared, because render reads
        // selectionChanged.
        if(repaintNeeded) {
            GameState.canvas.repaint();
            GameState.canvas.serviceRepaints();
            repaintNeeded=false;
            selectionChanged=false;
        }
    }

    public void render(Graphics gfx) {
        Font fnt=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
        // Pointer-only redraw: repaints the parchment under the pointer column and draws the
        // pointer at the selected row. With a 12 px font, entry 2 lands at y 24+2*15+1 = 55.
        if(selectionChanged) {
            gfx.setColor(156, 138, 115);
            gfx.fillRect(14,24,pointer.width,GameState.canvas.screenHeight-48);
            pointer.draw(gfx,14,24+selected*(fnt.getHeight()+3)+1);
            return;
        }
        gfx.setColor(82, 68, 60);
        gfx.fillRect(0,0,GameState.canvas.screenWidth,GameState.canvas.screenHeight);
        // The clip keeps the parchment fill and the edge lines above row 104, where scrollBottom
        // is drawn.
        gfx.setClip(0,0,GameState.canvas.screenWidth,104);
        gfx.setColor(156, 138, 115);
        gfx.fillRect(6,24,115,GameState.canvas.screenHeight-48);
        gfx.setColor(0, 0, 0);
        gfx.drawLine(6,24,6,GameState.canvas.screenHeight-24);
        gfx.drawLine(121,24,121,GameState.canvas.screenHeight-24);
        gfx.setClip(0,0,GameState.canvas.screenWidth,GameState.canvas.screenHeight);
        scrollTop.draw(gfx,0,0);
        scrollBottom.draw(gfx,0,104);
        if(showingScore==false) {
            gfx.setFont(fnt);
            int ypos=24;
            // Labels start 21 px in, with the font height plus 3 between rows, the same step the
            // pointer position uses.
            for(int n=0;n<menuLabels.length;n++) {
                gfx.drawString(menuLabels[n],21,ypos,Graphics.TOP|Graphics.LEFT);
                ypos+=fnt.getHeight()+3;
            }
            // White for the soft key labels; the right one, the same text as backCommand, appears
            // only when a parent can be resumed.
            gfx.setColor(0xffffffff);
            gfx.drawString(TextStrings.getText(24),0,GameState.canvas.screenHeight-2,Graphics.BOTTOM|Graphics.LEFT);
            if(parent!=null)
                gfx.drawString(TextStrings.getText(33),GameState.canvas.screenWidth,GameState.canvas.screenHeight-2,Graphics.BOTTOM|Graphics.RIGHT);
            pointer.draw(gfx,14,24+selected*(fnt.getHeight()+3)+1);
        } else {
            gfx.setColor(0, 0, 0);
            gfx.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM));
            // The title is anchored by its bottom on the vertical centre, and the score sits 10 px
            // below it.
            gfx.drawString(TextStrings.getText(17),GameState.canvas.screenWidth/2,GameState.canvas.screenHeight/2,Graphics.BOTTOM|Graphics.HCENTER);
            gfx.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
            gfx.drawString(TextStrings.getText(27)+" "+highScore,GameState.canvas.screenWidth/2,(GameState.canvas.screenHeight/2)+10,Graphics.TOP|Graphics.HCENTER);
        }
    }

	public void release() {
        // Drops the images and releases the parent chain; render cannot draw the menu after this.
        scrollTop=null;
		scrollBottom=null;
		pointer=null;
		if(parent!=null)
			parent.release();
    }

}
