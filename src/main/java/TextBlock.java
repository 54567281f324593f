import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text wrapped to a width with GameScreen.font, drawn a page of linesPerPage lines at a time.
 */
public final class TextBlock {
    public String[] lines;
    public int page;
    public int pageCount;
    private final int width;
    private final int lineHeight;
    private final int linesPerPage;
    private byte align;
    private int color;
    private int backColor = -1;

    /**
     * With wrap false, lines break only at "\n". font is the device font the block stands for;
     * widths are measured with GameScreen.font.
     */
    public TextBlock(String text, int width, int lineHeight, int linesPerPage, Font font, boolean wrap) {
        this.width = width;
        this.lineHeight = lineHeight;
        this.linesPerPage = Math.max(1, linesPerPage);
        Vector out = new Vector();
        int start = 0;
        while (true) {
            int end = text.indexOf('\n', start);
            String paragraph = end < 0 ? text.substring(start) : text.substring(start, end);
            if (wrap) {
                wrapParagraph(paragraph, out);
            } else {
                out.addElement(paragraph);
            }
            if (end < 0) {
                break;
            }
            start = end + 1;
        }
        this.lines = new String[out.size()];
        out.copyInto(this.lines);
        this.pageCount = (this.lines.length + this.linesPerPage - 1) / this.linesPerPage;
    }

    private void wrapParagraph(String paragraph, Vector out) {
        String line = "";
        int start = 0;
        while (start <= paragraph.length()) {
            int end = paragraph.indexOf(' ', start);
            if (end < 0) {
                end = paragraph.length();
            }
            String word = paragraph.substring(start, end);
            String joined = line.length() == 0 ? word : line + " " + word;
            if (measure(joined) <= this.width) {
                line = joined;
            } else {
                if (line.length() > 0) {
                    out.addElement(line);
                }
                // A word wider than the whole line is split where it runs out of room.
                while (word.length() > 1 && measure(word) > this.width) {
                    int cut = word.length() - 1;
                    while (cut > 1 && measure(word.substring(0, cut)) > this.width) {
                        cut--;
                    }
                    out.addElement(word.substring(0, cut));
                    word = word.substring(cut);
                }
                line = word;
            }
            start = end + 1;
        }
        out.addElement(line);
    }

    private static int measure(String s) {
        return GameScreen.font.textWidth(s.toCharArray());
    }

    /**
     * align 0 left, 1 right, 3 centred. A negative color draws |color| without the back color;
     * backColor -1 means none, any other is drawn 1 px down and right, as a shadow. Drawing starts
     * again from startPage.
     */
    public void layout(byte align, int color, int backColor, int startPage) {
        this.align = align;
        this.page = startPage;
        this.color = color < 0 ? -color : color;
        this.backColor = color < 0 ? -1 : backColor;
    }

    public void draw(Graphics g, int x, int y) {
        int first = this.page * this.linesPerPage;
        for (int i = first; i < this.lines.length && i < first + this.linesPerPage; i++) {
            int lineX = x;
            int free = this.width - measure(this.lines[i]);
            if (this.align == 3) {
                lineX += free / 2;
            } else if (this.align == 1) {
                lineX += free;
            }
            int lineY = y + (i - first) * this.lineHeight;
            if (this.backColor != -1) {
                GameScreen.font.drawString(g, this.lines[i], lineX + 1, lineY + 1, this.backColor);
            }
            GameScreen.font.drawString(g, this.lines[i], lineX, lineY, this.color);
        }
    }

    /**
     * Up and down turn pages. In mode 0, fire or the right soft key turns to the next page and
     * returns true on the last one; mode 1 only pages.
     */
    public boolean handleKey(int keyCode, int gameAction, byte mode) {
        if (gameAction == Canvas.UP && this.page > 0) {
            this.page--;
        } else if (gameAction == Canvas.DOWN && this.page < this.pageCount - 1) {
            this.page++;
        } else if (mode == 0 && (gameAction == Canvas.FIRE || keyCode == 22)) {
            if (this.page >= this.pageCount - 1) {
                return true;
            }
            this.page++;
        }
        return false;
    }
}
