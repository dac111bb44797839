/*
 * Plays levels 0, 1 and 2 through the keys and checks movement, camera, HUD, pickups, signs,
 * boats, level exits, deaths, the soft-key menu and tile flags. Each test starts from a fresh
 * level through play or startLevel, both of which reset the static counters; play also waits until
 * the game hands control to the keys, which startLevel does not, so the boat and flag tests use
 * startLevel. Positions are pixels, 16 per map column, with y growing downward.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Test;

/**
 * Plays levels with the keys. The levels share one layout (data/levels; on the boat levels 0, 3
 * and 6 it stands one column further right): in level 1 a sign at x 80, fruit from x 100, a coin
 * at 196, a ladder at column 9 up to a platform (row 2) with weapon 8 and the power flask, gap A
 * at columns 15-16, weapon 9 at x 436, gap B at columns 31-32; level 2 ends on a jetty and a boat.
 */
public class LevelTest extends GameHarness {

    @Test
    public void thePlayerWalksJumpsClimbsThrowsTheAxeAndTheCameraAndHudFollow() throws Exception {
        LevelScreen level = play(1);
        Player2 player = level.player;
        // viewX must be smaller after walking right, so it moves against the player's x.
        int x = player.tileX, viewX = level.viewX;
        hold(LEFT, 2);
        assertTrue(player.tileX < x);
        // Two ticks left then eight right must leave the player more than 12 pixels right of the
        // start.
        hold(RIGHT, 8);
        assertTrue(player.tileX > x + 12);
        assertTrue("the camera follows", level.viewX < viewX);

        int ground = player.tileY;
        // SELECT jumps: state 1 in the air, then land waits for state 0 at the same ground y.
        press(SELECT);
        assertEquals(1, player.state);
        assertTrue(player.tileY < ground);
        land(player);
        assertEquals(ground, player.tileY);

        // Power level 2 gives two jumps; the first press uses one, leaving jumpsLeft 1.
        LevelScreen.powerLevel = 2;
        tick(1);    // standing refills the jumps
        press(SELECT);
        assertEquals(1, player.jumpsLeft);
        tick(9);    // past the top of the first jump
        assertTrue(player.velocityY >= 0);
        int top = player.tileY;
        press(SELECT);
        assertTrue("a second jump in the air", player.tileY < top);
        assertEquals(0, player.jumpsLeft);
        land(player);

        Projectile axe = player.shot;
        // '0' throws the axe in hand: it detaches and the player's shot is null until a new one
        // comes.
        press('0');
        assertFalse(axe.attached);
        assertNull(player.shot);
        int distance = axe.tileX - player.tileX;
        tick(3);
        assertTrue("the axe flies away", axe.tileX - player.tileX > distance + 8);

        player.setPosition(136, ground);    // beside the ladder at column 9
        // holdUntil presses UP every tick until state 3, the climb, begins.
        holdUntil(UP, () -> player.state == 3);
        int y = player.tileY;
        hold(UP, 2);
        assertTrue("climbs", player.tileY < y);

        // The HUD is drawn into two off-screen images, before and after score, coins and lives
        // change, and the digit pixels at each x must differ.
        Image before = Image.createImage(101, 80), after = Image.createImage(101, 80);
        level.drawHud(before.getGraphics());
        LevelScreen.score = 7;
        LevelScreen.coinCount = 5;
        LevelScreen.livesLeft = 3;
        level.drawHud(after.getGraphics());
        for (int hudX : new int[] {16, 50, 82})    // score, coins, lives
            assertFalse("HUD at x " + hudX, Arrays.equals(digits(before, hudX), digits(after, hudX)));
    }

