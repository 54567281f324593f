import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet in MicroEmulator's headless host, as Main joins GameScreen, and
 * presses keys with the device profile's codes on the display's event thread.
 */
final class Game {
    static final int UP = -1, LEFT = -2, RIGHT = -5, DOWN = -6, FIRE = -20, LEFT_SOFT = -21, RIGHT_SOFT = -22;

    static GameScreen screen;

    /**
     * Starts the MIDlet with the given JAD and returns its screen once it shows.
     */
    static GameScreen start(String jad) throws Exception {
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "--device", "game/device.xml", "--propertiesjad", jad, "Main"});
        waitFor("the game screen", () -> current() instanceof GameScreen);
        screen = (GameScreen) current();
        return screen;
    }

    /**
     * Starts and answers splash, sound question (sound off) and title, up to the main menu.
     */
    static GameScreen toMenu(String jad) throws Exception {
        start(jad);
        key(FIRE);
        waitForState(-1);
        key(LEFT_SOFT);
        waitForState(13);
        key(FIRE);
        waitForState(3);
        return screen;
    }

    /**
     * Ends the running screen's loop and builds and starts a new one as Main does, which loads
     * from the same record stores: a restart of the game. The static settings go back to their
     * defaults first, as in a new JVM.
     */
    static GameScreen restart() throws Exception {
        set(screen, "running", false);
        GameConfig.mapOn = true;
        GameScreen.directionMode1 = true;
        screen = new GameScreen();
        Display.getDisplay(Main.main).setCurrent(screen);
        new Thread(screen).start();
        key(FIRE);
        waitForState(-1);
        return screen;
    }

    /**
     * Paints the screen into an image on the display's event thread and returns its pixels.
     */
    static int[] paint() throws Exception {
        final javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(128, 149);
        final boolean[] done = {false};
        Display.getDisplay(Main.main).callSerially(() -> {
            screen.paint(image.getGraphics());
            done[0] = true;
        });
        waitFor("a paint", () -> done[0]);
        int[] pixels = new int[128 * 149];
        image.getRGB(pixels, 0, 128, 0, 0, 128, 149);
        return pixels;
    }

    static Displayable current() {
        return Display.getDisplay(Main.main).getCurrent();
    }

    /**
     * Presses and releases a key once the screen takes keys, as a player waits for the cover-in.
     */
    static void key(int code) throws Exception {
        keyWhen(code, () -> (Boolean) get(screen, "inputEnabled"));
    }

    /**
     * Presses a key on a list once its selection bar is shown; lists drop keys until then.
     */
    static void listKey(int code) throws Exception {
        keyWhen(code, () -> screen.selectionVisible && (Boolean) get(screen, "inputEnabled"));
    }

    /**
     * The check and the key run together on the display's event thread, between paints.
     */
    private static void keyWhen(int code, Condition ready) throws Exception {
        waitFor("the screen to take key " + code, () -> {
            final java.util.concurrent.CountDownLatch ran = new java.util.concurrent.CountDownLatch(1);
            final boolean[] pressed = {false};
            Display.getDisplay(Main.main).callSerially(() -> {
                try {
                    if (ready.holds()) {
                        screen.keyPressed(code);
                        screen.keyReleased(code);
                        pressed[0] = true;
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                } finally {
                    ran.countDown();
                }
            });
            ran.await();
            return pressed[0];
        });
        Thread.sleep(60);
    }

    static void keys(int... codes) throws Exception {
        for (int code : codes) {
            key(code);
        }
    }

    /**
     * Walks the hero: e, w, s and n are map directions (DOWN, UP, LEFT and RIGHT in Mode1), and 0
     * is the bomb key.
     */
    static void walk(String moves) throws Exception {
        for (int i = 0; i < moves.length(); i++) {
            key(new int[]{Game.DOWN, Game.UP, Game.LEFT, Game.RIGHT, 48}["ewsn0".indexOf(moves.charAt(i))]);
        }
    }

    /**
     * From the level title screen through the opening script into play.
     */
    static void enterPlay() throws Exception {
        waitForState(4);
        key(FIRE);
        talk();
        waitFor("play", () -> GameScreen.screenState == 2 && GameScreen.subState == 2);
    }

    /**
     * Answers spoken lines until the running script stops waiting.
     */
    static void talk() throws Exception {
        waitFor("a spoken line", () -> screen.actionHandler.currentCommand == ActionHandler.SAY);
        while (screen.actionHandler.currentCommand == ActionHandler.SAY && GameScreen.subState == 4) {
            key(FIRE);
            Thread.sleep(100);
        }
    }

    /**
     * Picks a main menu entry.
     */
    static void choose(int index) throws Exception {
        set(screen, "selectedIndex", (byte) index);
        key(FIRE);
    }

    /**
     * Picks a list entry (pause menu, level lists) once its bar is shown.
     */
    static void pick(String field, int index) throws Exception {
        set(screen, field, field.equals("selectedIndex") ? (Object) (byte) index : (Object) index);
        listKey(FIRE);
    }

    /**
     * Plays a story (gameMode 0) or death (1) level chosen from its list.
     */
    static void chooseLevel(int mode, int level) throws Exception {
        waitForState(3);
        choose(mode + 1);
        set(screen, "levelScroll", Math.max(0, level - 4));
        pick("levelCursor", level - Math.max(0, level - 4));
    }

    /**
     * From a clear screen on into the next level's play, then back to the main menu.
     */
    static void nextLevelThenMenu() throws Exception {
        key(FIRE);
        enterPlay();
        leaveToMenu();
    }

    /**
     * From play back to the main menu through the pause menu.
     */
    static void leaveToMenu() throws Exception {
        key(RIGHT_SOFT);
        pick("selectedIndex", 4);
        key(FIRE);
        waitForState(3);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    static void waitForState(int state) throws Exception {
        waitFor("screen " + state, () -> GameScreen.screenState == state);
    }

    static Object get(Object target, String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    static String record(String store, String key) throws Exception {
        RmsStore rms = new RmsStore();
        rms.open(store);
        String value = RmsStore.getString(key);
        rms.close();
        return value;
    }
}
