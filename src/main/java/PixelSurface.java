/*
 * Holds one Graphics and draws through it. fillPolygon builds an ARGB buffer the size of the
 * polygon's bounding box, sets the pixels whose centres fall inside, and draws that buffer as an
 * alpha image. drawImage maps a manipulation code to a Sprite transform and draws the whole image
 * with drawRegion.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Drawing with alpha and image flips over a Graphics.
 */
public final class PixelSurface {
    private final Graphics g;

    PixelSurface(Graphics g) {
        this.g = g;
    }

    /**
     * Fills the polygon with argb, blended by its top byte.
     */
    public void fillPolygon(int[] xs, int[] ys, int argb) {
        // This is the bounding box of all vertices, and xs and ys must be the same non-empty
        // length.
        int left = xs[0], top = ys[0], right = xs[0], bottom = ys[0];
        for (int i = 1; i < xs.length; i++) {
            left = Math.min(left, xs[i]);
            right = Math.max(right, xs[i]);
            top = Math.min(top, ys[i]);
            bottom = Math.max(bottom, ys[i]);
        }
        int width = right - left;
        int height = bottom - top;
        // A flat or single-point polygon covers no pixel, so nothing is drawn. The right and
        // bottom edges are exclusive: xs from 0 to 4 gives a width of 4.
        if (width <= 0 || height <= 0) {
            return;
        }
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (inside(xs, ys, left + x + 0.5, top + y + 0.5)) {
                    pixels[y * width + x] = argb;
                }
            }
        }
        this.g.drawImage(Image.createRGBImage(pixels, width, height, true), left, top, 0);
    }

    private static boolean inside(int[] xs, int[] ys, double px, double py) {
        boolean in = false;
        // This is the even-odd rule. j trails i, so each edge (j, i) is visited once, and each
        // edge crossed by the rightward ray from the point flips the result.
        for (int i = 0, j = xs.length - 1; i < xs.length; j = i++) {
            if ((ys[i] > py) != (ys[j] > py) && px < (double) (xs[j] - xs[i]) * (py - ys[i]) / (ys[j] - ys[i]) + xs[i]) {
                in = !in;
            }
        }
        return in;
    }

    /**
     * manipulation 0 draws as is, 8192 mirrors left-right, 16384 mirrors top-bottom and 180 turns
     * the image half a turn.
     */
    public void drawImage(Image image, int x, int y, int manipulation) {
        int transform;
        switch (manipulation) {
            case 8192:
                transform = Sprite.TRANS_MIRROR;
                break;
            case 16384:
                transform = Sprite.TRANS_MIRROR_ROT180;
                break;
            case 180:
                transform = Sprite.TRANS_ROT180;
                break;
            default:
                transform = Sprite.TRANS_NONE;
                break;
        }
        this.g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
