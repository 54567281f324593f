import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Main extends MIDlet {
    /**
     * Set before GameScreen is built: its constructor reads the app properties through it.
     */
    public static Main main;
    private GameScreen screen;

    public Main() {
        main = this;
    }

    protected void startApp() {
        if (this.screen == null) {
            try {
                this.screen = new GameScreen();
            } catch (Exception e) {
                report(e);
                return;
            }
            new Thread(this.screen).start();
        }
        Display.getDisplay(this).setCurrent(this.screen);
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    /**
     * Reports an exception that the game caught and carried on from.
     */
    public static void report(Exception e) {
        System.out.println("caught: " + e);
    }
}