    @Test
    public void fruitScoresEveryHundredthPointIsALifeCoinsPowerAndWeaponsDropTheOldOne() throws Exception {
        LevelScreen level = play(1);
        Player2 player = level.player;
        LevelScreen.score = 99;
        holdUntil(RIGHT, () -> LevelScreen.score != 99);    // the held key turns the sign's pages on the way
        // 99 + 1 = 100 crosses a hundred, so lives go from 2 to 3.
        assertEquals(100, LevelScreen.score);
        assertEquals(3, LevelScreen.livesLeft);
        LevelScreen.score = 149;
        holdUntil(RIGHT, () -> LevelScreen.score != 149);
        assertEquals(150, LevelScreen.score);
        assertEquals("a life only every hundredth point", 3, LevelScreen.livesLeft);
        holdUntil(RIGHT, () -> LevelScreen.coinCount != 0);
        assertEquals(1, LevelScreen.coinCount);
        // Three more fruits reach the coin: 150 + 3 = 153, five fruits with the two above.
        assertEquals("five fruits", 153, LevelScreen.score);

        // Back to x 152 at most, beside the ladder (column 9 starts at 144).
        holdUntil(LEFT, () -> player.tileX <= 152);
        holdUntil(UP, () -> player.state == 0 && player.tileY == 8);    // up the ladder onto the platform
        holdUntil(LEFT, () -> LevelScreen.weaponIndex != 0);
        assertEquals(1, LevelScreen.weaponIndex);
        // The old axe reappears as a falling pickup of kind 32; weapon 9 later drops weapon 8 as
        // kind 8.
        assertTrue("the axe drops", dropped(level, 32));
        holdUntil(RIGHT, () -> LevelScreen.powerLevel != 1);
        assertEquals(2, LevelScreen.powerLevel);

        player.setPosition(420, 56);    // before weapon 9, past gap A
        holdUntil(RIGHT, () -> LevelScreen.weaponIndex != 1);
        assertEquals(2, LevelScreen.weaponIndex);
        assertTrue("weapon 8 drops", dropped(level, 8));
    }

    @Test
    public void touchingASignStandingOpensItsTextAndKeysTurnThePages() throws Exception {
        LevelScreen level = play(1);
        holdUntil(RIGHT, () -> level.overlay != null);
        MessageBubble sign = level.overlay;
        assertEquals(0, level.player.state);
        long clock = level.clock;
        // The level clock must stay still while the sign is open.
        tick(3);
        assertEquals("the level waits", clock, level.clock);
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Two wrapped lines per page at width 90: 5 lines give (5 + 1) / 2 = 3 pages, so pages − 1
        // presses keep the sign and the last one closes it.
        int pages = (TextScrollScreen.wrapText(TextResources.getText(44), 90, font).length + 1) / 2;
        assertTrue(pages > 1);
        for (int page = 1; page < pages; page++) {
            press(SELECT);
            assertSame(sign, level.overlay);
        }
        press(SELECT);
        assertNull(level.overlay);
        tick(2);
        assertNull("read once", level.overlay);
        assertTrue(level.clock > clock);
    }

    @Test
    public void boatsCarryThePlayerToTheShoreAndOffTheLevel() throws Exception {
        // startLevel, not play: on the boat level the game steers from the start, so hasInput is
        // true at once.
        LevelScreen level = startLevel(0);
        assertShown(canvas);
        BouncingHazard boat = level.startBoat;
        Player2 player = level.player;
        assertTrue(player.hasInput);
        int x = boat.tileX;
        // startBoat becomes null when the boat lands, after carrying the player more than 64
        // pixels.
        for (int i = 0; level.startBoat != null; i++) {
            if (i == 300) fail("the boat does not land");
            tick(1);
        }
        assertTrue(boat.tileX > x + 64);
        assertFalse(player.hasInput);
        press('3');
        land(player);
        // Ashore means at least column 6 (x 96), at ground height 56.
        assertTrue("ashore", player.tileX >= 6 * 16);
        assertEquals(56, player.tileY);

        LevelScreen coast3 = play(2);
        Player2 rider = coast3.player;
        rider.setPosition(600, 40);    // on the jetty before the boat
        holdUntil(RIGHT, () -> rider.state == 2);
        BouncingHazard ship = coast3.endBoat;
        x = ship.tileX;
        tick(10);
        // Once aboard the end boat, the game steers again and the boat moves on.
        assertTrue(rider.hasInput);
        assertTrue(ship.tileX > x);
        assertEquals(TextResources.getText(41), coast3.messageText);
        waitFor(SaveSlotScreen.class, 300);
        assertEquals(3, LevelScreen.levelNumber);
    }

    @Test
    public void walkingOffTheRightEdgeOpensTheSaveScreenAndReturnLoadsTheNextLevel() throws Exception {
        LevelScreen level = play(1);
        level.player.setPosition(640, 56);
        // Phase 2 follows walking off the right edge; message 41 and the save screen follow, with
        // levelNumber already at 2.
        holdUntil(RIGHT, () -> level.phase == 2);
        assertEquals(TextResources.getText(41), level.messageText);
        SaveSlotScreen save = waitFor(SaveSlotScreen.class, 100);
        assertEquals(2, LevelScreen.levelNumber);
        // The return command on the shown List loads the next level, a new LevelScreen 45 columns
        // wide.
        save.commandAction(save.returnCommand, shown(List.class));
        LevelScreen next = waitFor(LevelScreen.class, 2000);
        assertNotSame(level, next);
        assertEquals(45, next.mapCols);
    }

