/*
 * Checks how TextBlock wraps text to a pixel width and splits it into pages, measuring lines with
 * the same bitmap font that GameScreen uses. Pages move through handleKey, which reports true only
 * in the cases checked here.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Wrapping and paging, as the popups, help pages and panels rely on them.
 */
public class TextBlockTest {
    /**
     * GameScreen.font must be loaded before any TextBlock is built, because both wrapping and
     * width() measure with it.
     */
    @BeforeClass
    public static void loadFont() throws Exception {
        GameScreen.font = new BitmapFont(new DataInputStream(TextBlockTest.class.getResourceAsStream("/res/font.ssf")));
    }

    private static int width(String s) {
        return GameScreen.font.textWidth(s.toCharArray());
    }

    @Test
    public void wrapsAtSpacesAndLineBreaksWithinTheWidth() {
        String text = "Press 0 key to plant and detonate the bomb.\n\nGuards see straight ahead.";
        TextBlock block = new TextBlock(text, 60, 8, 10, null, true);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < block.lines.length; i++) {
            assertTrue(block.lines[i], width(block.lines[i]) <= 60);
            joined.append(block.lines[i]).append(i < block.lines.length - 1 ? " " : "");
        }
        // Joining the lines with single spaces gives back the text with each newline turned into a
        // space. This shows that each break drops exactly one separator and loses no characters.
        assertEquals(text.replace('\n', ' '), joined.toString());
        // With the last flag true, the blank line from "\n\n" is kept as an empty line.
        assertTrue(java.util.Arrays.asList(block.lines).contains(""));
        assertEquals(3, new TextBlock(text, 60, 8, 10, null, false).lines.length);
    }

    @Test
    public void splitsAWordWiderThanTheLine() {
        // Twenty W's cannot fit in 30 pixels, so the word has to be split.
        TextBlock block = new TextBlock("WWWWWWWWWWWWWWWWWWWW", 30, 8, 10, null, true);
        assertTrue(block.lines.length > 1);
        for (int i = 0; i < block.lines.length; i++) {
            assertTrue(width(block.lines[i]) <= 30);
        }
    }

    @Test
    public void popupsEndOnFireOnTheirLastPageOnly() {
        TextBlock block = new TextBlock("a\nb\nc\nd\ne", 100, 8, 2, null, true);
        // Five one-letter lines at 2 lines per page need ceil(5/2) = 3 pages.
        assertEquals(3, block.pageCount);
        assertFalse(block.handleKey(20, 8, (byte) 0));
        assertFalse(block.handleKey(22, 10000, (byte) 0));
        assertEquals(2, block.page);
        // The same (20, 8) call that returned false on page 0 returns true on the last page.
        assertTrue(block.handleKey(20, 8, (byte) 0));
        block.handleKey(1, 1, (byte) 1);
        assertEquals(1, block.page);
        assertFalse(block.handleKey(20, 8, (byte) 1));
        // Two presses starting from page 1 end on page 2, the last page.
        block.handleKey(6, 6, (byte) 1);
        block.handleKey(6, 6, (byte) 1);
        assertEquals(2, block.page);
    }
}
