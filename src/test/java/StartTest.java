/*
 * Drives one game session from start to exit through the test harness, checking screen states,
 * sound and menu contents. The tests run in name order and share one screen, so each test starts
 * in the state the previous one left behind. Test a starts the game and reaches state 3 with the
 * main menu. Test b moves through the menu and its pages and returns to state 3. Test c exits from
 * there.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Start with the plain menu (no URL_ECAP_GMG): splash, loading, sound question, title, menu, quit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @Test
    public void a_startsThroughSoundQuestionToPlainMenu() throws Exception {
        GameScreen screen = Game.start("plain.jad");
        // Right after start the screen state is 0.
        assertEquals(0, GameScreen.screenState);
        Game.key(Game.FIRE);
        Game.waitForState(-1);
        assertNotNull(screen.soundManager);
        // Answering with the right soft key leaves sound unmuted and moves to state 13.
        Game.key(Game.RIGHT_SOFT);
        assertFalse(SoundManager.muted);
        assertEquals(13, GameScreen.screenState);
        Game.key(Game.FIRE);
        Game.waitForState(3);
        Thread.sleep(100);
        assertSame(GameStrings.mainMenuItems, screen.menuItems);
    }

    @Test
    public void b_plainMenuWrapsAndItsEntriesOpenTheirPages() throws Exception {
        GameScreen screen = Game.screen;
        // Selection wraps: up from the first entry lands on "Exit", and down from there returns to
        // index 0.
        Game.key(Game.UP);
        assertEquals("Exit", screen.menuItems[(Byte) Game.get(screen, "selectedIndex")]);
        Game.key(Game.DOWN);
        assertEquals(0, ((Byte) Game.get(screen, "selectedIndex")).intValue());
        // Three downs from index 0 select index 3, and fire opens state 8 with page 1.
        Game.keys(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals(8, GameScreen.screenState);
        assertEquals(1, ((Byte) Game.get(screen, "menuPage")).intValue());
        Game.key(Game.LEFT_SOFT);
        Game.keys(Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals(3, ((Byte) Game.get(screen, "menuPage")).intValue());
        // The left soft key brings a page back to the menu in state 3, which test c depends on.
        Game.key(Game.LEFT_SOFT);
        assertEquals(3, GameScreen.screenState);
    }

    @Test
    public void c_quitConfirmationEndsTheMidlet() throws Exception {
        // Left soft opens state 7, and left soft again cancels back to 3.
        Game.key(Game.LEFT_SOFT);
        assertEquals(7, GameScreen.screenState);
        Game.key(Game.LEFT_SOFT);
        assertEquals(3, GameScreen.screenState);
        Game.keys(Game.DOWN, Game.FIRE);
        assertEquals(7, GameScreen.screenState);
        Game.key(Game.FIRE);
        // Passes once the MIDlet context for Main.main is gone.
        Game.waitFor("the MIDlet to end", () -> org.microemu.MIDletBridge.getMIDletContext(Main.main) == null);
    }
}
