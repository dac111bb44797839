/*
 * Drives the title flow and main menu on the harness's shared canvas by pressing keys and ticking,
 * then checks the menu's fields, the forms it shows and the settings and high score it keeps in
 * record storage. Each test sets the screen it needs itself, often through openMenu, because the
 * canvas and several static game flags carry over from test to test. The last test checks the
 * key-to-action bits that the other tests' presses depend on.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuTest extends GameHarness {

    /**
     * Shows the canvas first and checks it is on screen, so key presses reach it, then swaps in a
     * fresh MainMenu that starts at item 0.
     */
    static MainMenu openMenu() throws Exception {
        canvas.display.setCurrent(canvas);
        assertShown(canvas);
        canvas.currentScreen = new MainMenu(null, null);
        return (MainMenu) canvas.currentScreen;
    }

    @Test
    public void startShowsLogoThenTitleAndASoftKeyOpensTheMenu() throws Exception {
        // Expects key presses to be ignored while the logo shows, and after 30 ticks expects ready
        // to be set and state to be 1, at which point a soft key opens the menu.
        canvas.currentScreen = new SplashScreen(true);
        SplashScreen splash = (SplashScreen) canvas.currentScreen;
        press(SOFT_LEFT);
        assertSame("the logo ignores keys", splash, canvas.currentScreen);
        tick(30);
        assertTrue(splash.ready);
        assertEquals(1, splash.state);
        press(SOFT_LEFT);
        assertTrue(canvas.currentScreen instanceof MainMenu);
    }

    @Test
    public void pointerMovesThroughSevenItemsInAFourRowWindow() throws Exception {
        MainMenu menu = openMenu();
        for (int i = 0; i < 4; i++) press(DOWN);
        assertEquals(4, menu.selectedItem);
        assertEquals(3, menu.scrollOffset);
        press(UP);
        assertEquals(3, menu.selectedItem);
        assertEquals(2, menu.scrollOffset);
        for (int i = 0; i < 4; i++) press(UP);
        assertEquals("wraps to the last item", 6, menu.selectedItem);
        assertEquals(3, menu.scrollOffset);
        press(DOWN);
        assertEquals(0, menu.selectedItem);
        assertEquals(0, menu.scrollOffset);
    }

    @Test
    public void highScoreShowsTheStoredScoreUntilAKey() throws Exception {
        MainMenu menu = openMenu();
        // Item 2 is the high score; any key, RIGHT here, closes it without leaving the menu.
        press(DOWN);
        press(DOWN);
        press(SELECT);
        assertTrue(menu.showingHighScore);
        press(RIGHT);
        assertFalse(menu.showingHighScore);
        assertSame(menu, canvas.currentScreen);
    }

    @Test
    public void highScoreOnlyRisesAndOutlivesARestart() throws Exception {
        // Clearing the static field before loadSettings shows that the 50 comes back from storage;
        // the lower second save must not replace it.
        MainMenu.highScore = 0;
        MainMenu.saveHighScore(50);
        MainMenu.saveHighScore(20);
        assertEquals(50, MainMenu.highScore);
        MainMenu.highScore = 0;
        MainMenu.loadSettings();
        assertEquals(50, MainMenu.highScore);
    }

    @Test
    public void optionsAreStoredAsBitsAppliedAndOutliveARestart() throws Exception {
        MainMenu menu = openMenu();
        // Item 3 opens the options form. Options 0 and 2 are unchecked and option 1 stays checked,
        // so with only sfx on the stored record is the single byte 2.
        for (int i = 0; i < 3; i++) press(DOWN);
        press(SELECT);
        assertShown(menu.optionsForm);
        menu.optionsGroup.setSelectedIndex(0, false);
        menu.optionsGroup.setSelectedIndex(2, false);
        menu.commandAction(menu.applyCommand, menu.optionsForm);
        assertShown(canvas);
        assertFalse(MainCanvas.musicOn);
        assertTrue(MainCanvas.sfxOn);
        assertFalse(MainCanvas.vibrateOn);
        RecordStore settings = RecordStore.openRecordStore("settings", false);
        assertArrayEquals(new byte[] {2}, settings.getRecord(1));
        settings.closeRecordStore();
        // Setting the flags to true before reloading proves that loadSettings overwrites them from
        // the record.
        MainCanvas.musicOn = MainCanvas.vibrateOn = true;
        MainMenu.loadSettings();
        assertFalse(MainCanvas.musicOn);
        assertFalse(MainCanvas.vibrateOn);
        menu = openMenu();
        assertFalse("the form shows the stored settings", menu.optionsGroup.isSelected(0));
        menu.optionsGroup.setSelectedIndex(0, true);
        menu.optionsGroup.setSelectedIndex(2, true);
        menu.commandAction(menu.applyCommand, menu.optionsForm);
        MainMenu.loadSettings();
        assertTrue(MainCanvas.musicOn && MainCanvas.sfxOn && MainCanvas.vibrateOn);
    }

    @Test
    public void helpAndAboutAreTextFormsWithBack() throws Exception {
        // Items 4 and 5 are expected to have titles from text entries 19 and 20 (item + 15), and
        // back returns to the canvas.
        for (int item = 4; item <= 5; item++) {
            MainMenu menu = openMenu();
            for (int i = 0; i < item; i++) press(DOWN);
            press(SELECT);
            Form form = shown(Form.class);
            assertEquals(TextResources.getText(item + 15), form.getTitle());
            assertTrue(form.size() > 0);
            menu.commandAction(menu.backCommand, form);
            assertShown(canvas);
        }
    }

    @Test
    public void softKeysAndKeypadMapToTheGameBits() {
        // Pairs of key code and expected action bit. Soft keys -1 and -4 give 256 and 512, digits
        // 2, 8, 4 and 6 match the arrows, and '5' maps to no action.
        int[][] map = {{-1, 256}, {-4, 512}, {'2', 1}, {'8', 2}, {'4', 4}, {'6', 8}, {'0', 32}, {'1', 64}, {'3', 128},
            {UP, 1}, {DOWN, 2}, {LEFT, 4}, {RIGHT, 8}, {SELECT, 16}, {'5', 0}};
        for (int[] key : map) assertEquals("key " + key[0], key[1], canvas.getGameAction(key[0]));
        // With LEFT (4) and '0' (32) both held, releasing LEFT leaves 32, so only the released
        // key's bit is cleared. The final release leaves no key held on the shared canvas.
        canvas.keyPressed(LEFT);
        canvas.keyPressed('0');
        canvas.keyReleased(LEFT);
        assertEquals(32, canvas.keyState);
        canvas.keyReleased('0');
    }
}
