import org.microemu.device.j2se.J2SEDevice;

/** The emulator's device, recording the last vibration that the game asks for. */
public class RecordingDevice extends J2SEDevice {
    static int lastVibration;

    public boolean vibrate(int duration) {
        lastVibration = duration;
        return true;
    }
}
