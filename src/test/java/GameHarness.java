import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet once in MicroEmulator with no window, on the Siemens device profile, and stops
 * the canvas timer so that each test steps the screens itself, one tick at a time, through
 * MainCanvas.updateScreen as the timer would.
 */
public abstract class GameHarness {
    static final int SOFT_LEFT = -1, SOFT_RIGHT = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, SELECT = -26;
    static MainCanvas canvas;

    @BeforeClass
    public static void startMidlet() throws Exception {
        if (canvas != null) return;
        Headless.main(new String[] {"--appclassloader", "system", "--device", "device/recording.xml", "GameMidlet"});
        canvas = BaseCanvas.mainCanvas;
        assertTrue("GameMidlet did not start MainCanvas", canvas != null);
        canvas.timer.cancel();
        canvas.updateScreen();
    }

    static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) canvas.updateScreen();
    }

    /** Presses a key for one tick, as a player's short press. */
    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.updateScreen();
        canvas.keyReleased(keyCode);
    }

    static void hold(int keyCode, int ticks) {
        canvas.keyPressed(keyCode);
        tick(ticks);
        canvas.keyReleased(keyCode);
    }

    /** Ticks until the current screen is of that class, at most maxTicks (level loads may take longer). */
    static <T extends BaseCanvas> T waitFor(Class<T> screen, int maxTicks) throws InterruptedException {
        for (int i = 0; !screen.isInstance(canvas.currentScreen); i++) {
            if (i == maxTicks) fail("no " + screen.getName() + " after " + maxTicks + " ticks, at " + canvas.currentScreen);
            canvas.updateScreen();
            Thread.sleep(i > 200 ? 5 : 0);
        }
        return screen.cast(canvas.currentScreen);
    }

    /** Waits, with a bound, until the emulator shows d: it switches displays on its own thread. */
    static void assertShown(Displayable d) throws InterruptedException {
        for (int i = 0; i < 300 && canvas.display.getCurrent() != d; i++) Thread.sleep(10);
        assertSame(d, canvas.display.getCurrent());
    }

    /** Waits, with a bound, until a displayable of that class is shown, and returns it. */
    static <T extends Displayable> T shown(Class<T> type) throws InterruptedException {
        for (int i = 0; i < 300 && !type.isInstance(canvas.display.getCurrent()); i++) Thread.sleep(10);
        return type.cast(canvas.display.getCurrent());
    }

    /** A new game up to the first level: menu, story skipped by a key, loading screen. */
    static LevelScreen startLevel(int level) throws Exception {
        canvas.display.setCurrent(canvas);
        LevelScreen.levelNumber = (byte) level;
        LevelScreen.livesLeft = 2;
        LevelScreen.coinCount = 0;
        LevelScreen.score = 0;
        LevelScreen.powerLevel = 1;
        LevelScreen.weaponIndex = 0;
        canvas.currentScreen = new LoadingScreen();
        return waitFor(LevelScreen.class, 2000);
    }

    /** Starts level n (not a boat level) and waits until its walk-in is over and the keys steer. */
    static LevelScreen play(int level) throws Exception {
        LevelScreen screen = startLevel(level);
        assertShown(canvas);
        for (int i = 0; screen.player.hasInput; i++) {
            if (i == 100) fail("the player gets no control");
            canvas.updateScreen();
        }
        return screen;
    }

    /** Holds a key, pressed again every tick (a sign clears the keys), until done, at most 300 ticks. */
    static void holdUntil(int keyCode, BooleanSupplier done) {
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i == 300) fail("not done after 300 ticks");
            canvas.keyPressed(keyCode);
            canvas.updateScreen();
        }
        canvas.keyReleased(keyCode);
    }

    /** The level's objects of that class, the active ones and those waiting in the grid. */
    static <T> List<T> objects(LevelScreen level, Class<T> type) {
        List<Object> all = new ArrayList<Object>(level.activeObjects);
        for (Vector[] column : level.cellGrid)
            for (Vector cell : column) all.addAll(cell);
        List<T> found = new ArrayList<T>();
        for (Object o : all) if (type.isInstance(o)) found.add(type.cast(o));
        return found;
    }

    /** A private field of the program's, read as the test needs it. */
    static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
