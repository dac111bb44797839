/*
 * Hits the player on a started level twice and checks the vibration that RecordingDevice records:
 * none while vibration is off, 200 when it is on.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class VibrationTest extends GameHarness {

    @Test
    public void aHitVibratesOnlyWithVibrationOn() throws Exception {
        LevelScreen level = startLevel(1);
        LevelScreen.coinCount = 2;
        MainCanvas.vibrateOn = false;
        RecordingDevice.lastVibration = 0;
        level.player.onHit(0, 0);
        assertEquals(0, RecordingDevice.lastVibration);
        // Clears hurt so the second hit starts from the same player state as the first.
        level.player.hurt = false;
        MainCanvas.vibrateOn = true;
        level.player.onHit(0, 0);
        assertEquals(200, RecordingDevice.lastVibration);
    }
}