    @Test
    public void fallingIntoAGapCostsALifeAndRestartsTheLevelAndWithNoneLeftTheGameIsOver() throws Exception {
        LevelScreen level = play(1);
        Player2 player = level.player;
        player.setPosition(484, 56);    // before gap B
        // A lost life replaces the player object, so holdUntil waits for a different one; the new
        // player starts left of x 0 for its walk-in.
        holdUntil(RIGHT, () -> level.player != player);
        assertEquals(1, LevelScreen.livesLeft);
        assertTrue("back at the start", level.player.tileX < 0);

        // With no lives left, another fall keeps the same player and sets phase 1 with message 40.
        LevelScreen.livesLeft = 0;
        for (int i = 0; level.player.hasInput; i++) {
            if (i == 100) fail("no walk-in");
            tick(1);
        }
        Player2 last = level.player;
        last.setPosition(484, 56);
        holdUntil(RIGHT, () -> level.phase == 1);
        assertSame(last, level.player);
        assertEquals(TextResources.getText(40), level.messageText);
    }

    @Test
    public void aSoftKeyOpensTheMenuOverTheLevelAndTheOtherReturnsToIt() throws Exception {
        LevelScreen level = play(1);
        press(SOFT_LEFT);
        MainMenu menu = (MainMenu) canvas.currentScreen;
        assertSame(level, menu.parentScreen);
        press(SOFT_RIGHT);
        assertSame(level, canvas.currentScreen);
        // Clearing dirty before showNotify checks that showing the canvas again marks the level to
        // redraw.
        level.dirty = false;
        canvas.showNotify();
        assertTrue("shown again, the level draws its HUD over the menu's", level.dirty);
        long clock = level.clock;
        tick(1);
        assertTrue("the level runs on", level.clock > clock);
    }

    @Test
    public void isWalkableReadsTheTileFlagsInsideTheMapAndTheDefaultsOutside() throws Exception {
        LevelScreen level = startLevel(1);
        // flags 0 solid, 1 ladder, 4 wall at: ground, ladder, ladder top, wall, water, air
        int[][] cells = {{0, 5}, {9, 3}, {9, 2}, {25, 2}, {15, 5}, {0, 0}};
        // S, L and W stand for flags 0, 1 and 4 in the table above; an empty string expects all
        // three false.
        String[] flags = {"S", "L", "SL", "W", "", ""};
        for (int c = 0; c < cells.length; c++) {
            assertEquals(flags[c].contains("S"), level.isWalkable((byte) 0, cells[c][0], cells[c][1]));
            assertEquals(flags[c].contains("L"), level.isWalkable((byte) 1, cells[c][0], cells[c][1]));
            assertEquals(flags[c].contains("W"), level.isWalkable((byte) 4, cells[c][0], cells[c][1]));
        }
        // Cells one step outside each edge must return defaultWalkable for every flag 0 to 4.
        int[][] outside = {{-1, 5}, {level.mapCols, 5}, {0, -1}, {0, level.mapRows}};
        for (int[] cell : outside)
            for (byte f = 0; f < 5; f++)
                assertEquals(LevelScreen.defaultWalkable[f], level.isWalkable(f, cell[0], cell[1]));
    }

    static void land(Player2 player) {
        for (int i = 0; player.state != 0; i++) {
            if (i == 100) fail("does not land");
            tick(1);
        }
    }

    /** Whether a dropped (falling) pickup of that kind is in the level. */
    static boolean dropped(LevelScreen level, int kind) {
        for (Pickup p : objects(level, Pickup.class)) if (p.kind == kind && p.falling) return true;
        return false;
    }

    /** The 7x5 pixels of the HUD's digits at x. */
    static int[] digits(Image screen, int x) {
        int[] pixels = new int[35];
        // Reads a 7x5 block at y 74 with scan length 7, so each row fills 7 of the 35 entries.
        screen.getRGB(pixels, 0, 7, x, 74, 7, 5);
        return pixels;
    }
}
