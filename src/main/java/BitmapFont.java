import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Bitmap font read from a .ssf file: a byte line height, a short glyph count, then per glyph its
 * char, its byte advance and lineHeight rows of one byte each, bit 7 the leftmost pixel.
 */
public final class BitmapFont {
    public int lineHeight;
    private final char[] chars;
    private final byte[] widths;
    private final byte[][] rows;

    public BitmapFont(DataInputStream in) throws IOException {
        this.lineHeight = in.readByte();
        int count = in.readShort();
        this.chars = new char[count];
        this.widths = new byte[count];
        this.rows = new byte[count][this.lineHeight];
        for (int i = 0; i < count; i++) {
            this.chars[i] = in.readChar();
            this.widths[i] = in.readByte();
            in.readFully(this.rows[i]);
        }
        in.close();
    }

    /**
     * Glyph index for c; characters the font lacks use its first glyph.
     */
    private int glyph(char c) {
        for (int i = 0; i < this.chars.length; i++) {
            if (this.chars[i] == c) {
                return i;
            }
        }
        return 0;
    }

    public int textWidth(char[] text) {
        int width = 0;
        for (int i = 0; i < text.length; i++) {
            width += this.widths[glyph(text[i])];
        }
        return width;
    }

    public void drawString(Graphics g, String text, int x, int y, int color) {
        g.setColor(color);
        for (int i = 0; i < text.length(); i++) {
            int index = glyph(text.charAt(i));
            for (int row = 0; row < this.lineHeight; row++) {
                int bits = this.rows[index][row] & 0xff;
                for (int col = 0; bits != 0; col++, bits = (bits << 1) & 0xff) {
                    if ((bits & 0x80) != 0) {
                        g.fillRect(x + col, y + row, 1, 1);
                    }
                }
            }
            x += this.widths[index];
        }
    }
}
