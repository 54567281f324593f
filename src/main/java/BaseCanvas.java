import javax.microedition.lcdui.Canvas;

/**
 * The full-screen canvas GameScreen draws on.
 */
public abstract class BaseCanvas extends Canvas {
    protected BaseCanvas() {
        setFullScreenMode(true);
    }
}
