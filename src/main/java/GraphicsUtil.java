/*
 * Wraps a Graphics in a PixelSurface for alpha fills and flipped images.
 */
import javax.microedition.lcdui.Graphics;

public final class GraphicsUtil {
    public static PixelSurface wrap(Graphics g) {
        return new PixelSurface(g);
    }
}
