/*
 * Covers starting a new game through the story and loading screens, how the story text is wrapped
 * to a width, reading entries from the resource pack, and the five save slots kept as records 1 to
 * 5 of the "gamesave" record store. Save tests also check the exact bytes of a slot record and
 * that slot data survives a reload from storage. Static LevelScreen fields are set to values a
 * fresh game would not have, so each assertion shows the value was actually reset or restored.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StoryAndSaveTest extends GameHarness {

    @Test
    public void newGameScrollsTheStoryAKeySkipsItAndTheLoadingScreenAnimatesWhileTheLevelBuilds() throws Exception {
        canvas.display.setCurrent(canvas);
        assertShown(canvas);
        canvas.currentScreen = new MainMenu(null, null);
        // These leftover values from an earlier game must be replaced: the new game is expected to
        // start at level 0 with 2 lives, score 0, 0 coins, power 1 and weapon 0.
        LevelScreen.levelNumber = 4;
        LevelScreen.livesLeft = 0;
        LevelScreen.score = 1234;
        LevelScreen.coinCount = 7;
        LevelScreen.powerLevel = 3;
        LevelScreen.weaponIndex = 1;
        press(SELECT);
        assertTrue(canvas.currentScreen instanceof TextScrollScreen);
        assertEquals(0, LevelScreen.levelNumber);
        press(RIGHT);
        // The loading sprite must change frame within four ticks while the level is still being
        // built.
        LoadingScreen loading = waitFor(LoadingScreen.class, 16);
        AnimatedSprite z = (AnimatedSprite) field(loading, "sprite");
        int frame = z.getFrame();
        tick(4);
        assertNotEquals(frame, z.getFrame());
        LevelScreen level = waitFor(LevelScreen.class, 2000);
        assertEquals(0, level.currentTileset);
        assertNotNull(level.player);
        assertEquals(2, LevelScreen.livesLeft);
        assertEquals(0, LevelScreen.score);
        assertEquals(0, LevelScreen.coinCount);
        assertEquals(1, LevelScreen.powerLevel);
        assertEquals(0, LevelScreen.weaponIndex);
    }

    @Test
    public void theStoryWrapsToThePanelWidthAtSpacesAndNewlines() {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Joining the lines with single spaces must give back text 8 exactly, so breaks happen
        // only at spaces, and each space at a break is dropped. A newline also forces a break. A
        // word wider than the limit is split across lines.
        String[] lines = TextScrollScreen.wrapText(TextResources.getText(8), 88, font);
        assertTrue(lines.length > 2);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], font.stringWidth(lines[i]) <= 88);
            joined.append(i > 0 ? " " : "").append(lines[i]);
        }
        assertEquals(TextResources.getText(8), joined.toString());
        assertArrayEquals(new String[] {"one", "two three"}, TextScrollScreen.wrapText("one\ntwo three", 88, font));
        String[] cut = TextScrollScreen.wrapText("Supercalifragilisticexpialidocious", 40, font);
        assertTrue(cut.length > 1);
        assertTrue(font.stringWidth(cut[0]) <= 40);
    }

    @Test
    public void resourcePackReadsEntriesForwardAndBack() throws Exception {
        ResourcePack.open("/res0.pak");
        byte[] splash = ResourcePack.readEntry("splash.png");
        byte[] numbers = ResourcePack.readEntry("numbers.png");
        assertArrayEquals("read again after a later entry", splash, ResourcePack.readEntry("splash.png"));
        assertArrayEquals(numbers, ResourcePack.readEntry("numbers.png"));
        // 0x89 and 'P' are the first two bytes of the PNG signature, which shows the entries come
        // back whole from the start. A second read of an earlier entry checks that the pack can be
        // read backwards as well as forwards.
        assertEquals((byte) 0x89, splash[0]);
        assertEquals('P', numbers[1]);
        assertNull(ResourcePack.readEntry("missing.png"));
    }

    @Test
    public void aSavedSlotLoadsItsLevelWithScoreLivesCoinsAndPowerAndOutlivesARestart() throws Exception {
        canvas.display.setCurrent(canvas);
        assertShown(canvas);
        LevelScreen.levelNumber = 5;
        LevelScreen.score = 321;
        LevelScreen.livesLeft = 4;
        LevelScreen.coinCount = 3;
        LevelScreen.powerLevel = 2;
        LevelScreen.weaponIndex = 1;
        // Slot 2 is record 3 and is labelled with slot + 1 and level + 1. The record {1, 5, 3, 4,
        // 2, 1, 1, 65} holds a used flag, then level 5, coins 3, lives 4, power 2, weapon 1, and
        // last the score as a high and low byte: 1 * 256 + 65 = 321.
        SaveSlotScreen save = new SaveSlotScreen(null, canvas, null, (byte) 0);
        save.saveToSlot(2);
        assertEquals("3. Level 6", save.slotList.getString(2));
        RecordStore store = RecordStore.openRecordStore("gamesave", false);
        assertArrayEquals(new byte[] {1, 5, 3, 4, 2, 1, 1, 65}, store.getRecord(3));
        store.closeRecordStore();

        SaveSlotScreen.loadSlots();
        assertEquals("3. Level 6", SaveSlotScreen.slotLabels[2]);
        assertEquals("1. " + TextResources.getText(34), SaveSlotScreen.slotLabels[0]);
        // The fields are cleared so that the values checked after loading can only have come from
        // the slot.
        LevelScreen.score = 0;
        LevelScreen.livesLeft = LevelScreen.coinCount = LevelScreen.powerLevel = LevelScreen.weaponIndex = 0;

        canvas.display.setCurrent(canvas);
        assertShown(canvas);
        canvas.currentScreen = new MainMenu(null, null);
        // Menu item 1 opens the slot list. Slot 0 is empty and must not load even after a tick;
        // slot 2 brings back level 5 on tileset 1 with every saved stat.
        press(DOWN);
        press(SELECT);
        SaveSlotScreen load = (SaveSlotScreen) canvas.currentScreen;
        List slots = shown(List.class);
        slots.setSelectedIndex(0, true);
        load.commandAction(List.SELECT_COMMAND, slots);
        tick(1);
        assertSame("an empty slot does not load", load, canvas.currentScreen);
        slots.setSelectedIndex(2, true);
        load.commandAction(List.SELECT_COMMAND, slots);
        LevelScreen level = waitFor(LevelScreen.class, 2000);
        assertEquals(5, LevelScreen.levelNumber);
        assertEquals(1, level.currentTileset);
        assertEquals(321, LevelScreen.score);
        assertEquals(4, LevelScreen.livesLeft);
        assertEquals(3, LevelScreen.coinCount);
        assertEquals(2, LevelScreen.powerLevel);
        assertEquals(1, LevelScreen.weaponIndex);
    }

    @Test
    public void aSaveClosesTheSlotStore() throws Exception {
        SaveSlotScreen save = new SaveSlotScreen(null, canvas, null, (byte) 0);
        save.saveToSlot(0);
        // The delete succeeds only if saveToSlot has closed the store.
        RecordStore.deleteRecordStore("gamesave");    // refused while the store is open
        SaveSlotScreen.loadSlots();
    }

    @Test
    public void aStoreWithoutFiveRecordsIsRebuiltEmpty() throws Exception {
        // Leaves a single 8-byte record, so loadSlots must rebuild the store with five empty {0}
        // records, and slot 0 then reads as not in use.
        RecordStore store = RecordStore.openRecordStore("gamesave", true);
        for (javax.microedition.rms.RecordEnumeration e = store.enumerateRecords(null, null, false); e.hasNextElement(); )
            store.deleteRecord(e.nextRecordId());
        store.addRecord(new byte[] {1, 2, 0, 1, 1, 0, 0, 9}, 0, 8);
        store.closeRecordStore();
        SaveSlotScreen.loadSlots();
        store = RecordStore.openRecordStore("gamesave", false);
        assertEquals(5, store.getNumRecords());
        for (int id = 1; id <= 5; id++) assertArrayEquals(new byte[] {0}, store.getRecord(id));
        store.closeRecordStore();
        assertFalse(SaveSlotScreen.readSlot(SaveSlotScreen.slotData[0]));
    }
}
