import javax.microedition.lcdui.Font;

/**
 * Shared layout settings. lineHeight matches the bitmap font's line height; linesPerPage is set by
 * GameScreen from the loaded font.
 */
public final class GameConfig {
    public static final int lineHeight = 8;
    public static byte linesPerPage;
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Settings "Map On/Off": draws the small overview map during play.
     */
    public static boolean mapOn = true;
}
