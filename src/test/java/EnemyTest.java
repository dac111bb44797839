/*
 * Steps real levels through GameHarness, one tick at a time, and checks enemy movement, hits,
 * drops and the boss fight by reading the game's fields directly. Each test begins with play,
 * which resets lives, coins, score, power and weapon before loading, so values set afterwards,
 * such as coinCount, hold only for that test. The helpers find objects through
 * GameHarness.objects, which searches the active list and every grid cell, so enemies not yet
 * woken are found too.
 */
import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * Enemies and the boss, on the layout of data/levels: in level 1 a jumping fish in gap A (x 248),
 * a walking troll from x 320 (2 hits), a spider crawling beside the wall at x 384, a shooter at
 * x 464 (2 hits); in level 8 the boss at x 776 over the water.
 */
public class EnemyTest extends GameHarness {

    @Test
    public void enemiesWalkCrawlJumpAndShootAndTouchingOneCostsACoinOrWithoutCoinsTheLife() throws Exception {
        LevelScreen level = play(1);
        WalkingEnemy walker = first(level, WalkingEnemy.class);
        TurningEnemy crawler = first(level, TurningEnemy.class);
        JumpingEnemy jumper = first(level, JumpingEnemy.class);
        ShooterEnemy shooter = first(level, ShooterEnemy.class);
        Player2 player = level.player;
        // One coin means the first enemy contact takes the coin and leaves the player flashing
        // instead of losing the life.
        LevelScreen.coinCount = 1;
        player.setPosition(280, 56);    // between gap A and the walker
        // jumperTop starts at the spawn height and keeps the smallest tileY seen; y grows
        // downward, so "jumps" needs the fish more than 32 pixels above where it began.
        int walkerX = walker.tileX, crawlerY = crawler.tileY, jumperY = jumper.tileY, jumperTop = jumperY;
        boolean shot = false;
        for (int i = 0; i < 40; i++) {
            tick(1);
            jumperTop = Math.min(jumperTop, jumper.tileY);
            // Comparing the owner with the shooter keeps the player's own axe, also a Projectile,
            // from counting as a shot.
            for (Projectile p : objects(level, Projectile.class)) shot |= p.owner == shooter;
        }
        assertTrue("walks", walker.tileX < walkerX);
        assertTrue("crawls", crawler.tileY != crawlerY);
        assertTrue("jumps", jumperTop < jumperY - 32);
        assertTrue("shoots", shot);
        assertEquals("the walker took a coin", 0, LevelScreen.coinCount);
        assertTrue(player.hurt);

        holdUntil(LEFT, () -> player.tileX <= 260);    // at the edge of gap A, above the jumper
        // State 5 is what the test name calls losing the life with no coins left; the 200-tick
        // bound leaves room for the flashing from the first hit, 60 ticks in the last test, to run
        // out first.
        for (int i = 0; player.state != 5; i++) {
            if (i == 200) fail("the jumper does not hit");
            tick(1);
        }
    }

    @Test
    public void theAxeHurtsATwoHitEnemyThenKillsItWithSmokeAndDrops() throws Exception {
        LevelScreen level = play(1);
        WalkingEnemy walker = first(level, WalkingEnemy.class);
        level.player.setPosition(280, 56);
        tick(1);    // the axe in hand follows
        // throwAxesUntil stops at the first state change, so the asserts see the walker right
        // after one hit.
        throwAxesUntil(level, () -> walker.state != WalkingEnemy.FREE);
        assertEquals(WalkingEnemy.HURT, walker.state);
        assertEquals(1, walker.hitsLeft);
        throwAxesUntil(level, () -> walker.state == WalkingEnemy.DEAD);
        assertFalse(walker.active);
        Creature smoke = null;
        // The last Creature found at exactly the walker's coordinates is taken as its smoke.
        for (Creature c : objects(level, Creature.class)) if (c.tileX == walker.tileX && c.tileY == walker.tileY) smoke = c;
        assertNotNull(smoke);
        // One drop per hit taken: two hits, two pickups in flight.
        assertEquals(2, drops(level));
        tick(3);
        // The smoke art has three frames: frame 1 after 3 ticks, and gone 6 ticks later.
        assertEquals("the smoke plays its frames", 1, smoke.getFrame());
        tick(6);
        assertFalse("and goes after the last", smoke.active);
    }

    @Test
    public void theBossWalksThePlayerInSpeaksSinksWhenHitInItsAttackFrameAndTheStoryEndsTheGame() throws Exception {
        LevelScreen level = play(8);
        BossEnemy boss = first(level, BossEnemy.class);
        Player2 player = level.player;
        LevelScreen.coinCount = 9;    // fireballs cost coins
        LevelScreen.score = 321;
        player.setPosition(640, 56);
        holdUntil(RIGHT, () -> player.hasInput);
        assertEquals(8, player.input);
        for (int i = 0; level.overlay == null; i++) {
            if (i == 100) fail("the boss does not speak");
            tick(1);
        }
        // field reads the overlay's private text by reflection.
        assertEquals(TextResources.getText(5), field(level.overlay, "text"));
        assertTrue(level.cameraLocked);
        assertFalse(player.hasInput);
        for (int page = 0; level.overlay != null; page++) {
            if (page == 5) fail("the boss's words do not close");
            press(SELECT);
        }
        // Frame 0 is awaited so that the direct onHit below lands outside the attack frame and
        // leaves all 3 hit points.
        for (int i = 0; boss.getFrame() != 0; i++) {
            if (i == 100) fail("the boss keeps its attack frame");
            tick(1);
        }
        boss.onHit(0, 0);
        assertEquals("a hit outside the attack frame", 3, boss.hitPoints);

        for (int i = 0; boss.state != 3; i++) {
            if (i == 1000) fail("the boss does not sink");
            // Axes are thrown only while the boss shows frame 1, its attack frame, and the player
            // holds one; state 3 is the sinking the test name describes.
            if (boss.getFrame() == 1 && player.shot != null) press('0');
            else tick(1);
        }
        int y = boss.tileY;
        tick(1);
        assertTrue(boss.tileY > y);
        // The story must still be current 30 ticks later, then give way to the splash, with the
        // score 321 kept as the high score.
        TextScrollScreen story = waitFor(TextScrollScreen.class, 100);
        tick(30);
        assertSame("the closing story scrolls", story, canvas.currentScreen);
        waitFor(SplashScreen.class, 1000);
        assertEquals(321, MainMenu.highScore);
    }

