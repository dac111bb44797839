/*
 * Opens a main menu with no parent, moves up once to the last item, index 6, and expects selecting
 * it to clear GameMidlet.instance.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest extends GameHarness {

    @Test
    public void exitItemDestroysTheMidlet() throws Exception {
        canvas.currentScreen = new MainMenu(null, null);
        press(UP);
        assertEquals(6, ((MainMenu) canvas.currentScreen).selectedItem);
        press(SELECT);
        assertNull(GameMidlet.instance);
    }
}
