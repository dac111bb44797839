/*
 * The entry point: the first startApp stores the instance, which ResourcePack needs, and shows a
 * MainCanvas; later startApp calls return early.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

    public static GameMidlet instance=null;

    public GameMidlet() {
	}

	public void startApp() {
        if(instance!=null)
            return;
        instance=this;
        try {
            Display.getDisplay(this).setCurrent(new MainCanvas(this));
        } catch(Exception e) {
            e.printStackTrace();
        }
	}

	public void destroyApp(boolean unconditional) {
	}

	public void pauseApp() {
	}
}
