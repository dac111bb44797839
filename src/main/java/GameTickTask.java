import java.util.TimerTask;

/**
 * Timer callback that updates the current screen once per scheduled tick.
 */
public class GameTickTask extends TimerTask {
    public MainCanvas loop;

    public GameTickTask(MainCanvas canvas) {
        loop = canvas;
    }

    public void run() {
        loop.updateScreen();
    }
}
