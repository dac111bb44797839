/*
 * A full-screen canvas that runs the game loop. The constructor loads the texts, the resource
 * pack, the sounds, the save slots and the settings, then starts a thread whose run calls update
 * on the current GameState about every 65 ms. Painting goes to the same state's render, and
 * screens switch by assigning the public state field. Key events are folded into the pressedKeys
 * bitmask, which states read and clear. Static flags and sound arrays let any screen play music
 * and effects or vibrate without holding a canvas reference.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends FullCanvas implements Runnable {

    public static boolean effectsOn=true;
    public static boolean musicOn=true;
    public static boolean vibrationOn=true;
    public Display display;
    private boolean running=true;
    public GameState state;
    public int screenWidth;
    public int screenHeight;
    /**
     * Bitmask of held action bits from getGameAction; it starts with every bit set until
     * showNotify or a screen resets it to 0.
     */
    public int pressedKeys=-1;
    private PixelImage[] digitSprites;
    public static Sound[] musicTracks;
    public static Sound[] effectTracks;

    public GameCanvas(MIDlet mdl) throws Exception {
        DeviceControl.setLights(0,100);
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        display=Display.getDisplay(mdl);
        // Set before any loading so the screens built below, such as the splash state, can reach
        // the canvas.
        GameState.canvas=this;
        TextStrings.loadTexts("/local.bin");
        // The pack directory must be loaded before loadEffects, loadMusic and the PixelImage
        // below, which all read entries by name.
        ResourcePack.open("/res0.pak");
        loadEffects();
        loadMusic();
        SaveScreen.loadSlots();
        MainMenuScreen.loadSettings();
        PixelImage digits=new PixelImage("numbers.png");
        int nNumbers=10;
        digitSprites=new PixelImage[nNumbers];
        for(int n=0;n<nNumbers;n++) {
            // Cuts cell n from the sheet's single row of 7x9 digits, so digit 3 starts at column
            // 21.
            digitSprites[n]=new PixelImage(digits,n,0,7,9);
        }
        state=new SplashScreen(true);
        // Started last so the loop never sees a null state.
        new Thread(this).start();
    }

    public void showNotify() {
        // Drops keys that were held while another displayable was shown, then lets the current
        // state react.
        pressedKeys=0;
        state.onShow();
    }

    public void drawNumber(Graphics gfx, String str, int nX, int nY) {
        int n=str.length();
        // Each character must be '0' to '9'; subtracting 48 turns it into the sprite index, and
        // digits are placed 7 px apart, the cell width.
        for(int i=0;i<n;i++) {
            digitSprites[str.charAt(i)-48].draw(gfx,nX,nY);
            nX+=7;
        }
    }

    public void paint(Graphics gfx) {
        state.render(gfx);
    }

    // Maps key codes to the game's own action bits:
    // 1 up, 2 down, 4 left, 8 right, 16 fire, 256 left soft key, 512 right soft key
    public int getGameAction(int extKey) {
        // Number keys are checked first, so 2, 4, 6 and 8 always steer and keys 0, 1 and 3 give
        // the extra bits 32, 64 and 128. Any other key falls back to the platform's game action,
        // and an unmapped key gives 0, which leaves pressedKeys unchanged.
        switch(extKey) {
            case FullCanvas.KEY_SOFTKEY2:
                return 512;
            case FullCanvas.KEY_SOFTKEY1:
                return 256;
            case Canvas.KEY_NUM2:
                return 1;
            case Canvas.KEY_NUM4:
                return 4;
            case Canvas.KEY_NUM6:
                return 8;
            case Canvas.KEY_NUM8:
                return 2;
            case Canvas.KEY_NUM0:
                return 32;
            case Canvas.KEY_NUM1:
                return 64;
            case Canvas.KEY_NUM3:
                return 128;
        }
        switch(super.getGameAction(extKey)) {
            case Canvas.DOWN:
                return 2;
            case Canvas.UP:
                return 1;
            case Canvas.LEFT:
                return 4;
            case Canvas.RIGHT:
                return 8;
            case Canvas.FIRE:
                return 16;
        }
        return 0;
    }

    public void keyPressed(int keyCode) {
        pressedKeys|=getGameAction(keyCode);
    }

    public void keyReleased(int keyCode) {
        clearKeys(getGameAction(keyCode));
    }

    public void clearKeys(int n) {
        // -1-n equals ~n, so only the bits of n are cleared: pressedKeys 17 with n 16 leaves 1.
        pressedKeys&=(-1-n);
    }

    public void showError(String err) {
        // Ends the loop after the current frame, before the alert replaces the canvas.
        stopRunning();
        Alert alert=new Alert("fatal error!", err, null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent(alert);
    }

    public void stopRunning() {
        running=false;
        System.gc();
    }

    public void run() {
        while(running) {
            long frameStart=System.currentTimeMillis();
            try {
                // An exception from a state is shown as a fatal alert and ends the loop.
                state.update();
            } catch(Exception e) {
                this.showError(e.toString());
            }
            int elapsed=(int)(System.currentTimeMillis()-frameStart);
            // Pads each frame to 65 ms: an update taking 20 ms sleeps 45, and a slower one starts
            // the next frame at once.
            if(elapsed<65) {
                try { Thread.sleep(65-elapsed); } catch(Exception e) {}
            }
        }
    }

    public static void vibrate(int n) {
    	try {
    		// n is passed as the vibration duration.
    		if(vibrationOn)
    			DeviceControl.startVibra(50,n);
        } catch(Exception e) {}
    }

    public void loadMusic() {
        musicTracks=new Sound[1];
        try {
            // Track 0 comes from the pack entry "0.sound"; if loading fails the slot stays null,
            // and the catch in playMusic absorbs the resulting exception.
            musicTracks[0]=new Sound(ResourcePack.readEntry("0.sound"), Sound.FORMAT_TONE);
        } catch(Exception e)
        {}
    }

    public void loadEffects() {
        effectTracks=new Sound[8];
        for(int i=0;i<effectTracks.length;i++) {
            try {
                // Entries "0.sound" to "7.sound"; one that fails to load leaves its slot null.
                effectTracks[i]=new Sound(ResourcePack.readEntry(i+".sound"), Sound.FORMAT_TONE);
            } catch(Exception e) { }
        }
    }

    public static void playMusic(int n, int r) {
        try {
            // Starts only a stopped track, so calling this every frame does not restart it; r is
            // passed as play's loop argument.
            if(musicOn&&musicTracks[n].getState()==Sound.SOUND_STOPPED)
                musicTracks[n].play(r);
        } catch(IllegalArgumentException e) {
        } catch(Exception e) {
        }
    }

    public static void stopMusic(int n) {
        try {
            musicTracks[n].stop();
        } catch(Exception e) {
        }
    }

    public static void stopBackgroundMusic() {
        stopMusic(0);
    }

    public static void playEffect(int n, int r) {
        try {
            // There is no stopped check here, unlike playMusic.
            if(effectsOn)
                effectTracks[n].play(r);
        } catch(IllegalArgumentException e) {
        } catch(Exception e) {
        }
    }

}
