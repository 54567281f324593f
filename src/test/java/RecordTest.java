/*
 * Clears story level 1 again and again on one screen, and checks how its three-slot table
 * (levelSteps[0] with levelNames[0]) takes a 6-step result and what the rms store holds. The tests
 * build on one another in name order: c_ leaves the table 5, 6, 7, which d_ leaves unchanged and
 * e_ expects to survive a restart.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * High-score records made by clearing step-counted story levels, and what a restart keeps.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RecordTest {
    static GameScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        screen = Game.toMenu("game.jad");
        Game.set(screen, "unlockedLevels", (byte) 16);
        // Set only on the field, so it is never stored; e_ writes it to the playerName store
        // itself before restarting.
        screen.playerName = "ZED";
    }

    /**
     * Clears story level 1 in its 6 steps and leaves on the clear screen.
     */
    private static void clearLevelOne() throws Exception {
        Game.chooseLevel(0, 1);
        Game.enterPlay();
        Game.walk("ee");
        Game.key(Game.FIRE);
        Game.waitFor("play", () -> GameScreen.subState == 2);
        Game.walk("ee");
        Game.talk();
        Game.walk("ee");
        Game.waitForState(6);
    }

    @Test
    public void a_clearingAStepCountedLevelMakesANewRecord() throws Exception {
        clearLevelOne();
        assertTrue(screen.newRecord);
        assertEquals(6, screen.levelSteps[0][0]);
        assertEquals("ZED", screen.levelNames[0][0]);
        assertNull(screen.levelNames[0][1]);
        // Only the first slot is filled, with "6,ZED"; the rest of the string is 3 + 36 = 39
        // separators.
        assertEquals("6,ZED;;;" + repeat(";", 36), Game.record("rms", "record"));
        Game.nextLevelThenMenu();
        // newRecord is cleared again once the next level is entered.
        assertFalse(screen.newRecord);
    }

    @Test
    public void b_highScoreDetailPageShowsTheStage() throws Exception {
        Game.choose(3);
        Game.listKey(Game.FIRE);
        assertEquals(1, screen.highScoreState);
        Game.listKey(Game.LEFT_SOFT);
        Game.listKey(Game.LEFT_SOFT);
        Game.waitForState(3);
    }

    @Test
    public void c_aBetterResultMovesTheOthersDown() throws Exception {
        // Seeded 5, 7 and an empty slot. 6 beats 7 but not 5, so it goes in at index 1 and pushes
        // 7 and BBB into the empty slot.
        screen.levelSteps[0] = new short[]{5, 7, 0};
        screen.levelNames[0] = new String[]{"AAA", "BBB", null};
        clearLevelOne();
        assertTrue(screen.newRecord);
        assertArrayEquals(new short[]{5, 6, 7}, screen.levelSteps[0]);
        assertArrayEquals(new String[]{"AAA", "ZED", "BBB"}, screen.levelNames[0]);
        Game.nextLevelThenMenu();
    }

    @Test
    public void d_aWorseResultOnAFullTableStaysOut() throws Exception {
        String saved = Game.record("rms", "record");
        // Only the steps are replaced. The full table 2, 3, 6 is not beaten by a tied 6, so
        // neither the table nor the stored record changes.
        screen.levelSteps[0] = new short[]{2, 3, 6};
        clearLevelOne();
        assertFalse(screen.newRecord);
        assertArrayEquals(new short[]{2, 3, 6}, screen.levelSteps[0]);
        assertEquals(saved, Game.record("rms", "record"));
        Game.nextLevelThenMenu();
    }

    @Test
    public void e_restartKeepsProgressNameSettingsAndRecords() throws Exception {
        Game.choose(5);
        // FIRE turns direction mode off, DOWN and FIRE turn the map off, and LEFT_SOFT leaves the
        // settings page.
        Game.keys(Game.FIRE, Game.DOWN, Game.FIRE, Game.LEFT_SOFT);
        assertFalse(GameConfig.mapOn);
        assertFalse(GameScreen.directionMode1);
        RmsStore names = new RmsStore();
        names.open("playerName");
        names.put("player", "ZED");
        names.close();
        // restart sets mapOn and directionMode1 back to true before building the new screen, so
        // reading false afterwards shows the stored settings were loaded.
        GameScreen restarted = Game.restart();
        assertNotSame(screen, restarted);
        assertFalse(GameConfig.mapOn);
        assertFalse(GameScreen.directionMode1);
        assertEquals("ZED", restarted.playerName);
        assertEquals(16, ((Byte) Game.get(restarted, "unlockedLevels")).intValue());
        assertArrayEquals(new short[]{5, 6, 7}, restarted.levelSteps[0]);
        assertArrayEquals(new String[]{"AAA", "ZED", "BBB"}, restarted.levelNames[0]);
        // The death-mode table (index 1) stays empty.
        assertNull(restarted.levelNames[1][0]);
    }

    private static String repeat(String s, int n) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < n; i++) {
            b.append(s);
        }
        return b.toString();
    }
}