    @Test
    public void anEnemyDropsOnePickupPerHitItTakesUpToThreeAndOnlyOnce() throws Exception {
        LevelScreen level = play(1);
        JumpingEnemy fish = first(level, JumpingEnemy.class);    // 1 hit, only in the air
        // hitsLeft still 1 shows that this hit, with the fish not yet jumping, was ignored.
        fish.onHit(0, 0);
        assertEquals(1, fish.hitsLeft);
        // y grows downward, so a tileY above spawnY being smaller means the fish is in the air.
        for (int i = 0; fish.tileY >= fish.spawnY; i++) {
            if (i == 60) fail("the fish does not jump");
            tick(1);
        }
        fish.onHit(0, 0);
        assertFalse(fish.active);
        // Counts add up across the test because no tick runs between hits to let earlier pickups
        // land.
        assertEquals(1, drops(level));

        // A shooter built with 3 hits drops one pickup per hit: 1 + 3 = 4.
        ShooterEnemy shooter = new ShooterEnemy((byte) 19, 600, 56, 3);
        for (int hit = 0; hit < 3; hit++) shooter.onHit(0, 0);
        assertFalse(shooter.active);
        assertEquals(4, drops(level));

        // This troll takes 5 hits, but its drops stop at three: 4 + 3 = 7.
        WalkingEnemy troll = new WalkingEnemy((byte) 11, 500, 56, 8, 5);
        for (int hit = 0; hit < 4; hit++) troll.onHit(0, 0);
        assertEquals(WalkingEnemy.HURT, troll.state);
        troll.onHit(0, 0);
        assertEquals(WalkingEnemy.DEAD, troll.state);
        assertEquals("at most three", 7, drops(level));
        // Reactivated and killed again, the troll drops nothing more, so the count stays 7.
        troll.reactivate();
        for (int hit = 0; hit < 5; hit++) troll.onHit(0, 0);
        assertEquals(WalkingEnemy.DEAD, troll.state);
        assertEquals("only once", 7, drops(level));

        TurningEnemy spider = first(level, TurningEnemy.class);    // 1 hit
        spider.onHit(0, 0);
        assertFalse(spider.active);
        assertEquals(8, drops(level));
    }

    @Test
    public void aHitWithCoinsCostsOneKickedAwayFromTheHitterAndFlashingIgnoresHitsForThreeSeconds() throws Exception {
        LevelScreen level = play(1);
        Player2 player = level.player;
        LevelScreen.coinCount = 2;
        // The hitter stands 20 pixels left of the player, so the lost coin is kicked right at plus
        // KICK_SPEED.
        player.onHit(player.tileX - 20, player.tileY);
        assertEquals(1, LevelScreen.coinCount);
        assertEquals("kicked right, away from the hitter", Pickup.KICK_SPEED, kickedCoin(level).velocityX);
        player.onHit(player.tileX + 20, player.tileY);
        assertEquals("ignored while flashing", 1, LevelScreen.coinCount);
        boolean visible = player.isVisible();
        tick(1);
        assertNotEquals("flashes", visible, player.isVisible());
        // Hurt lasts 60 ticks from the hit: still true after 59, false after 60.
        tick(58);
        assertTrue(player.hurt);
        tick(1);
        assertFalse(player.hurt);
        assertTrue(player.isVisible());
        // After the flashing, a hit from the right sends the last coin left, and the player's
        // state stays 0.
        player.onHit(player.tileX + 20, player.tileY);
        assertEquals(0, LevelScreen.coinCount);
        assertEquals("kicked left", -Pickup.KICK_SPEED, kickedCoin(level).velocityX);
        assertEquals(0, player.state);
    }

    /** Throws the axe whenever the player holds one, until done. */
    static void throwAxesUntil(LevelScreen level, BooleanSupplier done) {
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i == 100) fail("no hit");
            // press also runs one tick, so each pass advances the game by one tick; without an axe
            // in hand the loop ticks until one is back.
            if (level.player.shot != null) press('0');
            else tick(1);
        }
    }

    /** Pickups launched by a killed enemy, until they land. */
    static int drops(LevelScreen level) {
        int n = 0;
        for (Pickup p : objects(level, Pickup.class)) if (p.launched && !p.falling) n++;
        return n;
    }

    static <T> T first(LevelScreen level, Class<T> type) {
        // get(0) throws when no object of the type exists; first means first in search order,
        // active objects before grid cells.
        return objects(level, type).get(0);
    }

    static Pickup kickedCoin(LevelScreen level) {
        Pickup newest = null;
        // The falling coin of kind 6 found last in search order is taken as the newest kicked one.
        for (Pickup p : objects(level, Pickup.class)) if (p.kind == 6 && p.falling) newest = p;
        return newest;
    }
}
