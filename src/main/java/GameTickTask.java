/*
 * A timer task that calls the canvas's updateScreen each time its Timer fires.
 */
import java.util.TimerTask;

public class GameTickTask extends TimerTask {
    public MainCanvas canvas;

    public GameTickTask(MainCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        canvas.updateScreen();
    }
}
