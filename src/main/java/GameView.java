/*
 * Runs the game's full-screen canvas: it owns the update thread, the active screen, a bitmask of
 * held keys, MIDI playback and an in-memory table of packed resources. The constructor loads the
 * resource pack, shows the language menu and starts the thread; loadGame later swaps in the game
 * screen. run() calls the current screen's update about every 60 ms, while the platform's hide and
 * show notifications pause and resume it. All sound state is static and shared, and only one
 * Player plays at a time.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameView extends GameCanvas implements Runnable {
    public static final int[] colors = {0xA4FF, 0x7B67F6, 0x270533};
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * titleFont is the same object as smallFont, so the title metrics below always equal the
     * small-font metrics.
     */
    public static final Font titleFont = smallFont;
    public static final Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final int smallFontBaseline = smallFont.getBaselinePosition();
    public static final int smallFontHeight = smallFont.getHeight();
    public static final int titleFontBaseline = titleFont.getBaselinePosition();
    public static final int titleFontHeight = titleFont.getHeight();
    public static final int plainFontBaseline = plainFont.getBaselinePosition();
    public static final int plainFontHeight = plainFont.getHeight();

    public static int screenWidth;
    public static int screenHeight;
    /**
     * The constructor replaces this default with screenWidth - 10.
     */
    public static int contentWidth = 230;

    public MIDlet midlet;
    private static Display display;
    private boolean running = true;

    private BaseScreen screen;
    /**
     * A bitmask of the action codes from getGameAction: 1 up, 2 down, 4 left, 8 right, 16 fire, 32
     * to 512 extra keys, and 1024 for any unmapped key.
     */
    public int keyState = 0;
    private GameImage[] digits;
    /**
     * Index 0 enables music, index 1 sound effects and index 2 vibration, as read by startSound
     * and vibrate.
     */
    public static boolean[] settings = {true, true, true};
    public String[] menuItems;
    public static String imageSuffix;
    /**
     * switchDisplayable sets this when it moves this canvas off the display, so that hideNotify
     * does not pause the game; every hideNotify clears it again.
     */
    public boolean suppressResume;
    public static boolean paused;
    /**
     * The index of a music track that run() should restart once unpaused, or -1 for none.
     */
    public static int pendingMusic = -1;
    public int frameTime;

    public static String[] soundNames = {
        "throw_axe", "hit_enemy", "get_hit", "pick_up_fruit", "powerup", "finish_level",
        "die", "extra_life", "kill_enemy", "boss_explosion", "theme", "background"
    };
    public static int[] soundDurations = {60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 30, 30};
    public static int TYPE_SFX = 0;
    public static int TYPE_MUSIC = 1;
    /**
     * Runs in parallel with soundNames: the last two entries are music and the rest are effects.
     */
    public static int[] soundTypes = {
        TYPE_SFX, TYPE_SFX, TYPE_SFX, TYPE_SFX, TYPE_SFX, TYPE_SFX,
        TYPE_SFX, TYPE_SFX, TYPE_SFX, TYPE_SFX, TYPE_MUSIC, TYPE_MUSIC
    };
    /**
     * These arrays are indexed by sound id 0..11. An entry stays false when its player could not
     * be built.
     */
    public static boolean[] soundLoaded = new boolean[12];
    public static Player[] players = new Player[12];
    public static Player currentPlayer;
    /**
     * The id of the sound in currentPlayer, or -1 when nothing is held.
     */
    public static int currentSound = -1;
    public static byte[][] resourceData;
    public static String[] resourceNames;

    /**
     * BaseScreen.canvas is set before any screen is built, and the resources are loaded before the
     * menu images. The thread starts last, so run() never sees a null screen.
     */
    public GameView(MIDlet midlet) throws Exception {
        super(false);
        setFullScreenMode(true);
        this.midlet = midlet;
        display = Display.getDisplay(midlet);
        BaseScreen.canvas = this;
        screenWidth = getWidth();
        screenHeight = getHeight();
        contentWidth = screenWidth - 10;
        loadResources("/res0.pak");
        MenuScreen.loadImages();
        MenuScreen menu = new MenuScreen();
        menu.showLanguageMenu();
        screen = menu;
        new Thread(this).start();
    }

    /**
     * Until this runs, digits is null, so drawDigits can only be used after it.
     */
    public void loadGame() throws Exception {
        menuItems = new String[] {
            TextResources.getText(28), TextResources.getText(29), TextResources.getText(30)
        };
        loadSounds();
        idle();
        Sprite numbers = new Sprite("numbers");
        digits = numbers.frames;
        Game game = new Game();
        game.init();
        screen = game;
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public String getTitle() {
        return TextResources.getText(53);
    }

    public static int scaleWidth(int value) {
        // Scales by 1.5 (24/16) without regard to screen size; for example, 20 gives 480 >> 4 =
        // 30.
        return value * 24 >> 4;
    }

    public static int scaleHeight(int value) {
        // Scales against a 260-pixel reference height with integer division; for example, 130 on a
        // 320-pixel screen gives 160.
        return value * screenHeight / 260;
    }

    /**
     * The store keeps a single record. The first save adds it, and since a new store numbers its
     * first record 1, later saves overwrite record 1. The store is closed even when a write fails.
     */
    public void saveRecord(String name, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } finally {
            store.closeRecordStore();
        }
    }

    public byte[] loadRecord(String name) throws Exception {
        // Passing false makes this throw if no save exists yet, so callers must handle a missing
        // store.
        RecordStore store = RecordStore.openRecordStore(name, false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    public void showNotify() {
        keyState = 0;
        paused = false;
        screen.onShow();
    }

    public void hideNotify() {
        keyState = 0;
        if (screen != null) {
            if (!suppressResume) {
                paused = true;
                // Only music that is playing when hidden is remembered; run() restarts it once
                // unpaused.
                if (currentPlayer != null && currentPlayer.getState() == Player.STARTED && currentSound != -1 && soundTypes[currentSound] == TYPE_MUSIC) {
                    pendingMusic = currentSound;
                }
                stopMusic();
                screen.onHide(true);
            } else {
                screen.onHide(false);
            }
        }
        suppressResume = false;
    }

    /**
     * Uses a fixed 8 pixels per character, which matches the advance in drawDigits.
     */
    public int textWidth(String text) {
        return 8 * text.length();
    }

    public void drawDigits(Graphics g, String text, int x, int y) {
        int len = text.length();
        int cx = x;
        for (int idx = 0; idx < len; idx++) {
            // Each character c selects frame c - 48, so text should hold only the digits '0' to
            // '9'; "42" draws frame 4 at x and frame 2 at x + 8.
            digits[text.charAt(idx) - 48].draw(g, cx, y);
            cx += 8;
        }
    }

    public static void drawShadowText(Graphics g, String text, int x, int y, int anchor) {
        // The black copy is drawn one pixel down and right first, so the white text sits on top of
        // its shadow.
        y -= 2;
        g.setColor(0);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(0xFFFFFF);
        g.drawString(text, x, y, anchor);
    }

    public static void drawFadedText(Graphics g, String text, int x, int y, int anchor, int fadeSteps, int fadeArg1, int fadeArg2) {
        y -= 2;
        // Each channel is its base minus a rounded-down shift. With fadeSteps 0 the result is near
        // black (0, 3, 0). With fadeSteps 1 it is 79, 72, 58, because -139 >> 1 is -70. Large
        // values approach 157, 141, 116.
        int r = (-0x9E >> fadeSteps) + 0x9E;
        int gr = (-0x8B >> fadeSteps) + 0x8E;
        int b = (-0x75 >> fadeSteps) + 0x75;
        int color = (r << 16) | (gr << 8) | b;
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Held keys are cleared so that a press on the old screen does not carry over into the next
     * one.
     */
    public void setScreen(BaseScreen next) {
        // vibrate(0) stops any vibration. The old screen is hidden before the new one is shown.
        keyState = 0;
        vibrate(0);
        screen.onHide(false);
        next.onShow();
        screen = next;
    }

    public void switchDisplayable(Displayable next) {
        Displayable current = display.getCurrent();
        if (current != next) {
            // Set before the switch, since hideNotify may arrive before setCurrent returns.
            if (current == this) {
                suppressResume = true;
            }
            display.setCurrent(next);
        }
    }

    /**
     * Draws into the GameCanvas off-screen buffer and then flushes it; paint below handles
     * repaints that the system asks for.
     */
    public void renderFrame() {
        Graphics g = getGraphics();
        screen.paint(g);
        flushGraphics();
    }

    public void paint(Graphics g) {
        screen.paint(g);
    }

    public int getGameAction(int keyCode) {
        // The number keys duplicate the directions (2 up, 8 down, 4 left, 6 right), and # acts as
        // fire. Other keys fall back to the platform's game action.
        switch (keyCode) {
            case -6: return 256;
            case -7: return 512;
            case Canvas.KEY_NUM2: return 1;
            case Canvas.KEY_NUM4: return 4;
            case Canvas.KEY_NUM6: return 8;
            case Canvas.KEY_NUM8: return 2;
            case Canvas.KEY_NUM0: return 32;
            case Canvas.KEY_NUM1: return 64;
            case Canvas.KEY_NUM3: return 128;
            case Canvas.KEY_POUND: return 16;
            default:
                switch (super.getGameAction(keyCode)) {
                    case Canvas.UP: return 1;
                    case Canvas.RIGHT: return 8;
                    case Canvas.DOWN: return 2;
                    case Canvas.LEFT: return 4;
                    case Canvas.FIRE: return 16;
                    default: return 1024;
                }
        }
    }

    public void keyPressed(int keyCode) {
        // Both calls map the same key code, so the bits stored in keyState and the action given to
        // the screen always agree.
        keyState |= getGameAction(keyCode);
        if (screen != null) {
            screen.onKeyPressed(keyCode, getGameAction(keyCode));
        }
    }

    public void keyReleased(int keyCode) {
        releaseKey(getGameAction(keyCode));
    }

    public void releaseKey(int mask) {
        keyState &= ~mask;
    }

    public boolean isKeyHeld(int mask) {
        return (keyState & mask) != 0;
    }

    public void resetKeys() {
        keyState = 0;
    }

    public void showFatalError(String msg) {
        stopLoop();
        // The loop is stopped first so run() exits.
        Alert alert = new Alert("fatal error!", msg, null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent(alert);
    }

    public void stopLoop() {
        running = false;
    }

    /**
     * Each frame aims at 60 ms but always sleeps at least 10 ms. An update of 20 ms sleeps 40 ms,
     * while one of 55 ms sleeps 10. Pending music is retried every unpaused frame until its player
     * reports STARTED.
     */
    public void run() {
        try {
            while (running) {
                long start = System.currentTimeMillis();
                if (!paused) {
                    if (pendingMusic >= 0) {
                        startSound(pendingMusic, 0);
                        if (currentPlayer != null && currentPlayer.getState() == Player.STARTED) {
                            pendingMusic = -1;
                        }
                    }
                    screen.update();
                }
                frameTime = (int)(System.currentTimeMillis() - start);
                int sleep = 60 - frameTime;
                if (sleep < 10) sleep = 10;
                if (sleep > 0) {
                    try { Thread.sleep(sleep); } catch (Exception e) {}
                }
            }
            // After stopLoop, the screen gets onExit before the MIDlet is destroyed and
            // GameMidlet.app is cleared.
            if (screen != null) {
                screen.onExit();
            }
            midlet.notifyDestroyed();
            GameMidlet.app = null;
        } catch (Exception e) {
            e.printStackTrace();
            showFatalError(e.toString());
        }
    }

    /**
     * The duration is multiplied by 4 before it is passed to Display.vibrate in milliseconds; a
     * value of 0 stops vibration. Failures are ignored.
     */
    public static void vibrate(int duration) {
        try {
            if (settings[2]) {
                display.vibrate(duration * 4);
            }
        } catch (Exception e) {}
    }

    public static void idle() {
    }

    public static void playSound(int id, int loops) {
        startSound(id, loops);
    }

    public static void stopSound(int id) {
        stopCurrentSound(id);
    }

    public static void stopMusic() {
        try {
            // Only stops the current player when it holds music, and rewinds it so that a later
            // start plays from the beginning.
            if (currentPlayer != null && currentSound != -1 && soundTypes[currentSound] == TYPE_MUSIC) {
                currentPlayer.stop();
                currentPlayer.setMediaTime(0L);
                currentPlayer = null;
                currentSound = -1;
            }
        } catch (Exception e) {}
    }

    /**
     * Every player is realized and prefetched up front. A missing resource makes
     * ByteArrayInputStream throw on null, which leaves soundLoaded false, so startSound then skips
     * that id.
     */
    public void loadSounds() {
        for (int i = 0; i < 12; i++) {
            soundLoaded[i] = false;
            try {
                InputStream stream = openResource(soundNames[i] + ".mid");
                players[i] = Manager.createPlayer(stream, "audio/midi");
                players[i].realize();
                players[i].prefetch();
                soundLoaded[i] = true;
            } catch (Exception e) {
            }
        }
    }

    public static void startSound(int id, int loops) {
        try {
            if (!soundLoaded[id]) return;
            // Whatever is playing is stopped and rewound even when the new sound's category is
            // disabled. For example, an effect with effects turned off still silences the theme.
            if (currentPlayer != null) {
                currentPlayer.stop();
                currentPlayer.setMediaTime(0L);
                currentPlayer = null;
                currentSound = -1;
            }
            if ((soundTypes[id] == TYPE_MUSIC && settings[0]) || 
                (soundTypes[id] == TYPE_SFX && settings[1])) {
                currentPlayer = players[id];
                // A loop count of 0 is changed to -1, which MMAPI's setLoopCount treats as looping
                // forever.
                if (loops == 0) loops = -1;
                currentPlayer.setLoopCount(loops);
                currentPlayer.start();
                currentSound = id;
            }
        } catch (Exception e) {
        }
    }

    public static void stopCurrentSound(int id) {
        try {
            if (!soundLoaded[id]) return;
            // This only stops the sound when id is the one playing. Unlike stopMusic, it does not
            // rewind.
            if (currentPlayer != null && currentSound == id) {
                currentPlayer.stop();
                currentPlayer = null;
                currentSound = -1;
            }
        } catch (Exception e) {
        }
    }

    // Reads the packed resource table from /1.pak; the path argument is not used.
    public static void loadResources(String path) throws Exception {
        // The pack is read only once. Its header is a short offset base and a short count,
        // followed for each entry by a UTF name, an int offset and a short size. The data blocks
        // come after the table and are read in table order.
        if (resourceNames == null) {
            InputStream stream = GameMidlet.app.getClass().getResourceAsStream("/1.pak");
            DataInputStream dis = new DataInputStream(stream);
            short offsetBase = dis.readShort();
            short count = dis.readShort();
            resourceNames = new String[count];
            int[] offsets = new int[count];
            int[] sizes = new int[count];
            for (int i = 0; i < count; i++) {
                resourceNames[i] = dis.readUTF();
                offsets[i] = dis.readInt() + offsetBase;
                sizes[i] = dis.readShort();
            }
            resourceData = new byte[resourceNames.length][];
            for (int i = 0; i < resourceNames.length; i++) {
                resourceData[i] = new byte[sizes[i]];
                dis.readFully(resourceData[i]);
            }
            dis.close();
        }
    }

    public static byte[] findResource(String name) {
        // This is a linear search by exact name that returns null when nothing matches, and
        // openResource then fails with a NullPointerException.
        for (int i = 0; i < resourceNames.length; i++) {
            if (name.equals(resourceNames[i])) {
                return resourceData[i];
            }
        }
        return null;
    }

    public static InputStream openResource(String name) throws Exception {
        return new ByteArrayInputStream(findResource(name));
    }

    public static void clearState() {
    }
}
