/*
 * Installs a screen whose update always throws, runs one update, and expects the Alert carrying
 * the exception's message; two further ticks must not call update again.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class FatalErrorTest extends GameHarness {
    int updates;

    @Test
    public void anExceptionInAScreenShowsTheFatalErrorAlertAndTheGameStops() throws Exception {
        canvas.currentScreen = new BaseCanvas() {
            public void update() { updates++; throw new IllegalStateException("broken screen"); }
            public void paint(Graphics g) { }
        };
        canvas.updateScreen();
        Alert alert = shown(Alert.class);
        assertTrue(alert.getString().contains("broken screen"));
        tick(2);
        assertEquals(1, updates);
    }
}
