/*
 * Drives whole levels through the headless emulator with the Game helper. Each test picks a level
 * from a list, plays it with key presses, and asserts on GameScreen's static screenState and
 * subState and on the hero's fields. All tests share the one screen started in start, and they run
 * in name order. A test that stops anywhere but the main menu (state 3) leaves the next test's
 * chooseLevel waiting until it times out.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Levels loaded, played, failed and cleared as GameScreen drives the engine. Each test starts on
 * the main menu and leaves on it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EngineTest {
    static GameScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        screen = Game.toMenu("game.jad");
        // Set by reflection so that the list cursors in chooseLevel can reach later story and
        // death levels without clearing the earlier ones first.
        Game.set(screen, "unlockedLevels", (byte) 16);
        Game.set(screen, "deathUnlocked", (byte) 16);
    }

    @Test
    public void a_storyLevelPlaysToItsClearScreenAndOnIntoTheNext() throws Exception {
        Game.chooseLevel(0, 1);
        Game.enterPlay();
        Game.walk("ee");
        // After two moves the level stops on state 15; FIRE dismisses it, and play resumes at
        // subState 2.
        assertEquals(15, GameScreen.screenState);
        Game.key(Game.FIRE);
        Game.waitFor("play", () -> GameScreen.subState == 2);
        Game.walk("ee");
        Game.talk();
        Game.walk("ee");
        Game.waitForState(6);
        // Six moves in all: ee, ee and ee across the three walk calls.
        assertEquals(6, screen.lastSteps);
        Game.key(Game.FIRE);
        Game.waitForState(4);
        assertEquals(2, screen.currentLevel);
        // Game.record reopens the rms store, so RmsStore's static reader reads it and not a store
        // the game opened.
        assertEquals("16", Game.record("rms", "plan"));
        // leaveToMenu starts from play, so the next level's title screen is first played into.
        Game.enterPlay();
        Game.leaveToMenu();
    }

    @Test
    public void b_theDoorTakesAKey() throws Exception {
        Game.chooseLevel(0, 2);
        Game.enterPlay();
        Game.walk("seee");
        // Three east moves leave the hero at x 3. The later e spends the key while x stays 3, and
        // only then does eee lead on to the clear.
        assertEquals(3, screen.player.x);
        Game.walk("ns");
        assertEquals(1, screen.player.keys);
        Game.walk("e");
        assertEquals(0, screen.player.keys);
        assertEquals(3, screen.player.x);
        Game.walk("eee");
        Game.waitForState(6);
        Game.nextLevelThenMenu();
    }

    @Test
    public void c_bombBreaksTheWallAndRemovesTheGuard() throws Exception {
        Game.chooseLevel(0, 3);
        Game.enterPlay();
        Game.walk("ee");
        assertEquals(1, screen.player.bombs);
        // 0 is key code 48, the bomb key. The count drops from 1 to 0, and after walking back west
        // a second 0 leaves no entity at index 1.
        Game.walk("e0");
        assertEquals(0, screen.player.bombs);
        Game.walk("ww0");
        assertNull(screen.mapManager.getPlayer((byte) 1));
        Game.walk("eeeee");
        Game.waitForState(6);
        // Ten moves: ee, e, ww and eeeee. The two bomb presses are not counted as steps.
        assertEquals(10, screen.lastSteps);
        Game.nextLevelThenMenu();
    }

    @Test
    public void d_seenByAGuardThenRetryThenBackToTheMenu() throws Exception {
        Game.chooseLevel(0, 4);
        Game.enterPlay();
        Game.walk("sse");
        Game.waitForState(5);
        // FIRE on state 5 retries the level from its title, and the hero starts again at x 1.
        Game.key(Game.FIRE);
        Game.enterPlay();
        assertEquals(1, screen.player.x);
        Game.walk("sse");
        Game.waitForState(5);
        // LEFT_SOFT on the same state gives up to the main menu instead.
        Game.key(Game.LEFT_SOFT);
        Game.waitForState(3);
    }

    @Test
    public void e_alarmScriptFailsTheLevel() throws Exception {
        Game.chooseLevel(0, 5);
        Game.enterPlay();
        Game.walk("ss");
        Game.talk();
        Game.waitForState(5);
        Game.key(Game.LEFT_SOFT);
        Game.waitForState(3);
    }

    @Test
    public void f_pauseMenuRestartsTheLevel() throws Exception {
        Game.chooseLevel(0, 2);
        Game.enterPlay();
        Game.walk("ee");
        // RIGHT_SOFT opens the pause menu. Entry 1 restarts the level, so the two east moves and
        // any key picked up are undone.
        Game.key(Game.RIGHT_SOFT);
        assertTrue(GameScreen.pauseMenuShown);
        Game.pick("selectedIndex", 1);
        Game.enterPlay();
        assertEquals(1, screen.player.x);
        assertEquals(0, screen.player.keys);
        Game.leaveToMenu();
    }

    @Test
    public void g_deathModeCountsStepsAndFailsWhenTheyRunOut() throws Exception {
        Game.chooseLevel(1, 0);
        Game.waitForState(4);
        Game.key(Game.FIRE);
        // Death level 0 shows screen 102 between the title and the script, so enterPlay's steps
        // are done by hand here.
        assertEquals(102, GameScreen.screenState);
        // Some pixel, with alpha masked off by 0xffffff, must have the RGB value 0xFFFF00.
        assertTrue(java.util.Arrays.stream(Game.paint()).anyMatch(p -> (p & 0xffffff) == 0xFFFF00));
        Game.key(Game.FIRE);
        Game.talk();
        Game.waitFor("play", () -> GameScreen.subState == 2);
        assertEquals(117 + 6, screen.stepsLeft);
        // One step left means a single move takes the count to 0 and fails the level into state 5.
        screen.stepsLeft = 1;
        Game.walk("e");
        assertEquals(0, screen.stepsLeft);
        Game.waitForState(5);
        Game.key(Game.LEFT_SOFT);
        Game.waitForState(3);
    }

    @Test
    public void h_deathSpecialMapsAndPictureShows() throws Exception {
        Game.chooseLevel(1, 3);
        Game.enterPlay();
        short stepsLeft = screen.stepsLeft;
        Game.walk("sseeenneess");
        // These eleven moves leave stepsLeft unchanged, whereas on level 0 a move took it from 1
        // to 0.
        assertEquals(stepsLeft, screen.stepsLeft);
        Game.waitForState(6);
        Game.key(Game.FIRE);
        Game.waitForState(4);
        // Each death clear advances deathLevel by one: 3 to 4, 7 to 8 and 11 to 12.
        assertEquals(4, screen.deathLevel);
        Game.enterPlay();
        Game.leaveToMenu();
        Game.chooseLevel(1, 7);
        Game.enterPlay();
        Game.walk("eeeeesswwwww");
        Game.waitForState(6);
        Game.key(Game.FIRE);
        Game.waitForState(4);
        assertEquals(8, screen.deathLevel);
        Game.enterPlay();
        Game.leaveToMenu();
        Game.chooseLevel(1, 11);
        Game.waitForState(101);
        // Moving showStartTime 21000 ms back makes screen 101 see that much more elapsed time, so
        // it goes on to state 6 without the real wait.
        screen.showStartTime -= 21000;
        Game.waitForState(6);
        Game.key(Game.FIRE);
        Game.waitForState(4);
        assertEquals(12, screen.deathLevel);
        Game.enterPlay();
        Game.leaveToMenu();
    }

    @Test
    public void i_levelZeroStoryPopupDialogueAndFadeOn() throws Exception {
        Game.chooseLevel(0, 0);
        Game.waitForState(4);
        Game.key(Game.FIRE);
        assertEquals(99, GameScreen.screenState);
        // State 99 takes FIRE presses until it gives way to the script.
        while (GameScreen.screenState == 99) {
            Game.key(Game.FIRE);
        }
        Game.talk();
        java.util.Vector opening = (java.util.Vector) screen.actionHandler.scripts.elementAt(0);
        java.util.Set<Object> speakers = new java.util.HashSet<Object>();
        for (int i = 0; i < opening.size(); i++) {
            // Element 1 of each entry in the first script is taken as the speaker; the opening
            // must have exactly two distinct ones.
            speakers.add(((Object[]) opening.elementAt(i))[1]);
        }
        assertEquals(2, speakers.size());
        Game.waitFor("play", () -> GameScreen.subState == 2);
        assertEquals(-1, screen.lastSteps);
        Game.walk("sssseeee");
        Game.talk();
        // The fade at subState 13 comes before level 1's title screen.
        Game.waitFor("the fade", () -> GameScreen.subState == 13);
        Game.waitForState(4);
        assertEquals(1, screen.currentLevel);
        Game.enterPlay();
        Game.leaveToMenu();
    }

    @Test
    public void j_clearingLevel16LeadsToTheEndingAndCredits() throws Exception {
        Game.chooseLevel(0, 16);
        Game.enterPlay();
        Game.walk("sssseeee");
        Game.talk();
        Game.waitForState(6);
        Game.key(Game.FIRE);
        Game.waitForState(100);
        // State 100 is paged with FIRE until it leaves for state 12. That state runs until
        // creditsDone, read by reflection, turns true.
        while (GameScreen.screenState == 100) {
            Game.key(Game.FIRE);
        }
        assertEquals(12, GameScreen.screenState);
        Game.waitFor("the credits", () -> (Boolean) Game.get(screen, "creditsDone"));
        Game.key(Game.FIRE);
        Game.waitForState(3);
    }

    @Test
    public void k_overviewMapFollowsTheSettingAndTheBackgroundPauses() throws Exception {
        Game.chooseLevel(0, 1);
        Game.enterPlay();
        // The overview map's corner tile, a wall, is drawn only with Map On.
        int corner = 3 * 128 + 125 - 9 * 2;
        assertEquals(0x808080, Game.paint()[corner] & 0xffffff);
        GameConfig.mapOn = false;
        assertNotEquals(0x808080, Game.paint()[corner] & 0xffffff);
        GameConfig.mapOn = true;
        // hideNotify by itself opens the pause menu; after showNotify, entry 0 closes it again.
        screen.hideNotify();
        assertTrue(GameScreen.pauseMenuShown);
        screen.showNotify();
        Game.pick("selectedIndex", 0);
        assertFalse(GameScreen.pauseMenuShown);
        Game.leaveToMenu();
    }

    @Test
    public void l_keySequenceClearsTheLevel() throws Exception {
        Game.chooseLevel(0, 2);
        Game.enterPlay();
        // Eight key codes, the same four twice, clear level 2 without walking, and currentLevel
        // then reads 3.
        Game.keys(57, 55, 51, 49, 57, 55, 51, 49);
        Game.waitForState(6);
        Game.key(Game.FIRE);
        Game.waitForState(4);
        assertEquals(3, screen.currentLevel);
        Game.enterPlay();
        Game.leaveToMenu();
    }
}
