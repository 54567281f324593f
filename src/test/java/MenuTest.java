/*
 * Checks the alternate main menu that game.jad yields, the pages behind its entries, and the
 * settings and name those pages store, all on one screen started once. The tests run in name
 * order. back returns from a page with LEFT_SOFT and resets selectedIndex to 0 by reflection. That
 * reset matters because a_ reads selectedIndex and expects wrapping from 0.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The alternate main menu (URL_ECAP_GMG set) and the pages it opens. Each test starts and ends on
 * the main menu with entry 0 selected.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static GameScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        screen = Game.toMenu("game.jad");
        Thread.sleep(100);
    }

    private static void back() throws Exception {
        // Lists (levels, high scores) drop keys until their bar is shown.
        if (GameScreen.screenState == 9 || ((Byte) Game.get(screen, "menuPage")).intValue() == 5) {
            Game.listKey(Game.LEFT_SOFT);
        } else {
            Game.key(Game.LEFT_SOFT);
        }
        // keyWhen has already waited 60 ms after the key, so state 3 is expected straight away.
        assertEquals(3, GameScreen.screenState);
        Game.set(screen, "selectedIndex", (byte) 0);
    }

    @Test
    public void a_altListHasHighScoresAndMoreGames() throws Exception {
        assertSame(GameStrings.altMainMenuItems, screen.menuItems);
        Game.key(Game.UP);
        // UP from entry 0 wraps to 8, and DOWN from 8 wraps back to 0, so the list has nine
        // entries.
        assertEquals(8, ((Byte) Game.get(screen, "selectedIndex")).intValue());
        Game.key(Game.DOWN);
        assertEquals(0, ((Byte) Game.get(screen, "selectedIndex")).intValue());
    }

    @Test
    public void b_helpAndAboutPage() throws Exception {
        Game.choose(4);
        assertEquals(8, GameScreen.screenState);
        // More than one page is needed for DOWN and UP to turn visibly between pages 0 and 1.
        assertTrue(screen.helpText.pageCount > 1);
        Game.key(Game.DOWN);
        assertEquals(1, screen.helpText.page);
        Game.key(Game.UP);
        assertEquals(0, screen.helpText.page);
        back();
        Game.choose(7);
        // Entry 7 fills helpString, and the text must hold the version line with its newline.
        assertTrue(screen.helpString.indexOf("Version\n1.0.0") >= 0);
        back();
    }

    @Test
    public void c_settingsToggleAndAreStored() throws Exception {
        Game.choose(5);
        // FIRE on the first settings row turns directionMode1 off and stores "1" under value in
        // the ctrl store; the map row stores under smap.
        Game.key(Game.FIRE);
        assertFalse(GameScreen.directionMode1);
        assertEquals("1", Game.record("ctrl", "value"));
        Game.keys(Game.DOWN, Game.FIRE);
        assertFalse(GameConfig.mapOn);
        assertEquals("1", Game.record("ctrl", "smap"));
        boolean muted = SoundManager.muted;
        Game.keys(Game.DOWN, Game.FIRE);
        assertEquals(!muted, SoundManager.muted);
        // UP, FIRE twice switches map and then direction back on, and value is stored as "0"
        // again. Sound is left toggled.
        Game.keys(Game.UP, Game.FIRE, Game.UP, Game.FIRE);
        assertTrue(GameScreen.directionMode1 && GameConfig.mapOn);
        assertEquals("0", Game.record("ctrl", "value"));
        back();
    }

    @Test
    public void d_levelListsStopAtTheUnlockedLevel() throws Exception {
        // The unlock counts set here bound the cursors. Six DOWN presses stop at levelCursor 2 in
        // the story list and at 1 in the death list, while six UP presses stop at 0.
        Game.set(screen, "unlockedLevels", (byte) 2);
        Game.set(screen, "deathUnlocked", (byte) 1);
        Game.choose(1);
        assertEquals(9, GameScreen.screenState);
        assertEquals(0, screen.gameMode);
        for (int i = 0; i < 6; i++) {
            Game.listKey(Game.UP);
        }
        assertEquals(0, ((Integer) Game.get(screen, "levelCursor")).intValue());
        for (int i = 0; i < 6; i++) {
            Game.listKey(Game.DOWN);
        }
        assertEquals(2, ((Integer) Game.get(screen, "levelCursor")).intValue());
        back();
        Game.choose(2);
        assertEquals(1, screen.gameMode);
        for (int i = 0; i < 6; i++) {
            Game.listKey(Game.DOWN);
        }
        assertEquals(1, ((Integer) Game.get(screen, "levelCursor")).intValue());
        back();
    }

    @Test
    public void e_highScoresListAndDetailPage() throws Exception {
        Game.choose(3);
        assertEquals(5, ((Byte) Game.get(screen, "menuPage")).intValue());
        Game.listKey(Game.DOWN);
        // DOWN moves cursorRow to 1. FIRE opens its detail page (highScoreState 1), and LEFT_SOFT
        // goes back to the list for back to leave.
        assertEquals(1, screen.cursorRow);
        Game.listKey(Game.FIRE);
        assertEquals(1, screen.highScoreState);
        Game.listKey(Game.LEFT_SOFT);
        assertEquals(0, screen.highScoreState);
        back();
    }

    @Test
    public void f_moreGamesOpensTheLinkThroughThePlatform() throws Exception {
        final StringBuffer requested = new StringBuffer();
        org.microemu.app.ui.Message.addListener((level, title, text, error) -> requested.append(text));
        Game.choose(6);
        // The emulator reports the platform request as a message, and the test waits for the link
        // text to appear in it. The menu stays on screen 3.
        Game.waitFor("the platform request", () -> requested.indexOf("http://www.sampleworks.example/more") >= 0);
        assertEquals(3, GameScreen.screenState);
    }

    @Test
    public void g_newGameAsksThenStoresTheEnteredName() throws Exception {
        // With progress past level 0, New Game first asks for confirmation (screen 7, confirmState
        // 1), and FIRE goes on to name entry on menuPage 6.
        Game.set(screen, "unlockedLevels", (byte) 3);
        Game.choose(0);
        assertEquals(7, GameScreen.screenState);
        assertEquals(1, screen.confirmState);
        Game.key(Game.FIRE);
        assertEquals(6, ((Byte) Game.get(screen, "menuPage")).intValue());
        // These keys enter the name "C?A"; RIGHT_SOFT saves it under player in the playerName
        // store and starts the game.
        Game.keys(Game.DOWN, Game.DOWN, Game.RIGHT, Game.UP, Game.UP, Game.RIGHT_SOFT);
        assertEquals("C?A", screen.playerName);
        assertEquals("C?A", Game.record("playerName", "player"));
        Game.waitForState(4);
        // The new game opens story level 0 in story mode.
        assertEquals(0, screen.currentLevel);
        assertEquals(0, screen.gameMode);
    }
}
