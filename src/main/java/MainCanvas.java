/*
 * Hosts the game's one drawing surface and the services every screen shares. The constructor loads
 * texts, the resource pack, sounds, save slots and settings, then starts a timer whose
 * GameTickTask runs at once and then every 60 ms. Screens are swapped by assigning currentScreen,
 * and paint, showNotify and updateScreen all forward to it. Key events are folded into the
 * keyState bit mask, which screens read and clear themselves. Static methods start or stop the
 * looping theme, play short melodies and vibrate, each gated by its on flag.
 */
import com.siemens.mp.game.Melody;
import com.siemens.mp.game.MelodyComposer;
import com.siemens.mp.media.Manager;
import com.siemens.mp.media.Player;
import com.siemens.mp.media.control.VolumeControl;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class MainCanvas extends Canvas
{
	/**
	 * Set by the options form and stored by MainMenu as bits of the settings record.
	 */
	public static boolean sfxOn = true, musicOn = true, vibrateOn = true;
	public Display display;
	public java.util.Timer timer = null;
	private boolean running = true;
	
	private GameTickTask frameTask;
	
	public BaseCanvas currentScreen;
	public int width, height;
	/**
	 * Bit mask of held keys built from getGameAction. It starts at -1, with every bit set, until
	 * showNotify resets it to 0.
	 */
	public int keyState = -1;
	
	private static Melody[] melodies;
	private Sprite2[] digits;
	private static Player musicPlayer;
	
	public MainCanvas(MIDlet app) throws Exception
	{
		width = getWidth();
		height = getHeight();
		
		display = Display.getDisplay(app);
		BaseCanvas.canvas = BaseCanvas.mainCanvas = this;
		
		TextResources.loadTexts("/local.bin");
		ResourcePack.open("/res0.pak");
		loadMelodies();
		startMusic();
		SaveSlotScreen.loadSlots();
		MainMenu.loadSettings();

		Sprite2 numbersImage = new Sprite2("numbers.png");
		digits = new Sprite2[10];
		// Cuts numbers.png into ten 3x5 cells on one row, so digit i starts at x = 3*i.
		for(int i=0; i<digits.length; i++)
		{
			digits[i] = new Sprite2(numbersImage, i, 0, 3, 5);
		}
		
		currentScreen = new SplashScreen(true);
		frameTask = new GameTickTask(this);
		timer = new java.util.Timer();
		// stopRunning does not cancel this timer; it only clears running.
		timer.schedule(frameTask, 0, 60);
	}

	public void showNotify()
	{
		keyState = 0;
		currentScreen.show();
	}
	
	/**
	 * Each character must be '0' to '9', since its offset from '0' indexes digits. Glyphs are 3
	 * pixels wide and placed 4 apart, so "42" covers x to x+6.
	 */
	public void drawNumber(Graphics g, String str, int x, int y)
	{
		int len = str.length();
		for(int i=0; i<len; i++)
		{
			digits[str.charAt(i)-'0'].draw(g, x, y);
			x += 4;
		}
	}
	
	public void paint(Graphics g) 
	{
		currentScreen.paint(g);
	}
	
	/**
	 * A few fixed codes are matched first, with the digit keys '2', '8', '4' and '6' giving the
	 * same bits as UP, DOWN, LEFT and RIGHT. Other keys fall back to the platform game action, and
	 * keys with neither mapping give 0, which leaves keyState unchanged.
	 */
	public int getGameAction(int keyCode)
	{
		switch (keyCode)
		{
		case -4:
			return 512;
		case -1:
			return 256;
		case '8':
			return 2;
		case '2':
			return 1;
		case '4':
			return 4;
		case '6':
			return 8;
		case '0':
			return 32;
		case '1':
			return 64;
		case '3':
			return 128;
		}
		switch (super.getGameAction(keyCode))
		{
		case LEFT:
			return 4;
		case RIGHT:
			return 8;
		case UP:
			return 1;
		case DOWN:
			return 2;
		case FIRE:
			return 16;
		}
		return 0;
	}
	
	public void keyPressed(int keyCode)
	{
		keyState |= getGameAction(keyCode);
	}
	
	public void keyReleased(int keyCode)
	{
		releaseKey(getGameAction(keyCode));
	}
	
	/**
	 * Clears only the given bits, so other keys held at the same time stay set.
	 */
	public void releaseKey(int mask)
	{
		keyState &= ~mask;
	}
	
	public void showFatalError(String error)
	{
		stopRunning();
		Alert a = new Alert("fatal error!", error, null, AlertType.ERROR);
		a.setTimeout(Alert.FOREVER);
		display.setCurrent(a);
	}
	
	public void stopRunning()
	{
		running = false;
		System.gc();
	}
	
	/**
	 * Any exception from the screen's update stops further updates and shows an alert that never
	 * times out.
	 */
	public void updateScreen()
	{
		try { if(running) currentScreen.update(); }
		catch (Exception e)
		{
			e.printStackTrace();
			showFatalError(e.toString());
		}
	}

	public static void vibrate(int duration)
	{
		try { if(vibrateOn) BaseCanvas.canvas.display.vibrate(duration); }
		catch (Exception e) {}
	}
	
	public void startMusic()
	{
		try	
		{
			// The theme is created, set to loop and realized here but not started; playMusic
			// starts it.
			musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/theme.mid"),"audio/x-mid");
			musicPlayer.setLoopCount(-1);
			musicPlayer.realize();
			VolumeControl vc = (VolumeControl)musicPlayer.getControl("VolumeControl");
			if(vc!=null)
			{
				// VolumeControl levels run from 0 to 100, so this is half volume. The control is
				// optional, which is why it is checked for null.
				vc.setLevel(50);
			}
		}
		catch (Exception e)	{e.printStackTrace(); }
	}
	
	public void loadMelodies()
	{
		try
		{
			// Only indices 1 to 6 receive a melody below.
			melodies = new Melody[8];
			MelodyComposer mc = new MelodyComposer();
			
			mc.resetMelody();
			mc.setBPM(500);
			mc.appendNote(21, 4);
			mc.appendNote(22, 4);
			mc.appendNote(20, 4);
			mc.appendNote(23, 4);
			mc.appendNote(31, 4);
			melodies[1] = mc.getMelody();
			
			mc.resetMelody();
			mc.setBPM(500);
			mc.appendNote(24, 4);
			mc.appendNote(25, 4);
			mc.appendNote(26, 4);
			mc.appendNote(27, 4);
			mc.appendNote(28, 4);
			mc.appendNote(29, 4);
			mc.appendNote(30, 4);
			mc.appendNote(31, 4);
			mc.appendNote(24, 4);
			mc.appendNote(25, 4);
			mc.appendNote(26, 4);
			mc.appendNote(27, 4);
			mc.appendNote(28, 4);
			mc.appendNote(29, 4);
			mc.appendNote(30, 4);
			mc.appendNote(31, 4);
			melodies[4] = mc.getMelody();

			mc.resetMelody();
			mc.setBPM(500);
			mc.appendNote(27, 4);
			mc.appendNote(30, 4);
			mc.appendNote(27, 4);
			mc.appendNote(31, 4);
			mc.appendNote(27, 4);
			mc.appendNote(30, 4);
			melodies[2] = mc.getMelody();

			mc.resetMelody();
			mc.setBPM(200);
			mc.appendNote(24, 4);
			mc.appendNote(58, 4);
			mc.appendNote(24, 4);
			mc.appendNote(24, 4);
			mc.appendNote(31, 4);
			mc.appendNote(58, 4);
			mc.appendNote(28, 4);
			mc.appendNote(19, 4);
			mc.appendNote(25, 4);
			mc.appendNote(58, 4);
			mc.appendNote(25, 4);
			mc.appendNote(25, 4);
			mc.appendNote(32, 4);
			mc.appendNote(58, 4);
			mc.appendNote(31, 4);
			mc.appendNote(47, 4);
			mc.appendNote(36, 9);
			melodies[5] = mc.getMelody();

			mc.resetMelody();
			mc.setBPM(500);
			mc.appendNote(24, 4);
			mc.appendNote(22, 4);
			mc.appendNote(25, 4);
			mc.appendNote(24, 4);
			mc.appendNote(27, 4);
			mc.appendNote(23, 4);
			mc.appendNote(25, 4);
			mc.appendNote(24, 4);
			mc.appendNote(22, 4);
			mc.appendNote(21, 4);
			mc.appendNote(25, 4);
			mc.appendNote(23, 4);
			mc.appendNote(24, 4);
			melodies[6] = mc.getMelody();

			mc.resetMelody();
			mc.setBPM(320);
			mc.appendNote(28, 4);
			mc.appendNote(31, 4);
			mc.appendNote(24, 4);
			melodies[3] = mc.getMelody();
		}
		catch (Exception e) { e.printStackTrace(); }
	}
	
	public static void playMusic(int start, int loopCount)
	{
		if(!musicOn) return;

		try
		{
			// A loopCount of 0 is passed on as -1, which makes the player loop without end.
			if(loopCount==0) musicPlayer.setLoopCount(-1);
			else musicPlayer.setLoopCount(loopCount);
			musicPlayer.start();
		}
		catch (Exception e)	{ e.printStackTrace(); }
	}
	
	public static void stopPlayer(int id)
	{
		try { musicPlayer.stop(); }
		catch (Exception e) { e.printStackTrace(); }
	}
	
	public static void stopMusic()
	{
		stopPlayer(0);
	}
	
	public static void playMelody(int id, int volume)
	{
		try
		{
			// Errors from playing, including an index that has no melody, are caught and ignored.
			if(sfxOn) melodies[id].play();
		}
		catch (Exception e)
		{
		}
	}
}
