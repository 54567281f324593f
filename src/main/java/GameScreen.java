/*
 * Runs the whole game canvas as one state machine: screenState picks what paint draws and what
 * keyPressed does, and subState refines play inside screen 2. The run loop repaints every
 * frameDelay ms and, on the loading screen (state 1), calls loadScene once the loading bar has
 * been painted. enterScene starts each load, plus a helper thread that keeps repainting until
 * loadScene clears threadRunning, after which onLoadComplete picks the next screen. Settings,
 * unlock counts, high-score tables and the player name go through RmsStore via saveRecord,
 * loadRecord and the progress and name helpers. Screen changes run as per-paint animations (fades,
 * four-quadrant background slides, the opening selection bar), and each one's completion triggers
 * the next state.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameScreen extends BaseCanvas implements Runnable {
    /**
     * Name entry steps letterIndex through these characters, wrapping at both ends, and the
     * default name is the first character repeated three times.
     */
    private static final String NAME_TABLE = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!@%^&/-+()? ";

    /**
     * Screens by value, as paint dispatches them: -1 sound question, 0 splash, 1 loading, 2 play,
     * 3 main menu, 4 level title, 5 fail and retry, 6 level clear, 7 confirm question, 8 help,
     * settings, about, more games, high scores and name entry pages, 9 level list, 12 credits, 13
     * title, 14 fade to the next level, 15 note over the map, 99 story popup, 100 ending popup,
     * 101 picture sequence, 102 step-limit notice.
     */
    public static byte screenState;
    /**
     * Set by enterScene and read by loadScene, drawLoading and onLoadComplete, so the three agree
     * on which load is running: 6 startup, 2 level, 3 ending, 5 return to menu.
     */
    private static byte sceneType;
    /**
     * Only meaningful while screenState is 2: 2 is free play with the player taking keys, 4 hands
     * keys and drawing to the action handler, 13 fades the play area before moving on, and 14 runs
     * the cover-out slide before enterLevel(0).
     */
    public static byte subState;
    /**
     * Static, so it survives screen changes; loadMapState and beginCoverOut clear it so a new
     * level never opens under the pause menu.
     */
    public static boolean pauseMenuShown;
    public Image backgroundImage;
    /**
     * Rewrapped around the current Graphics at the start of every paint; fadeRect draws through
     * it, so fadeRect only works when called from within paint.
     */
    public static PixelSurface screenBuffer;
    public boolean levelReady;
    public MapManager mapManager;
    public PlayerState player;
    private boolean messageShowing;
    private String messageText;
    /**
     * Counts paints since showMessage; the box closes once it reaches 10.
     */
    private byte messageTimer;
    public SoundManager soundManager;
    private Image[] splashImages;
    /**
     * Paint counts per splash image, matched by index with splashImages; splashFrame is a byte, so
     * a duration must stay at or below 127 to ever be reached.
     */
    private int[] splashDurations;
    private byte splashIndex;
    private byte splashFrame;
    public ActionHandler actionHandler;
    /**
     * True when the more-games property holds a usable value; it switches the main menu to the
     * longer item list and makes initCover load the more-games pictures.
     */
    private boolean useAltList;
    public String[] menuItems;
    private boolean drawnOnce;
    private boolean loadComplete;
    public Image[] cachedImages;
    private boolean confirmExit;
    /**
     * Which question screen 7 shows: 0 asks to leave (to the menu or out of the app, per
     * confirmExit), 1 warns that starting a new game overwrites saved progress.
     */
    public byte confirmState;
    /**
     * Remembers whether the current help, settings or confirm screen was opened from the pause
     * menu, so back returns to play (screen 2) instead of the main menu (screen 3).
     */
    private boolean fromPauseMenu;
    private Image coverImage;
    private byte tickCounter = 0;
    private short coverOffsetX;
    private short coverOffsetY;
    /**
     * Bounces between 0 and 5, one step per paint, to make the menu and settings arrows sway;
     * arrowForward holds the direction.
     */
    public int arrowOffset;
    public boolean arrowForward;
    /**
     * Page of screen 8: 1 help, 2 settings, 3 about, 4 more games, 5 high scores, 6 name entry.
     */
    private byte menuPage;
    /**
     * Shared by the main menu and the pause menu; keyPressed resets it to 0 when pausing and
     * goToMainMenu resets it before returning to the menu, so a stale index never points past the
     * other list.
     */
    private byte selectedIndex;
    public static boolean directionMode1 = true;
    /**
     * Selected settings row, kept between 0 and 2 by onHelpScreenKey.
     */
    private byte settingsIndex;
    public TextBlock helpText;
    public String[] aboutLines;
    public String helpString;
    private Image bombIcon;
    private Image keyIcon;
    private byte messageOffset;
    private boolean blinkPhase;
    /**
     * Advanced once per paint; every 16 paints blinkPhase flips, so blinking prompts show for 16
     * paints and hide for 16.
     */
    private byte blinkCounter;
    public boolean redrawPending;
    /**
     * Digits typed during play are collected here within a 5000 ms window that opens on the first
     * key; both keyPressed and run close the window once it expires.
     */
    public StringBuffer keyInput = new StringBuffer();
    public long keyInputTime = 0L;
    public boolean keyInputActive;
    /**
     * The selected level is levelCursor + levelScroll: levelCursor is the highlighted row on
     * screen and levelScroll is the index of the first row shown.
     */
    private int levelCursor;
    private int levelScroll;
    private int levelSum;
    /**
     * Pixels between list rows; list layouts step by lineHeight + lineGap, and the row count in
     * linesPerPage uses the same sum.
     */
    public byte lineGap = 4;
    public Image arrowImage;
    public Image fingerImage;
    public Image sliderBar;
    /**
     * Half-gap of the opening selection bar; each cursor move resets it to 0 so the bar reopens
     * around the new row.
     */
    public int sliderOffset;
    /**
     * False while the selection bar is still opening; the level list, pause menu and high-score
     * list ignore keys until drawChooseLevelBar reports it open.
     */
    public boolean selectionVisible = true;
    /**
     * Index of the last on-screen list row, always linesPerPage - 1; the cursor never goes past
     * it, and scrolling takes over instead.
     */
    private byte visibleRows = 0;
    public static int progressWidth;
    /**
     * Outline width of the loading bar; its fill stops 4 px short of this, at progressMax - 4.
     */
    public static int progressMax;
    public boolean initialized;
    private int creditsScroll;
    private boolean showMoreGames;
    private boolean creditsDone;
    public boolean pendingMove;
    /**
     * Highest story level index the player may pick; loadProgress replaces this start value with
     * the stored count, and a new game sets it to 0.
     */
    private byte unlockedLevels = 15;
    public boolean messageDrawn;
    public static byte maxLevels;
    private static byte helpPageLines = (byte) (101 / GameConfig.lineHeight);
    private boolean running = true;
    /**
     * Milliseconds the run loop sleeps after each repaint.
     */
    private byte frameDelay = 50;
    /**
     * Cleared while the retry and clear screens slide in, and set again by paint once
     * animateCoverIn finishes, so keys cannot act on a half-drawn screen.
     */
    private boolean inputEnabled;
    /**
     * Story level index 0 to 16; after level 16 unlockNextLevel starts the ending, and levels 0,
     * 6, 11 and 16 have no step ranking.
     */
    public byte currentLevel;
    public static Image shadowImage;
    public static Image tipImage;
    private Image buttonImage;
    public static boolean fadingOut;
    public static boolean fadeActive;
    /**
     * ARGB value for the fade overlay; its top byte is the alpha that fadeRect raises or lowers by
     * 0x11 per call.
     */
    public static int fadeColor;
    private static Image numbersImage;
    /**
     * Static flag between enterScene's repaint thread and loadScene: the thread repaints every 20
     * ms while it is set.
     */
    public static boolean threadRunning;
    public String popupText;
    public static Image barBackground;
    public boolean coverReady = false;
    private Image pointerImage;
    /**
     * Four x,y pairs, one per screen quadrant (top-left, top-right, bottom-left, bottom-right),
     * giving where each quadrant's copy of the background is drawn during a slide.
     */
    private int[] transitionCoords = new int[8];
    private int transitionX;
    private int transitionY;
    private int transitionW;
    private int transitionH;
    /**
     * Pixels each quadrant moves per paint, diagonally, during a slide.
     */
    private int transitionStep = 8;
    /**
     * Slide distance; both init methods set it to transitionY + transitionH, which is 74 with the
     * fixed 64x74 quadrants.
     */
    private int transitionMax;
    private int transitionProgress;
    public static String moreGameUrl;
    public Image[] moreGameImages;
    public Image moreGameArrow;
    /**
     * moreGameSlide grows 5 px per paint up to 150 while moreGameState is 1; moreGameDir 0 slides
     * toward the previous picture and 1 toward the next; moreGameBob sways the corner arrows
     * between 0 and 3.
     */
    public int moreGameSlide = 0;
    public int moreGameState = 0;
    public int moreGameDir = 0;
    public int moreGameIndex = 0;
    public int moreGameNext = 0;
    public int moreGameBob = 0;
    public boolean moreGameBobDown;
    public TextBlock popupBox;
    /**
     * -1 marks a level whose clear is not ranked (levels 0, 6, 11 and 16); any other level starts
     * at 0, and beginClear ranks the value in story mode.
     */
    public short lastSteps = -1;
    public byte scrollOffset;
    public byte cursorRow;
    /**
     * 0 shows the list of stages, 1 shows the ranked places of the stage under the cursor.
     */
    public byte highScoreState;
    /**
     * Three places per stage, best first; a null name marks an empty place, and both arrays are
     * filled by loadScores and rankSteps.
     */
    public short[][] levelSteps = new short[GameStrings.stageNames.length][3];
    public String[][] levelNames = new String[GameStrings.stageNames.length][3];
    /**
     * Step limits for the 13 ranked maps in map order (1-5, 7-10, 12-15); loadMapState gives death
     * mode that limit plus 6 steps.
     */
    public final short[] stepLimits = {117, 59, 121, 95, 83, 105, 43, 62, 36, 79, 153, 31, 140};
    public boolean newRecord;
    public StringBuffer nameBuffer = new StringBuffer(NAME_TABLE.substring(0, 1) + NAME_TABLE.substring(0, 1) + NAME_TABLE.substring(0, 1));
    public String playerName;
    /**
     * Position in the three-letter name being edited; letterIndex is the NAME_TABLE index of the
     * character at that position.
     */
    public int nameCursor;
    public int letterIndex;
    public int currentChar;
    public static BitmapFont font;
    /**
     * Steps remaining in death mode, shown on the play screen.
     */
    public short stepsLeft = 0;
    /**
     * 0 plays story levels by currentLevel, 1 plays death-mode levels by deathLevel, with
     * deathUnlocked as the highest selectable one.
     */
    public byte gameMode = 0;
    public byte deathUnlocked = 0;
    public byte deathLevel = 0;
    /**
     * Pictures for the death-mode levels 11 and 16, which show a timed picture sequence in place
     * of a map.
     */
    public Image[] showImages;
    public boolean showLoaded;
    public long showStartTime;
    public byte showFrame;

    /**
     * Sets provisional text metrics, then loads the single splash image (shown for 110 paints),
     * reads the more-games property and loads the shared font once, since font is static. Any
     * exception in the try block is only printed, so construction finishes with whatever was set
     * before the failure.
     */
    public GameScreen() throws Exception {
        this.splashIndex = 0;
        this.splashFrame = 0;
        this.inputEnabled = true;
        this.actionHandler = new ActionHandler(this);
        initTextMetrics();
        try {
            this.splashImages = new Image[]{Image.createImage("/res/logo2.png")};
            this.splashDurations = new int[]{110};
            screenState = 0;
            if (Main.main != null) {
                loadMoreGameUrl();
            }
            if (font == null) {
                font = new BitmapFont(new DataInputStream(getClass().getResourceAsStream("/res/font.ssf")));
            }
            // Recomputed from the loaded font, replacing the provisional values from
            // initTextMetrics. helpPageLines is used as the line limit of help pages: 101 px is the
            // height left between the 24 px top and bottom bars, so lineHeight 8 gives 12 lines.
            helpPageLines = (byte) (101 / font.lineHeight);
            // Rows in a list for the loaded font; for lineHeight 8 and lineGap 4 that is 149 / 12
            // - 7 = 5 rows, making visibleRows 4. Unlike initTextMetrics, no 17-row cap is applied
            // here.
            GameConfig.linesPerPage = (byte) (149 / (font.lineHeight + lineGap) - 7);
            this.visibleRows = (byte) (GameConfig.linesPerPage - 1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Provisional sizes from GameConfig.lineHeight, used until the constructor can measure the
     * font; for lineHeight 8, helpPageLines is 149 / 8 - 4 = 14 and linesPerPage is 149 / 12 - 4 =
     * 8, capped at 17 rows.
     */
    private void initTextMetrics() {
        helpPageLines = (byte) (149 / GameConfig.lineHeight - 4);
        maxLevels = 10;
        GameConfig.linesPerPage = (byte) (149 / (GameConfig.lineHeight + lineGap) - 4);
        if (GameConfig.linesPerPage > 17) {
            GameConfig.linesPerPage = 17;
        }
        this.visibleRows = (byte) (GameConfig.linesPerPage - 1);
    }

    /**
     * Draws the current screen and, for the animated screens, advances their per-paint state, so
     * the speed of splashes, slides and fades follows the repaint rate. An exception is reported
     * and printed and the paint still ends; the case branches that return early skip the blink
     * counter update for that paint.
     */
    public final void paint(Graphics graphics) {
        screenBuffer = GraphicsUtil.wrap(graphics);
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        try {
            switch (screenState) {
                // Sound question: keyPressed turns sound on for FIRE or key 22 and mutes for key
                // 21, and both go to the title screen.
                case -1:
                    drawBackground(graphics, 0, 0, "", true, (byte) 0);
                    drawTextBlock(graphics, GameStrings.soundQuestionText, 6, 74 - GameConfig.lineHeight, (byte) 2, new int[]{10679285, 6710886}, 116, 10, true);
                    drawSoftKeys(graphics, "", "");
                    break;
                case 0: {
                    // Once every splash has shown, the splash array is dropped and the startup
                    // load (scene 6) begins.
                    if (this.splashIndex >= this.splashImages.length) {
                        this.splashImages = null;
                        enterScene((byte) 6);
                        return;
                    }
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 128, 149);
                    int splashX = (128 - this.splashImages[this.splashIndex].getWidth()) / 2;
                    int splashY = (149 - this.splashImages[this.splashIndex].getHeight()) / 2;
                    graphics.drawImage(this.splashImages[this.splashIndex], splashX, splashY, 0);
                    // Each image stays for its splashDurations count of paints, then the next one
                    // starts at frame 0; a key press in state 0 skips the current image the same
                    // way.
                    if (this.splashFrame >= this.splashDurations[this.splashIndex]) {
                        this.splashIndex++;
                        this.splashFrame = 0;
                        break;
                    }
                    this.splashFrame++;
                    break;
                }
                case 1:
                    drawLoading(graphics);
                    break;
                case 2:
                    drawGame(graphics);
                    break;
                case 3:
                    drawMainMenu(graphics);
                    break;
                case 4: {
                    drawBackground(graphics, 0, 0, "", true, (byte) 0);
                    drawLevelName(graphics);
                    TextBlock introBlock = new TextBlock(GameStrings.introText, 116, GameConfig.lineHeight, 10, GameConfig.font, true);
                    // The intro prompt sits one and a half lines above the bottom edge plus its
                    // own height, and hides on alternate blink phases.
                    if (!this.blinkPhase) {
                        drawTextBlock(graphics, GameStrings.introText, 6, 149 - GameConfig.lineHeight * introBlock.lines.length - GameConfig.lineHeight / 2, (byte) 2,
                                new int[]{10679285, 6710886}, 116, 10, true);
                    }
                    break;
                }
                case 5:
                    // The failure screen waits until the background quadrants have closed; until
                    // then animateCoverIn returns false and the case just breaks, leaving input
                    // disabled.
                    if (animateCoverIn(graphics)) {
                        this.inputEnabled = true;
                        drawBackground(graphics, 0, 0, "", true, (byte) 0);
                        // Two text lines plus 10 px are centred vertically; with lineHeight 8 the
                        // slot is 26 px high and startY is (149 - 26) / 2 = 61.
                        int slotHeight = GameConfig.lineHeight * 2 + 10;
                        int startY = (149 - slotHeight) / 2;
                        int topLineCount = drawTextBlock(graphics, GameStrings.failText, 6, startY, (byte) 1, new int[]{10679285, 0}, 116, 10, true);
                        int secondY = startY + GameConfig.lineHeight * topLineCount;
                        drawTextBlock(graphics, GameStrings.retryText, 6, secondY, (byte) 1, new int[]{10679285, 0}, 116, 10, true);
                        drawSoftKeys(graphics, "", "");
                        return;
                    }
                    break;
                case 6:
                    if (animateCoverIn(graphics)) {
                        this.inputEnabled = true;
                        drawBackground(graphics, 0, 0, "", true, (byte) 0);
                        graphics.setClip(0, 0, 128, 149);
                        // The panel height is measured with the same 69 px width later used for
                        // drawing, so the box fits the wrapped text; the 16 px added later gives 8
                        // px above and below, matching the text start at panelY + 8.
                        int textHeight = new TextBlock(GameStrings.clearText, 69, GameConfig.lineHeight, 10, GameConfig.font, true).lines.length * GameConfig.lineHeight;
                        System.gc();
                        Thread.yield();
                        int contentHeight;
                        // The height reserves room for the prompt and number lines whenever
                        // lastSteps is not -1, while drawing them below also requires gameMode 0.
                        if (this.lastSteps != -1) {
                            contentHeight = textHeight + ((new TextBlock("The steps you used :", 69, GameConfig.lineHeight, 10, GameConfig.font, true).lines.length + 1) * GameConfig.lineHeight
                                    + 16);
                        } else {
                            contentHeight = textHeight + 16;
                        }
                        System.gc();
                        Thread.yield();
                        if (this.newRecord) {
                            contentHeight += new TextBlock("Congratulations! New record !", 69, GameConfig.lineHeight, 10, GameConfig.font, true).lines.length * GameConfig.lineHeight;
                        }
                        System.gc();
                        Thread.yield();
                        // Centres the panel vertically; with a 40 px content height it starts at
                        // (149 - 40) / 2 = 54.
                        int panelY = (149 - contentHeight) / 2;
                        drawPanel(graphics, 21, panelY, 85, contentHeight);
                        int titleLines = drawTextBlock(graphics, GameStrings.clearText, 29, panelY + 8, (byte) 0, new int[]{10679285, 10679285}, 69, 10, true);
                        int promptLines = 0;
                        // The step count is drawn in its own colour on the line after the prompt,
                        // and the record line one line below that.
                        if (this.lastSteps != -1 && this.gameMode == 0) {
                            promptLines = drawTextBlock(graphics, "The steps you used :", 29, panelY + 8 + titleLines * GameConfig.lineHeight, (byte) 0,
                                    new int[]{10679285, 10679285}, 69, 10, true);
                            drawTextBlock(graphics, String.valueOf(this.lastSteps), 29,
                                    panelY + 8 + (titleLines + promptLines) * GameConfig.lineHeight, (byte) 0, new int[]{15725074, 15725074}, 69, 10, true);
                        }
                        if (this.newRecord && this.gameMode == 0) {
                            drawTextBlock(graphics, "Congratulations! New record !", 29, panelY + 8 + (titleLines + promptLines + 1) * GameConfig.lineHeight, (byte) 0,
                                    new int[]{15725074, 15725074}, 69, 10, true);
                        }
                        drawSoftKeys(graphics, "", null);
                        System.gc();
                        Thread.yield();
                        return;
                    }
                    break;
                case 7:
                    // Both questions sit centred around y 74, the second raised by an extra line
                    // because its text wraps longer.
                    switch (this.confirmState) {
                        case 0:
                            drawBackground(graphics, 0, 0, "", true, (byte) 0);
                            drawTextBlock(graphics, GameStrings.quitText, 6, 74 - GameConfig.lineHeight, (byte) 2, new int[]{10679285, 6710886}, 116, 10, true);
                            break;
                        case 1:
                            drawBackground(graphics, 0, 0, "", true, (byte) 0);
                            drawTextBlock(graphics, "The saved game will be deleted . Continue ?", 6, 74 - GameConfig.lineHeight * 2, (byte) 2,
                                    new int[]{10679285, 6710886}, 116, 10, true);
                            break;
                        default:
                            break;
                    }
                    drawSoftKeys(graphics, "", "");
                    break;
                case 8:
                    drawHelpScreen(graphics);
                    break;
                case 9:
                    drawLevelList(graphics);
                    drawSoftKeys(graphics, "", "");
                    break;
                case 12: {
                    // Credits roll: the background is drawn without the top and bottom bars.
                    drawBackground(graphics, 0, 0, "", false, (byte) 0);
                    // After the roll ends, this closing page stays up and creditsDone lets FIRE or
                    // key 22 return to the main menu.
                    if (this.showMoreGames) {
                        graphics.setClip(0, 0, 128, 149);
                        String moreText = "More fun games\nwww.sampleworks.example";
                        int moreY = (149 - 2 * (GameConfig.lineHeight + 2)) / 2;
                        TextBlock moreBlock = new TextBlock(moreText, 102, GameConfig.lineHeight, 100, GameConfig.font, true);
                        moreBlock.layout((byte) 3, 10679285, -1, 0);
                        moreBlock.draw(graphics, 13, moreY);
                        drawSoftKeys(graphics, "", null);
                        this.creditsDone = true;
                        return;
                    }
                    graphics.setClip(0, 0, 128, 149);
                    String creditsText = "Solid Weapon 2\n\nDeveloped and published by sampleworks - 100% game juice\nDeveloping and distributing high-quality games .\nWebsite\nwww.sampleworks.example\n\nCredits\n\nProducer\nAlden\nTovan\n\nDesign\nTovan\nMerel\nAlden\nOskar\n\nGRAPHIC DESIGN\nOskar\nPella\nRune\nSefa\nUmbert\n\nORIGINAL MUSIC\nDario\n\nPROGRAMMER\nAlden\nIlka\nK.L\n\nMarketing\nFenn\n\nQUALITY ASSURANCE\nHale\nJory\nDario\nNils";
                    // loadScene sets creditsScroll to 140, so the credits start at y = 289 -
                    // 140 = 149, just below the screen, and rise 3 px per paint.
                    int currentY = 289 - this.creditsScroll;
                    boolean scrolledOut = false;
                    TextBlock creditsBlock = new TextBlock(creditsText, 102, GameConfig.lineHeight, 100, GameConfig.font, true);
                    creditsBlock.layout((byte) 3, 10679285, -1, 0);
                    creditsBlock.draw(graphics, 13, currentY);
                    int creditsLineHeight = font.lineHeight;
                    // The roll ends once the block and a further 140 px have passed above the top;
                    // for a 60-line block at 8 px, currentY must drop below -620, which takes
                    // creditsScroll past 909, or 257 paints from its start of 140.
                    if (currentY < -(creditsBlock.lines.length * creditsLineHeight + 140)) {
                        scrolledOut = true;
                    }
                    if (!scrolledOut) {
                        this.creditsScroll += 3;
                        break;
                    }
                    this.showMoreGames = true;
                    setFade(true, 0);
                    break;
                }
                case 13: {
                    drawCover(graphics);
                    // Title screen: a blinking prompt is placed one line above the bottom after
                    // allowing for its own wrapped height.
                    TextBlock titleBlock = new TextBlock(GameStrings.titleScreenText, 104, GameConfig.lineHeight, 10, GameConfig.font, true);
                    int titleLineHeight = font.lineHeight;
                    if (!this.blinkPhase) {
                        drawTextBlock(graphics, GameStrings.titleScreenText, 12, 149 - titleBlock.lines.length * titleLineHeight - titleLineHeight, (byte) 2, new int[]{10679285, 0}, 104, 10,
                                true);
                    }
                    break;
                }
                case 14:
                    // Fades the whole screen; once the fade reports done, advanceLevel starts the
                    // next load, which moves screenState off 14 before the next paint.
                    if (fadeRect(graphics, 0, 0, 128, 149)) {
                        advanceLevel();
                    }
                    break;
                case 15: {
                    // A note over the map: a black strip as tall as the wrapped text plus 5 px is
                    // drawn at the bottom, with the text 5 px below the strip's top.
                    this.mapManager.draw(graphics);
                    TextBlock noteBlock = new TextBlock(this.popupText, 118, GameConfig.lineHeight, 10, GameConfig.font, true);
                    noteBlock.layout((byte) 0, 16776960, 0, 0);
                    int noteHeight = noteBlock.lines.length * GameConfig.lineHeight + 5;
                    int noteY = 149 - noteHeight + 5;
                    graphics.setColor(0);
                    graphics.fillRect(0, 149 - noteHeight, 128, noteHeight);
                    noteBlock.draw(graphics, 5, noteY);
                    drawSoftKeys(graphics, "", null);
                    break;
                }
                case 99:
                    drawBackground(graphics, 0, 0, "", true, (byte) 0);
                    // The popup text is drawn at (12, 24), just under the 24 px top bar.
                    this.popupBox.draw(graphics, 12, 24);
                    drawSoftKeys(graphics, "", null);
                    break;
                case 100:
                    drawBackground(graphics, 0, 0, "", false, (byte) 0);
                    if (this.popupBox != null) {
                        this.popupBox.draw(graphics, 12, 24);
                    }
                    drawSoftKeys(graphics, "", null);
                    break;
                case 101:
                    drawShowImages(graphics);
                    break;
                case 102: {
                    drawBackground(graphics, 0, 0, "", true, (byte) 0);
                    drawSoftKeys(graphics, "", null);
                    graphics.setClip(0, 0, 128, 149);
                    // The step-limit notice shown before the first death-mode level; FIRE or key
                    // 22 starts the cover-out.
                    TextBlock stepsBlock = new TextBlock("You have limited steps to pass the stage.", 116, GameConfig.lineHeight, 10, GameConfig.font, true);
                    stepsBlock.layout((byte) 3, 16776960, 0, 0);
                    stepsBlock.draw(graphics, 6, 74);
                    break;
                }
                default:
                    break;
            }
            // Resets the clip so anything drawn outside this switch, and the next paint, starts
            // with the full screen.
            graphics.setClip(0, 0, 128, 149);
        } catch (Exception e) {
            Main.report(e);
            e.printStackTrace();
        }
        if (this.blinkCounter >= 16) {
            this.blinkCounter = 0;
            this.blinkPhase = !this.blinkPhase;
        }
        this.blinkCounter++;
    }

    /**
     * Draws text with one of three looks and returns the number of wrapped lines, which callers
     * use to place the next text. Style 0 is plain colors[0], 1 adds a black shadow offset by one
     * pixel, and 2 passes colors[0] and colors[1] to drawShadowedText as its back and text
     * colours. Any other style draws nothing and returns 1.
     */
    private int drawTextBlock(Graphics g, String text, int x, int y, byte style, int[] colors, int contentWidth, int rows, boolean wrap) {
        int lineCount = 1;
        switch (style) {
            case 0:
                lineCount = drawTextLines(g, text, x, y, colors[0], false, contentWidth, rows, GameConfig.font, (byte) 3, wrap);
                break;
            case 1:
                lineCount = drawTextLines(g, text, x, y, colors[0], true, contentWidth, rows, GameConfig.font, (byte) 3, wrap);
                break;
            case 2:
                lineCount = drawShadowedText(g, text, x, y, colors[0], colors[1], true, contentWidth, rows, GameConfig.font, 3, wrap);
                break;
            default:
                break;
        }
        return lineCount;
    }

    /**
     * The bar outline is centred: with progressMax 108 it starts at x 10 and the fill starts 2 px
     * further in. Each paint grows the fill by 3 px, clamped at the limit.
     */
    private void drawLoading(Graphics g) {
        int barLimit = progressMax - 4;
        drawBackground(g, 0, 0, "", true, (byte) 0);
        int barX = (128 - progressMax) / 2;
        g.setColor(10679285);
        g.fillRect(barX + 2, 121, progressWidth, 5);
        g.setColor(11920359);
        g.drawRect(barX, 119, progressMax, 8);
        // The startup load shows the loading text plus a second line, and a level load shows the
        // level name instead.
        if (sceneType == 6) {
            int startY = 74 - GameConfig.lineHeight * 2;
            int phaseLines = drawTextBlock(g, GameStrings.loadingText, 6, startY, (byte) 2, new int[]{10679285, 0}, 116, 10, false);
            int yearY = startY + GameConfig.lineHeight * phaseLines;
            // The second line is placed phaseLines lines below yearY, which puts it two text
            // heights below startY.
            drawTextBlock(g, "2006-2008", 0, yearY + GameConfig.lineHeight * phaseLines, (byte) 2, new int[]{10679285, 0}, 128, 10,
                    false);
        } else if (sceneType == 2) {
            drawLevelName(g);
        }
        if (progressWidth < barLimit) {
            if (progressWidth + 3 <= barLimit) {
                progressWidth += 3;
            } else {
                progressWidth = barLimit;
            }
        }
        // loadComplete only turns true once progressWidth reaches progressMax - 4. With
        // progressMax 108 that is 104, reached after 35 paints of +3 (the last step clamped from
        // 102), unless loadScene jumps it there first.
        this.loadComplete = progressWidth >= barLimit;
        this.drawnOnce = true;
    }

    /**
     * Drops the cached image references and asks for a collection, which onLoadComplete does after
     * every load.
     */
    private void releaseImages() {
        if (this.cachedImages != null) {
            for (int i = 0; i < this.cachedImages.length; i++) {
                this.cachedImages[i] = null;
            }
            this.cachedImages = null;
        }
        System.gc();
        Thread.yield();
    }

    /**
     * Opens screen 7 with question type `type`; exitConfirm decides whether confirming quits the
     * app or returns to the main menu, and fromPauseMenu decides where back goes.
     */
    private void setConfirm(boolean fromPauseMenu, boolean exitConfirm, byte type) {
        this.confirmExit = exitConfirm;
        this.fromPauseMenu = fromPauseMenu;
        screenState = 7;
        this.confirmState = type;
    }

    /**
     * Opens a page of screen 8 and resets its per-page state. Only the help page (1) and the about
     * page (3) build helpText here; the other pages are drawn from their own fields each paint.
     */
    private void setHelpPage(boolean fromPauseMenu, byte page) {
        this.menuPage = page;
        screenState = 8;
        this.fromPauseMenu = fromPauseMenu;
        this.settingsIndex = 0;
        this.aboutLines = null;
        this.helpString = null;
        if (this.menuPage == 1) {
            this.helpString = "Game Introduction\n\nDr.King is working on a secret weapon that threatens all humanity. Michael, knowing his evil plan, is determined to stop him. Will Michael succeed and save Ellen confronted with the looming dangers?\n\nInstructions:\n\nPlayer should try to avoid detection and complete all the missions .\n\nHow to play:\n\n1.Use navigation key or number keys 2 ,4 ,6 ,8 to move .\n\n2.Press Center key on pad or number 5 key to confirm.\n3.Press 0 key to plant and detonate the bomb.";
        } else if (this.menuPage == 3) {
            this.helpString = "Solid Weapon 2\n\nDeveloped and published by sampleworks - 100% game juice\nDeveloping and distributing high-quality games .\n\nWebsite\nwww.sampleworks.example\n\nCredits\n\nProducer\nAlden\nTovan\n\nDesign\nTovan\n\nMerel\nAlden\nOskar\n\nGRAPHIC DESIGN\nOskar\nPella\nRune\nSefa\nUmbert\n\nORIGINAL MUSIC\nDario\n\nPROGRAMMER\nAlden\nIlka\nK.L\n\nMarketing\nFenn\n\nQUALITY ASSURANCE\nHale\nJory\nDario\nNils\n\nVersion\n";
        }
        if (this.aboutLines != null || this.helpString != null) {
            if (this.menuPage == 1) {
                // The help text wraps at 116 px and pages every helpPageLines lines;
                // drawHelpScreen uses its page and pageCount to show the up and down arrows.
                this.helpText = new TextBlock(this.helpString, 116, GameConfig.lineHeight, helpPageLines, GameConfig.font, true);
                this.helpText.layout((byte) 3, 10679285, 997176, 0);
                return;
            }
            if (this.menuPage == 3) {
                if (this.aboutLines != null) {
                    this.aboutLines[this.aboutLines.length - 2] = Main.main.getAppProperty("MIDlet-Version");
                } else {
                    // The about page ends with the MIDlet-Version application property followed by
                    // a fixed notice line.
                    this.helpString = this.helpString + Main.main.getAppProperty("MIDlet-Version") + "\n(c) 2007 Sampleworks.";
                }
                this.helpText = new TextBlock(this.helpString, 116, GameConfig.lineHeight, helpPageLines, GameConfig.font, true);
                this.helpText.layout((byte) 3, 10679285, 997176, 0);
            }
        }
    }

    /**
     * Setting coverReady records that the cover has been shown, which resumeMusic checks before
     * restarting the title music.
     */
    private void drawCover(Graphics g) {
        this.coverReady = true;
        this.coverOffsetX--;
        this.coverOffsetY--;
        if (this.coverOffsetX <= -128) {
            this.coverOffsetX = 128;
        }
        if (this.coverOffsetY <= -128) {
            this.coverOffsetY = 128;
        }
        g.drawImage(this.coverImage, 0, 0, 0);
    }

    /**
     * Only the selected item is shown, centred near the bottom, with an arrow on each side that
     * sways outward and back.
     */
    private void drawMainMenu(Graphics g) {
        drawCover(g);
        if (!this.useAltList) {
            this.menuItems = GameStrings.mainMenuItems;
        } else {
            this.menuItems = GameStrings.altMainMenuItems;
        }
        int itemHeight = font.lineHeight;
        int itemWidth = font.textWidth(this.menuItems[this.selectedIndex].toCharArray());
        // The left arrow sits 9 px, one arrow width, left of the centred text, and the right arrow
        // 9 px past its end.
        int arrowX = (128 - itemWidth) / 2 - 9;
        // With itemHeight 8 the arrows land at 149 - 8 - 16 + (-1 / 2) + 2 = 127, and the text
        // below at 125 + 12 - 10 = 127, so both share a baseline.
        int arrowY = 149 - itemHeight - itemHeight * 2 + (itemHeight - 9) / 2;
        arrowY += 2;
        drawArrow(g, arrowX - this.arrowOffset, arrowY, 0);
        drawArrow(g, arrowX + itemWidth + 9 + this.arrowOffset, arrowY, 3);
        drawTextBlock(g, this.menuItems[this.selectedIndex], 0, 149 - itemHeight - itemHeight * 2 + itemHeight / 2 * 3 - 10, (byte) 0, new int[]{10679285, -14277081}, 128, 10,
                true);
        drawSoftKeys(g, "", "");
        // The offset climbs from 0 to 5, spends one paint turning, then falls back to 0, so one
        // full sway takes 12 paints.
        if (this.arrowForward) {
            if (this.arrowOffset < 5) {
                this.arrowOffset++;
                return;
            }
            this.arrowForward = false;
            return;
        }
        if (this.arrowOffset > 0) {
            this.arrowOffset--;
            return;
        }
        this.arrowForward = true;
    }

    /**
     * Fills the screen black, then tiles backgroundImage from (x, y); the transitions pass shifted
     * origins so that each quadrant's copy lines up with the others. With withBars, black 24 px
     * bars cover the top and the bottom (from y 125), and the title is centred on the top bar.
     */
    private void drawBackground(Graphics g, int x, int y, String title, boolean withBars, byte align) {
        g.setColor(0);
        g.fillRect(0, 0, 128, 149);
        if (this.backgroundImage == null) {
            return;
        }
        // One extra column and row cover the remainder; a 32 px wide image gives 128 / 32 + 1 = 5
        // columns.
        for (int col = 0; col < 128 / this.backgroundImage.getWidth() + 1; col++) {
            for (int row = 0; row < 149 / this.backgroundImage.getHeight() + 1; row++) {
                g.drawImage(this.backgroundImage, x + col * this.backgroundImage.getWidth(), y + row * this.backgroundImage.getHeight(), 0);
            }
        }
        if (withBars) {
            g.setColor(0);
            g.fillRect(0, 0, 128, 24);
            g.fillRect(0, 125, 128, 24);
            drawShadowedText(g, title, 2, 12 - GameConfig.lineHeight / 2, 10679285, 997176, true, 124, 10, GameConfig.font, align, true);
        }
    }

    /**
     * The rows are centred within 128 px and then moved down 15 px; the selected row is drawn
     * plainly over the selection bar and the others shadowed in dimmer colours.
     */
    private void drawPauseMenu(Graphics g) throws Exception {
        drawBackground(g, 0, 0, "", true, (byte) 0);
        int rowHeight = GameConfig.lineHeight + 4;
        int startY = (128 - rowHeight * GameStrings.pauseMenuItems.length) / 2 + 15;
        this.selectionVisible = drawChooseLevelBar(g, 32, startY + this.selectedIndex * rowHeight + 1);
        for (int i = 0; i < GameStrings.pauseMenuItems.length; i++) {
            if (i == this.selectedIndex) {
                drawTextBlock(g, GameStrings.pauseMenuItems[i], 19, startY + 3, (byte) 0, new int[]{10679285, 10679285}, 90, 10, true);
            } else {
                drawTextBlock(g, GameStrings.pauseMenuItems[i], 19, startY + 3, (byte) 2, new int[]{997176, 9276813}, 90, 10, true);
            }
            startY += rowHeight;
        }
        drawSoftKeys(g, "", "");
    }

    private void drawHelpScreen(Graphics g) throws Exception {
        String headingText = "";
        switch (this.menuPage) {
            case 1:
                headingText = "Help";
                break;
            case 2:
                headingText = "Settings";
                break;
            case 3:
                headingText = "About";
                break;
            default:
                break;
        }
        drawBackground(g, 0, 0, headingText, true, (byte) 0);
        switch (this.menuPage) {
            case 1:
            case 3:
                // Up and down arrows mark that earlier or later pages of the text exist.
                if (this.helpText.page > 0) {
                    drawArrow(g, 59, 15, 2);
                }
                if (this.helpText.page < this.helpText.pageCount - 1) {
                    drawArrow(g, 59, 125, 1);
                }
                if (this.helpText != null) {
                    this.helpText.draw(g, 6, 27);
                }
                drawSoftKeys(g, null, "");
                return;
            case 2: {
                // Each setting row advances startY by the lines it took; the selected row uses
                // brighter colours and has swaying arrows at both ends.
                int startY = 10;
                int lineStep = 1;
                g.setClip(0, 0, 128, 149);
                for (int i = 0; i < 3; i++) {
                    switch (i) {
                        case 0:
                            lineStep = drawShadowedText(g,
                                    "Direction Control  " + (directionMode1 ? "Mode1" : "Mode2"), 5, startY, i == this.settingsIndex ? 6710886 : 997176,
                                    i == this.settingsIndex ? 10679285 : 9276813, true, 118, startY, GameConfig.font, 3, true);
                            if (i == this.settingsIndex) {
                                drawArrow(g, 5 - this.arrowOffset, startY, 3);
                                drawArrow(g, 114 + this.arrowOffset, startY, 0);
                            }
                            break;
                        case 1:
                            lineStep = drawShadowedText(g,
                                    "Map  " + (GameConfig.mapOn ? "On" : "Off"), 5, startY,
                                    i == this.settingsIndex ? 6710886 : 997176, i == this.settingsIndex ? 10679285 : 9276813, true, 118, startY,
                                    GameConfig.font, 3, true);
                            if (i == this.settingsIndex) {
                                drawArrow(g, 5 - this.arrowOffset, startY, 3);
                                drawArrow(g, 114 + this.arrowOffset, startY, 0);
                            }
                            break;
                        case 2:
                            lineStep = drawShadowedText(g,
                                    "Sound effects  " + (SoundManager.muted ? "Off" : "On"), 5, startY, i == this.settingsIndex ? 6710886 : 997176,
                                    i == this.settingsIndex ? 10679285 : 9276813, true, 118, startY, GameConfig.font, 3, true);
                            if (i == this.settingsIndex) {
                                drawArrow(g, 5 - this.arrowOffset, startY, 3);
                                drawArrow(g, 114 + this.arrowOffset, startY, 0);
                            }
                            break;
                        default:
                            break;
                    }
                    startY += GameConfig.lineHeight * lineStep;
                }
                // The hint lists which number keys move diagonally in the current direction mode,
                // the same keys mirrorAction's remapping leads to.
                if (this.settingsIndex == 0) {
                    int hintY = startY + (GameConfig.lineHeight + 2);
                    int hintLines = drawShadowedText(g,
                            "Up Left" + (directionMode1 ? "2" : "4") + " Up Right" + (directionMode1 ? "6" : "2"), 5, hintY, 6710886, 10679285, true,
                            118, 10, GameConfig.font, 3, true);
                    int secondHintY = hintY + GameConfig.lineHeight * hintLines;
                    drawShadowedText(g,
                            "Down Left" + (directionMode1 ? "4" : "8") + " Down Right" + (directionMode1 ? "8" : "6"), 5, secondHintY, 6710886, 10679285,
                            true, 118, 10, GameConfig.font, 3, true);
                }
                drawSoftKeys(g, "", "");
                if (this.arrowForward) {
                    if (this.arrowOffset < 5) {
                        this.arrowOffset++;
                        return;
                    }
                    this.arrowForward = false;
                    return;
                }
                if (this.arrowOffset > 0) {
                    this.arrowOffset--;
                    return;
                }
                this.arrowForward = true;
                return;
            }
            case 4:
                drawMoreGames(g);
                return;
            case 5:
                drawHighScores(g);
                return;
            case 6:
                drawNameEntry(g);
                break;
            default:
                break;
        }
    }

    /**
     * Key 21 leaves the page for play or the main menu, except on high scores, where
     * handleHighScoreKey uses 21 first to step back from a stage's detail view.
     */
    private void onHelpScreenKey(int keyCode, int gameAction) {
        if (keyCode == 21 && this.menuPage != 5) {
            screenState = this.fromPauseMenu ? (byte) 2 : (byte) 3;
            return;
        }
        switch (this.menuPage) {
            case 0:
            case 1:
            case 3:
                if (this.helpText != null) {
                    this.helpText.handleKey(keyCode, gameAction, (byte) 1);
                    return;
                }
                break;
            case 2: {
                // FIRE or key 22 toggles the selected setting; otherwise up and down move the
                // selection between rows 0 and 2 without wrapping.
                if (gameAction != FIRE && keyCode != 22) {
                    if (gameAction == UP) {
                        if (this.settingsIndex > 0) {
                            this.settingsIndex--;
                            return;
                        }
                        break;
                    }
                    if (gameAction == DOWN && this.settingsIndex < 2) {
                        this.settingsIndex++;
                        return;
                    }
                    break;
                }
                switch (this.settingsIndex) {
                    case 0:
                        directionMode1 = !directionMode1;
                        // Stored as "0" for Mode1 or On and "1" for Mode2 or Off, because
                        // loadScene treats only "1" as the non-default choice.
                        saveRecord("ctrl", "value", directionMode1 ? "0" : "1");
                        return;
                    case 1:
                        GameConfig.mapOn = !GameConfig.mapOn;
                        saveRecord("ctrl", "smap", GameConfig.mapOn ? "0" : "1");
                        break;
                    case 2:
                        toggleSound();
                        // After the toggle, resumeMusic stops the music if now muted, or restarts
                        // the title music if the cover has been shown.
                        resumeMusic();
                        return;
                    default:
                        break;
                }
                return;
            }
            case 4:
                handleMoreGamesKey(gameAction);
                return;
            case 5:
                if (!this.selectionVisible) {
                    return;
                }
                handleHighScoreKey(keyCode, gameAction);
                return;
            case 6:
                handleNameKey(keyCode, gameAction);
                break;
            default:
                break;
        }
    }

    /**
     * Pause menu shown over play (pauseMenuShown). Entries by index: 0 resumes, 1 restarts the
     * level, 2 help, 3 settings, 4 asks before leaving to the menu, 5 asks before quitting. They
     * pass true as fromPauseMenu, so back returns to screen 2 with the pause menu still up.
     */
    private void onPauseMenuKey(int keyCode, int gameAction) throws Exception {
        this.sliderOffset = 0;
        // getGameAction maps keys 11 and 21 to 21, so this is the back key, and it only closes the
        // menu.
        if (gameAction == 21) {
            pauseMenuShown = false;
            return;
        }
        if (gameAction == FIRE || keyCode == 22) {
            switch (this.selectedIndex) {
                case 0:
                    pauseMenuShown = false;
                    return;
                case 1:
                    enterScene((byte) 2);
                    return;
                case 2:
                    setHelpPage(true, (byte) 1);
                    return;
                case 3:
                    setHelpPage(true, (byte) 2);
                    return;
                case 4:
                    setConfirm(true, false, (byte) 0);
                    return;
                case 5:
                    setConfirm(true, true, (byte) 0);
                    break;
                default:
                    break;
            }
            return;
        }
        switch (gameAction) {
            case UP:
                if (this.selectedIndex > 0) {
                    this.selectedIndex--;
                    return;
                }
                this.selectedIndex = (byte) (GameStrings.pauseMenuItems.length - 1);
                return;
            case DOWN:
                if (this.selectedIndex < GameStrings.pauseMenuItems.length - 1) {
                    this.selectedIndex++;
                    return;
                }
                this.selectedIndex = 0;
                break;
            default:
                break;
        }
    }

    /**
     * The pause menu replaces the whole play view while it is up. Otherwise subState decides what
     * is drawn, and the message box is always drawn last, on top.
     */
    private void drawGame(Graphics g) throws Exception {
        if (pauseMenuShown) {
            drawPauseMenu(g);
            return;
        }
        switch (subState) {
            case 2:
                this.mapManager.draw(g);
                drawItems(g);
                this.mapManager.drawFront(g);
                // Death-mode levels 3, 7, 11 and 16 never get a step limit from loadMapState, so
                // the counter is shown only on the other levels.
                if (this.gameMode == 1 && this.deathLevel != 3 && this.deathLevel != 7 && this.deathLevel != 11 && this.deathLevel != 16) {
                    int bottom = font.lineHeight * 3 / 2;
                    g.setClip(0, 0, 128, 149);
                    drawTextBlock(g, "Steps:" + this.stepsLeft, 0, 149 - bottom, (byte) 2,
                            new int[]{9276813, 10679285}, 128, 10, true);
                }
                drawArrow(g, 119, 140, 1);
                break;
            case 4:
                // The map is drawn under the letterbox frame only until levelReady is set; after
                // that the action handler draws the view itself.
                if (!this.levelReady) {
                    this.mapManager.draw(g);
                }
                drawFrame(g, 20);
                this.actionHandler.draw(g);
                break;
            case 13:
                if (this.pendingMove) {
                    drawFrame(g, 20);
                }
                // Fades only the play area between the 20 px top bar and y 129, then moves on
                // through completeMove.
                if (fadeRect(g, 0, 20, 128, 109)) {
                    completeMove();
                }
                break;
            case 14:
                this.mapManager.draw(g);
                if (animateCoverOut(g)) {
                    enterLevel(0);
                }
                break;
            default:
                break;
        }
        drawMessage(g);
    }

    /**
     * The bomb count uses the digit strip at x 25 next to the icon; the key icon is shown only
     * while at least one key is held.
     */
    private void drawItems(Graphics g) {
        if (this.player.bombs > 0) {
            g.drawImage(this.bombIcon, 5, 5, 0);
            drawNumber(g, String.valueOf(this.player.bombs), 25, 5, 0);
        }
        if (this.player.keys > 0) {
            g.drawImage(this.keyIcon, 45, 2, 0);
        }
    }

    /**
     * Restarts the box from the beginning even if a message is already showing: timer 0 and a 10
     * px opening inset.
     */
    public final void showMessage(String text) {
        this.messageShowing = true;
        this.messageTimer = 0;
        this.messageText = text;
        this.messageOffset = 10;
    }

    private void drawMessage(Graphics g) {
        if (this.messageShowing) {
            // The box is as wide as the text but at most 84 px, with a tenth of that width as
            // padding on each side; a 100 px text gives 84, 8 px padding and a 68 px wrap width.
            int maxWidth = font.textWidth(this.messageText.toCharArray());
            if (maxWidth > 84) {
                maxWidth = 84;
            }
            int horizontalPadding = maxWidth / 10;
            TextBlock messageBlock = new TextBlock(this.messageText, maxWidth - horizontalPadding * 2, GameConfig.lineHeight, 10, GameConfig.font, true);
            messageBlock.layout((byte) 3, 10679285, -1, 0);
            int messageLineHeight = font.lineHeight;
            int boxHeight = messageBlock.lines.length * messageLineHeight + 10;
            g.setClip(0, 0, 128, 149);
            drawPanel(g, 4, 2 + this.messageOffset, maxWidth, boxHeight - this.messageOffset * 2);
            // The timer is checked before it is increased, so the box stays for 11 paints: timer
            // values 0 through 10.
            if (this.messageTimer >= 10) {
                this.messageShowing = false;
            }
            this.messageTimer++;
            // The inset runs 10, 6, 2, -2, so the panel grows open over three paints and the text
            // appears from the fourth, after which the inset stays 0.
            if (this.messageOffset > 0) {
                this.messageOffset -= 4;
                return;
            }
            messageBlock.draw(g, 4 + horizontalPadding, 5);
            this.messageOffset = 0;
        }
    }

    /**
     * Only applies when directionMode1 is false. Per the settings hint, Mode1 uses keys 2/6/4/8
     * for up-left/up-right/down-left/down-right and Mode2 uses 4/2/8/6. So in Mode2, key 4 (LEFT)
     * becomes UP, the same action key 2 gives in Mode1.
     */
    private int mirrorAction(int action) {
        int result = action;
        if (!directionMode1) {
            // The four directions turn one step clockwise; FIRE and any other code pass through
            // unchanged.
            switch (action) {
                case UP:
                    result = RIGHT;
                    break;
                case LEFT:
                    result = UP;
                    break;
                case RIGHT:
                    result = DOWN;
                    break;
                case DOWN:
                    result = LEFT;
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * Stops the music, takes player 0 from the map manager, and returns to free play unless the
     * failure screen has been shown.
     */
    public final void reloadLevel() {
        stopMusic();
        this.player = this.mapManager.activatePlayer((byte) 0);
        enterPlaying();
    }

    /**
     * Covers everything above frameTop and the bottom 40 px from y 109 in black, with a grey line
     * at each edge of the view; it always returns true.
     */
    private static boolean drawFrame(Graphics g, int frameTop) {
        g.setColor(0);
        g.fillRect(0, 0, 128, frameTop);
        g.fillRect(0, 109, 128, 40);
        g.setColor(6710886);
        g.drawLine(0, frameTop, 128, frameTop);
        g.drawLine(0, 109, 128, 109);
        return true;
    }

    private void enterPlaying() {
        // When the failure screen (5) is up, it is left in place and play is not resumed.
        if (screenState == 5) {
            return;
        }
        screenState = 2;
        subState = 2;
        this.player.reset();
    }

    public final void showNotify() {
        if (screenState != 6) {
            resumeMusic();
        }
    }

    /**
     * Hiding the app during play opens the pause menu; sound stops on every screen except the
     * clear screen (6).
     */
    public final void hideNotify() {
        switch (screenState) {
            case 2:
                pauseGame();
                break;
            default:
                break;
        }
        if (screenState != 6 && this.soundManager != null) {
            this.soundManager.stop();
        }
    }

    private void pauseGame() {
        if (screenState == 2) {
            pauseMenuShown = true;
            stopMusic();
        }
    }

    public final void keyPressed(int keyCode) {
        if (!this.inputEnabled) {
            return;
        }
        // While the action handler runs (subState 4), keys only get through while its
        // currentCommand is SAY or 0, unless the pause menu is up. keyReleased applies the same
        // gate without the pause exception.
        if (screenState == 2 && subState == 4 && this.actionHandler.currentCommand != ActionHandler.SAY && this.actionHandler.currentCommand != 0 && !pauseMenuShown) {
            return;
        }
        // Negative key codes are folded to positive so they match the same cases below.
        int key = Math.abs(keyCode);
        int gameAction = getGameAction(key);
        try {
            switch (screenState) {
                case -1:
                    if (gameAction != FIRE && key != 22) {
                        if (key == 21) {
                            SoundManager.muted = true;
                            screenState = 13;
                            return;
                        }
                        return;
                    }
                    SoundManager.muted = false;
                    this.soundManager.play(0, -1);
                    screenState = 13;
                    return;
                case 0:
                    this.splashIndex++;
                    this.splashFrame = 0;
                    return;
                case 2:
                    // Key 22 opens the pause menu with its first entry selected.
                    if (!pauseMenuShown && isPauseKey(key)) {
                        this.selectedIndex = 0;
                        pauseGame();
                        return;
                    }
                    if (pauseMenuShown) {
                        if (!this.selectionVisible) {
                            return;
                        }
                        onPauseMenuKey(key, gameAction);
                        return;
                    }
                    // The pound key is ignored in play and adds nothing to the digit sequence.
                    if (key == KEY_POUND) {
                        return;
                    }
                    switch (subState) {
                        case 2:
                            // Free play hands the player the action after mirrorAction's
                            // remapping; the action handler in subState 4 gets the raw action.
                            this.player.handleKey(key, mirrorAction(gameAction));
                            break;
                        case 4:
                            this.actionHandler.handleKey(key, gameAction);
                            break;
                        default:
                            break;
                    }
                    if (!this.keyInputActive) {
                        this.keyInputActive = true;
                        this.keyInputTime = System.currentTimeMillis();
                        this.keyInput = new StringBuffer();
                    }
                    switch (key) {
                        case KEY_NUM1:
                            this.keyInput.append("1");
                            break;
                        case KEY_NUM3:
                            this.keyInput.append("3");
                            break;
                        case KEY_NUM7:
                            this.keyInput.append("7");
                            break;
                        case KEY_NUM9:
                            this.keyInput.append("9");
                            break;
                        default:
                            break;
                    }
                    // The window is checked after the digit is appended, so a digit typed after 5
                    // s clears the buffer, itself included.
                    if (System.currentTimeMillis() - this.keyInputTime > 5000L) {
                        this.keyInputActive = false;
                        this.keyInput = new StringBuffer();
                    }
                    // Typing 9 7 3 1 9 7 3 1 inside one window jumps straight to beginClear,
                    // whose confirm then advances to the next level.
                    if (this.keyInput.toString().equals("97319731")) {
                        beginClear();
                        this.keyInput = new StringBuffer();
                        this.keyInputActive = false;
                        return;
                    }
                    return;
                case 3:
                    // Without FIRE or key 22 the menu only moves, wrapping at both ends; key 21
                    // asks to quit.
                    if (gameAction != FIRE && key != 22) {
                        if (key == 21) {
                            setConfirm(false, true, (byte) 0);
                            return;
                        }
                        switch (gameAction) {
                            case UP:
                            case LEFT:
                                if (this.selectedIndex > 0) {
                                    this.selectedIndex--;
                                    return;
                                }
                                this.selectedIndex = (byte) (this.menuItems.length - 1);
                                return;
                            case RIGHT:
                            case DOWN:
                                if (this.selectedIndex < this.menuItems.length - 1) {
                                    this.selectedIndex++;
                                    return;
                                }
                                this.selectedIndex = 0;
                                return;
                            default:
                                return;
                        }
                    }
                    // The longer list adds high scores (3) and the more-games link (6), which
                    // shifts the other entries; both lists start with new game, story levels and
                    // death-mode levels.
                    if (this.useAltList) {
                        switch (this.selectedIndex) {
                            case 0:
                                // With progress already saved, a new game first asks before
                                // overwriting; with none, it resets the counts and goes straight
                                // to name entry.
                                if (this.unlockedLevels > 0) {
                                    setConfirm(false, false, (byte) 1);
                                    return;
                                }
                                this.unlockedLevels = 0;
                                this.deathUnlocked = 0;
                                resetNameBuffer();
                                setHelpPage(false, (byte) 6);
                                return;
                            case 1:
                                // Picking a mode moves the list cursor to that mode's highest
                                // unlocked level.
                                this.gameMode = 0;
                                syncLevelCursor();
                                screenState = 9;
                                return;
                            case 2:
                                this.gameMode = 1;
                                syncDeathCursor();
                                screenState = 9;
                                return;
                            case 3:
                                setHelpPage(false, (byte) 5);
                                this.highScoreState = 0;
                                return;
                            case 4:
                                setHelpPage(false, (byte) 1);
                                return;
                            case 5:
                                setHelpPage(false, (byte) 2);
                                return;
                            case 6:
                                if (moreGameUrl != null) {
                                    try {
                                        Main.main.platformRequest(moreGameUrl);
                                        return;
                                    } catch (ConnectionNotFoundException e) {
                                        e.printStackTrace();
                                        return;
                                    }
                                }
                                return;
                            case 7:
                                setHelpPage(false, (byte) 3);
                                return;
                            case 8:
                                setConfirm(false, true, (byte) 0);
                                return;
                            default:
                                return;
                        }
                    }
                    switch (this.selectedIndex) {
                        case 0:
                            if (this.unlockedLevels > 0) {
                                setConfirm(false, false, (byte) 1);
                                return;
                            }
                            this.unlockedLevels = 0;
                            this.deathUnlocked = 0;
                            resetNameBuffer();
                            setHelpPage(false, (byte) 6);
                            return;
                        case 1:
                            this.gameMode = 0;
                            syncLevelCursor();
                            screenState = 9;
                            return;
                        case 2:
                            this.gameMode = 1;
                            syncDeathCursor();
                            screenState = 9;
                            return;
                        case 3:
                            setHelpPage(false, (byte) 1);
                            return;
                        case 4:
                            setHelpPage(false, (byte) 2);
                            return;
                        case 5:
                            setHelpPage(false, (byte) 3);
                            return;
                        case 6:
                            setConfirm(false, true, (byte) 0);
                            return;
                        default:
                            return;
                    }
                case 4:
                    // The first story level shows the story popup (screen 99) before play. In
                    // death mode, level 0 first shows the step-limit notice (screen 102). Both end
                    // in beginCoverOut, which starts the cover-out (subState 14) and then
                    // enterLevel(0).
                    if (this.currentLevel == 0 && this.gameMode != 1) {
                        if (gameAction == FIRE) {
                            screenState = 99;
                            showPopup("After Michael thwarted Dr.King's plan to mass-produce a bio-chemical weapon, everyone believed that peace had been restored, except for Michael. He knew Dr.King was still alive. It turned out that he was right. Ellen, Dr.King's ex-assistant, was kidnapped and Michael followed the tracks to Dr.King's new base.");
                            return;
                        }
                        return;
                    }
                    if (gameAction == FIRE) {
                        if (this.gameMode == 1 && this.deathLevel == 0) {
                            screenState = 102;
                            break;
                        }
                        beginCoverOut();
                        return;
                    }
                    return;
                case 5:
                    if (gameAction != FIRE && key != 22) {
                        if (gameAction == 21) {
                            goToMainMenu();
                            return;
                        }
                        return;
                    }
                    // loadScene sets lastSteps again by the same rule once the level load starts.
                    if (this.currentLevel != 0 && this.currentLevel != 6 && this.currentLevel != 11 && this.currentLevel != 16) {
                        this.lastSteps = 0;
                    } else {
                        this.lastSteps = -1;
                    }
                    enterScene((byte) 2);
                    return;
                case 6:
                    if (gameAction != FIRE && key != 22) {
                        return;
                    }
                    // Clearing newRecord keeps the next clear screen from repeating the record
                    // line.
                    this.newRecord = false;
                    screenState = 14;
                    setFade(true, 0);
                    return;
                case 7:
                    // For either question, back (21) returns without changing anything.
                    switch (this.confirmState) {
                        case 0:
                            if (gameAction == 21) {
                                screenState = this.fromPauseMenu ? (byte) 2 : (byte) 3;
                                return;
                            }
                            if (gameAction != FIRE && key != 22) {
                                return;
                            }
                            if (this.confirmExit) {
                                Main.main.destroyApp(true);
                                return;
                            }
                            goToMainMenu();
                            return;
                        case 1:
                            if (gameAction == 21) {
                                screenState = 3;
                                return;
                            }
                            if (gameAction != FIRE && key != 22) {
                                return;
                            }
                            // The cleared counts are written to storage by saveProgress when the
                            // first level loads.
                            this.unlockedLevels = 0;
                            this.deathUnlocked = 0;
                            resetNameBuffer();
                            setHelpPage(false, (byte) 6);
                            return;
                        default:
                            return;
                    }
                case 8:
                    onHelpScreenKey(key, gameAction);
                    return;
                case 9:
                    // Keys wait until the selection bar has opened; any other key than FIRE or 22
                    // moves the cursor.
                    if (!this.selectionVisible) {
                        return;
                    }
                    if (gameAction == 21) {
                        screenState = 3;
                        return;
                    }
                    if (gameAction != FIRE && key != 22) {
                        moveLevelCursor(gameAction);
                        return;
                    }
                    confirmLevel();
                    return;
                case 12:
                    if (gameAction != FIRE && key != 22 || !this.creditsDone) {
                        return;
                    }
                    goToMainMenu();
                    return;
                case 13:
                    if (gameAction == FIRE) {
                        screenState = 3;
                        return;
                    }
                    return;
                case 15:
                    if (gameAction == FIRE) {
                        screenState = 2;
                        return;
                    }
                    return;
                case 99:
                    // When the popup's handleKey returns true, play begins with the cover-out
                    // slide; screen 100 moves on to the credits the same way.
                    if (this.popupBox.handleKey(key, gameAction, (byte) 0)) {
                        beginCoverOut();
                        return;
                    }
                    return;
                case 100:
                    if (this.popupBox.handleKey(key, gameAction, (byte) 0)) {
                        screenState = 12;
                        return;
                    }
                    return;
                case 102:
                    if (gameAction != FIRE && key != 22) {
                        return;
                    }
                    beginCoverOut();
                    return;
                default:
                    return;
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Frees the selection bar images; drawChooseLevelBar reloads them the next time it draws.
     */
    private void releaseLevelImages() {
        this.fingerImage = null;
        this.sliderBar = null;
    }

    /**
     * Draws a bar that opens from the centre: the two halves of the finger image move apart by
     * sliderOffset and the bar shows through the gap. sliderOffset grows by 13 per paint, 0, 13,
     * 26, 39, so the method returns false for three paints and true from the fourth; callers hold
     * input until then.
     */
    private boolean drawChooseLevelBar(Graphics g, int centerX, int y) {
        if (this.fingerImage == null) {
            try {
                this.fingerImage = Image.createImage("/res/chooseLevelFinger.png");
                this.sliderBar = Image.createImage("/res/chooseLevelBar.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        int fingerWidth = this.fingerImage.getWidth() / 2;
        int fingerHeight = this.fingerImage.getHeight();
        int barX = (128 - this.sliderBar.getWidth()) / 2;
        int barHeight = this.sliderBar.getHeight();
        // The finger image holds two halves side by side; with centerX 32, leftX is 64 -
        // fingerWidth, so the halves meet at the screen centre.
        int leftX = centerX + (32 - fingerWidth);
        int rightX = leftX + fingerWidth;
        g.setClip(leftX - this.sliderOffset, y, this.sliderOffset * 2 + fingerWidth * 2, barHeight);
        g.drawImage(this.sliderBar, barX, y, 0);
        g.setClip(leftX - this.sliderOffset, y, fingerWidth, fingerHeight);
        g.drawImage(this.fingerImage, leftX - this.sliderOffset, y, 0);
        g.setClip(rightX + this.sliderOffset, y, fingerWidth, fingerHeight);
        // The right half is drawn one half-width to the left so that only its right half falls in
        // the clip.
        g.drawImage(this.fingerImage, rightX + this.sliderOffset - fingerWidth, y, 0);
        g.setClip(0, 0, 128, 149);
        if (this.sliderOffset < 32) {
            if (this.sliderOffset + 13 < 64) {
                this.sliderOffset += 13;
            } else {
                this.sliderOffset = 64;
            }
            return false;
        }
        return true;
    }

    private void drawLevelList(Graphics g) {
        // Centres linesPerPage rows of lineHeight + lineGap; 5 rows of 12 px give startY (149 -
        // 60) / 2 = 44.
        int startY = (149 - GameConfig.linesPerPage * (GameConfig.lineHeight + lineGap)) / 2;
        g.setClip(0, 0, 128, 149);
        drawBackground(g, 0, 0, "Select Round", true, (byte) 0);
        if (this.arrowImage == null) {
            try {
                this.arrowImage = Image.createImage("/res/chooseLevelArrow.png");
            } catch (IOException e) {
            }
        }
        int arrowWidth = this.arrowImage.getWidth();
        int arrowHeight = this.arrowImage.getHeight() >> 1;
        int arrowX = (128 - arrowWidth) / 2;
        if (this.gameMode == 0) {
            // The up arrow shows when a level lies above the selection, and the down arrow while
            // the selection is below the highest unlocked level.
            if (this.levelCursor + this.levelScroll > 0) {
                g.setClip(arrowX, startY - 10, arrowWidth, arrowHeight);
                g.drawImage(this.arrowImage, arrowX, startY - 10, 0);
            }
            if (this.levelCursor + this.levelScroll < this.unlockedLevels) {
                g.setClip(arrowX, startY + (lineGap + GameConfig.lineHeight) * GameConfig.linesPerPage + 1, arrowWidth, arrowHeight);
                g.drawImage(this.arrowImage, arrowX, startY + (lineGap + GameConfig.lineHeight) * GameConfig.linesPerPage + 1 - arrowHeight, 0);
            }
            g.setColor(16777215);
            this.selectionVisible = drawChooseLevelBar(g, 32, startY + this.levelCursor * (lineGap + GameConfig.lineHeight) - 2);
            for (int row = 0; row < GameConfig.linesPerPage; row++) {
                int levelIndex = row + this.levelScroll;
                String levelName = GameStrings.levelName((byte) levelIndex);
                if (levelIndex == this.levelCursor + this.levelScroll) {
                    drawTextBlock(g, levelName, 6, startY + row * (lineGap + GameConfig.lineHeight), (byte) 0, new int[]{10679285, 10679285}, 116, 10, true);
                } else {
                    // Rows past the unlocked count are listed as deactivated and cannot be
                    // selected, since moveLevelCursor stops at the unlocked count.
                    drawTextBlock(g, levelIndex <= this.unlockedLevels ? levelName : "Deactivated", 6, startY + row * (lineGap + GameConfig.lineHeight), (byte) 2,
                            new int[]{997176, 9276813}, 116, 10, true);
                }
            }
            return;
        }
        if (this.gameMode == 1) {
            if (this.levelCursor + this.levelScroll > 0) {
                g.setClip(arrowX, startY - 10, arrowWidth, arrowHeight);
                g.drawImage(this.arrowImage, arrowX, startY - 10, 0);
            }
            if (this.levelCursor + this.levelScroll < this.deathUnlocked) {
                g.setClip(arrowX, startY + (lineGap + GameConfig.lineHeight) * GameConfig.linesPerPage + 1, arrowWidth, arrowHeight);
                g.drawImage(this.arrowImage, arrowX, startY + (lineGap + GameConfig.lineHeight) * GameConfig.linesPerPage + 1 - arrowHeight, 0);
            }
            g.setColor(16777215);
            this.selectionVisible = drawChooseLevelBar(g, 32, startY + this.levelCursor * (lineGap + GameConfig.lineHeight) - 2);
            for (int row = 0; row < GameConfig.linesPerPage; row++) {
                int levelIndex = row + this.levelScroll;
                // deathTitles is indexed by row + levelScroll, so levelScroll plus linesPerPage
                // must not run past its end.
                String displayName = GameStrings.deathTitles[levelIndex];
                if (levelIndex == this.levelCursor + this.levelScroll) {
                    drawTextBlock(g, displayName, 6, startY + row * (lineGap + GameConfig.lineHeight), (byte) 0, new int[]{10679285, 10679285}, 116, 10, true);
                } else {
                    String shownName;
                    if (levelIndex <= this.deathUnlocked) {
                        shownName = displayName;
                    } else if (levelIndex != 3 && levelIndex != 7 && levelIndex != 11 && levelIndex != 16) {
                        shownName = "Deactivated";
                    } else {
                        shownName = "?????";
                    }
                    drawTextBlock(g, shownName, 6, startY + row * (lineGap + GameConfig.lineHeight), (byte) 2, new int[]{997176, 9276813}, 116, 10, true);
                }
            }
        }
    }

    /**
     * Up moves the highlight, then scrolls once the top row is reached. Down moves it up to the
     * lower of visibleRows and the unlocked count, then scrolls while the selection is below the
     * unlocked count. With visibleRows 4 and 10 unlocked, the cursor stops at row 4 and scrolling
     * continues to 6, selecting level 10.
     */
    private void moveLevelCursor(int direction) {
        this.sliderOffset = 0;
        if (this.gameMode == 0) {
            switch (direction) {
                case UP:
                    if (this.levelCursor > 0) {
                        this.levelCursor--;
                        return;
                    }
                    if (this.levelCursor <= 0 && this.levelScroll > 0) {
                        this.levelScroll--;
                        return;
                    }
                    break;
                case DOWN: {
                    this.levelSum = this.levelCursor + this.levelScroll;
                    byte maxCursor = this.visibleRows > this.unlockedLevels ? this.unlockedLevels : this.visibleRows;
                    if (this.levelCursor < maxCursor) {
                        this.levelCursor++;
                        return;
                    }
                    if (this.levelCursor >= this.visibleRows && this.levelSum < this.unlockedLevels) {
                        this.levelScroll++;
                    }
                    break;
                }
                default:
                    break;
            }
            return;
        }
        if (this.gameMode == 1) {
            switch (direction) {
                case UP:
                    if (this.levelCursor > 0) {
                        this.levelCursor--;
                        return;
                    }
                    if (this.levelCursor <= 0 && this.levelScroll > 0) {
                        this.levelScroll--;
                        return;
                    }
                    break;
                case DOWN: {
                    this.levelSum = this.levelCursor + this.levelScroll;
                    byte maxCursor = this.visibleRows > this.deathUnlocked ? this.deathUnlocked : this.visibleRows;
                    if (this.levelCursor < maxCursor) {
                        this.levelCursor++;
                        return;
                    }
                    if (this.levelCursor >= this.visibleRows && this.levelSum < this.deathUnlocked) {
                        this.levelScroll++;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Replaces the device mapping: codes 1, 2, 5 and 6 and keys 2, 4, 6 and 8 give the directions,
     * 20 and key 5 give FIRE, 11 and 21 give 21, which the screens treat as back, and any other
     * code gives 10000, which matches no case.
     */
    public final int getGameAction(int keyCode) {
        switch (keyCode) {
            case 1:
            case KEY_NUM2:
                return UP;
            case 2:
            case KEY_NUM4:
                return LEFT;
            case 5:
            case KEY_NUM6:
                return RIGHT;
            case 6:
            case KEY_NUM8:
                return DOWN;
            case 11:
            case 21:
                return 21;
            case 20:
            case KEY_NUM5:
                return FIRE;
            default:
                return 10000;
        }
    }

    private static boolean isPauseKey(int keyCode) {
        return keyCode == 22;
    }

    /**
     * Releasing a key tells the player which action stopped, so held movement ends; the same
     * action-handler gate as in keyPressed applies.
     */
    public final void keyReleased(int keyCode) {
        if (screenState == 2 && subState == 4 && this.actionHandler.currentCommand != ActionHandler.SAY && this.actionHandler.currentCommand != 0) {
            return;
        }
        int gameAction = getGameAction(Math.abs(keyCode));
        if (this.player != null) {
            this.player.releaseKey(gameAction);
        }
    }

    /**
     * Switches to the loading screen for sceneId: 6 for startup, 2 for a level, 3 for the ending,
     * 5 back to the main menu (see onLoadComplete). Cover and music are released first, and the
     * real loading happens on the run thread in loadScene.
     */
    private void enterScene(byte sceneId) throws Exception {
        screenState = 1;
        sceneType = sceneId;
        progressWidth = 0;
        progressMax = 108;
        this.drawnOnce = false;
        this.loadComplete = false;
        this.initialized = false;
        releaseCover();
        stopMusic();
        // repaints the loading screen until the loader clears threadRunning
        new Thread() {
            {
                // threadRunning is raised in the initializer, before start(), so loadScene on
                // the run thread cannot clear it before this thread sets it. If it were set later,
                // the thread could repaint forever.
                threadRunning = true;
            }

            public final void run() {
                while (true) {
                    try {
                        GameScreen.this.repaint(0, 0, 128, 149);
                        if (!threadRunning) {
                            break;
                        }
                        sleep(20L);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                GameScreen.this.repaint(0, 0, 128, 149);
            }
        }.start();
        releaseLevelImages();
    }

    private void stopMusic() {
        if (this.soundManager != null) {
            this.soundManager.stop();
        }
    }

    /**
     * Runs on the run thread each tick while the loading screen is up, until onLoadComplete moves
     * on. The initialized flag keeps the startup, level and menu loads from repeating on later
     * calls; the ending load (3) sets no flag, so its few steps repeat until loading completes.
     */
    private void loadScene() throws Exception {
        if (!this.initialized) {
            switch (sceneType) {
                case 0:
                case 6: {
                    loadScores(loadRecord("rms", "record"));
                    String ctrlValue;
                    // Only a stored "1" selects Mode2; a missing record keeps Mode1.
                    directionMode1 = (ctrlValue = loadRecord("ctrl", "value")) == null || !ctrlValue.equals("1");
                    // Map On is stored as "0", Off as "1"; no record means On.
                    GameConfig.mapOn = (ctrlValue = loadRecord("ctrl", "smap")) == null || !ctrlValue.equals("1");
                    loadProgress();
                    loadName();
                    loadImages();
                    initCover();
                    // Sound indexes used elsewhere: 0 for the title music, 1 on a level clear, 6
                    // on the failure screen.
                    this.soundManager = new SoundManager(new String[]{"/res/title.mid", "/res/win.mid", "/res/kill.wav", "/res/bomb.wav",
                            "/res/knock.wav", "/res/tip.mid", "/res/lose.mid", "/res/open.mid", "/res/alarm.mid"});
                    this.initialized = true;
                    break;
                }
                case 2:
                    if (this.currentLevel != 0 && this.currentLevel != 6 && this.currentLevel != 11 && this.currentLevel != 16) {
                        this.lastSteps = 0;
                    } else {
                        this.lastSteps = -1;
                    }
                    // The level is loaded, then both unlock counts are saved, so a count raised by
                    // unlockNextLevel is stored when the new level loads.
                    loadMapState(false);
                    saveProgress();
                    this.initialized = true;
                    break;
                case 3:
                    this.creditsScroll = 140;
                    if (this.mapManager != null) {
                        this.mapManager.reset();
                    }
                    initCover();
                    break;
                case 5:
                    initCover();
                    this.initialized = true;
                    break;
                default:
                    break;
            }
        }
        // The bar jumps to its end; the next loading paint sets loadComplete, and a later call
        // here then reaches onLoadComplete.
        progressWidth = progressMax - 4;
        threadRunning = false;
        repaint();
        if (this.loadComplete) {
            onLoadComplete();
        }
    }

    /**
     * Starts the level's action script at entryPoint with the handler in charge of keys and
     * drawing.
     */
    private void enterLevel(int entryPoint) throws Exception {
        screenState = 2;
        subState = 4;
        this.actionHandler.start(entryPoint);
    }

    /**
     * Hands a script to the action handler and switches play to subState 4; a failure is printed
     * and the state stays changed.
     */
    public final void runTrigger(Vector script) {
        try {
            screenState = 2;
            subState = 4;
            this.actionHandler.runTrigger(script);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * The stream is read in a fixed order: map data, the action handler's scripts, then a count
     * byte followed by the data of each numbered player, starting at player 1.
     */
    private void loadLevelFile(String fileName, byte levelId) throws Exception {
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(fileName));
        MapManager.load(stream, levelId);
        this.actionHandler.load(stream);
        byte playerCount = stream.readByte();
        for (int i = 0; i < playerCount; i++) {
            PlayerState ps = this.mapManager.getPlayer((byte) (i + 1));
            if (ps != null) {
                ps.load(stream);
            }
        }
        stream.close();
    }

    /**
     * Clears the map and the menu selection before loading the menu scene.
     */
    private void goToMainMenu() throws Exception {
        if (this.mapManager != null) {
            this.mapManager.reset();
        }
        this.selectedIndex = 0;
        enterScene((byte) 5);
    }

    /**
     * Shows the failure screen with the background sliding in; input stays off until the slide
     * completes, and the lose sound plays.
     */
    public final void beginRetry() {
        screenState = 5;
        initTransitionIn();
        this.inputEnabled = false;
        this.soundManager.play(6, 1);
    }

    public final void beginEnding() throws Exception {
        enterScene((byte) 3);
        this.creditsDone = false;
        this.showMoreGames = false;
    }

    /**
     * Story mode ranks the steps before the clear screen is shown; any picture sequence is freed,
     * input is held through the slide-in, and the win sound plays.
     */
    public final void beginClear() {
        if (this.gameMode == 0 && this.lastSteps != -1) {
            rankSteps();
        }
        screenState = 6;
        if (this.showLoaded) {
            releaseShowImages();
        }
        initTransitionIn();
        this.inputEnabled = false;
        this.soundManager.play(1, 1);
    }

    /**
     * Ranks lastSteps into the cleared story level's stage (maps 1-5, 7-10 and 12-15 give stages
     * 0-12, as in stepLimits). Fewer steps rank higher and an empty place takes any result. A
     * result that takes a place sets newRecord, and the table is saved.
     */
    private void rankSteps() {
        // Maps the level to its stage by skipping levels 0, 6 and 11: level 8 gives stage 6 and
        // level 13 gives stage 10.
        int stage = this.currentLevel - (this.currentLevel > 11 ? 3 : this.currentLevel > 6 ? 2 : 1);
        short[] steps = this.levelSteps[stage];
        String[] names = this.levelNames[stage];
        for (int rank = 0; rank < steps.length; rank++) {
            // A new best at place 0 pushes the old entries down, so the old place 1 moves to 2 and
            // the old place 2 drops off the table.
            if (names[rank] == null || this.lastSteps < steps[rank]) {
                for (int i = steps.length - 1; i > rank; i--) {
                    steps[i] = steps[i - 1];
                    names[i] = names[i - 1];
                }
                steps[rank] = this.lastSteps;
                names[rank] = this.playerName;
                this.newRecord = true;
                // Stored as "steps,name;" per place, stage by stage, with ";" alone for an empty
                // place. Names come from NAME_TABLE, which has neither separator.
                StringBuffer text = new StringBuffer();
                for (int s = 0; s < this.levelSteps.length; s++) {
                    for (int r = 0; r < steps.length; r++) {
                        if (this.levelNames[s][r] != null) {
                            text.append(this.levelSteps[s][r]).append(',').append(this.levelNames[s][r]);
                        }
                        text.append(';');
                    }
                }
                saveRecord("rms", "record", text.toString());
                return;
            }
        }
    }

    /**
     * Walks the "steps,name;" format from rankSteps, filling places stage by stage, three per
     * stage. An empty place reads as ";" alone, making end equal to start, so that place stays
     * null.
     */
    private void loadScores(String text) {
        if (text == null) {
            return;
        }
        int start = 0;
        for (int place = 0; place < this.levelSteps.length * 3; place++) {
            int end = text.indexOf(';', start);
            if (end > start) {
                int comma = text.indexOf(',', start);
                this.levelSteps[place / 3][place % 3] = Short.parseShort(text.substring(start, comma));
                this.levelNames[place / 3][place % 3] = text.substring(comma + 1, end);
            }
            start = end + 1;
        }
    }

    /**
     * Takes the selected row as the level of the current mode and starts loading it.
     */
    private void confirmLevel() throws Exception {
        if (this.gameMode == 0) {
            this.currentLevel = (byte) (this.levelCursor + this.levelScroll);
        } else if (this.gameMode == 1) {
            this.deathLevel = (byte) (this.levelCursor + this.levelScroll);
        }
        if (this.currentLevel != 0 && this.currentLevel != 6 && this.currentLevel != 11 && this.currentLevel != 16) {
            this.lastSteps = 0;
        } else {
            this.lastSteps = -1;
        }
        enterScene((byte) 2);
    }

    private void advanceLevel() throws Exception {
        unlockNextLevel();
    }

    /**
     * Story mode ends after level 16. Replaying an older level only moves to the next one, while
     * clearing the highest unlocked level also raises the unlock count: with 5 unlocked and level
     * 5 cleared, both become 6. Death mode follows the same rule with its own counters.
     */
    public final void unlockNextLevel() throws Exception {
        if (this.gameMode == 0) {
            if (this.currentLevel + 1 >= 17) {
                beginEnding();
                return;
            }
            if (this.currentLevel < this.unlockedLevels) {
                this.currentLevel++;
            } else {
                this.currentLevel++;
                this.unlockedLevels++;
            }
        } else if (this.gameMode == 1) {
            // Death mode ends after its last deathTitles entry.
            if (this.deathLevel >= GameStrings.deathTitles.length - 1) {
                beginEnding();
                return;
            }
            if (this.deathLevel < this.deathUnlocked) {
                this.deathLevel++;
            } else {
                this.deathLevel++;
                this.deathUnlocked++;
            }
        }
        if (this.currentLevel != 0 && this.currentLevel != 6 && this.currentLevel != 11 && this.currentLevel != 16) {
            this.lastSteps = 0;
        } else {
            this.lastSteps = -1;
        }
        // The raised unlock count is written by saveProgress during the load this starts
        // (loadScene case 2).
        enterScene((byte) 2);
    }

    /**
     * Runs when the play-area fade ends; it starts the next load and then clears pendingMove.
     */
    private void completeMove() throws Exception {
        unlockNextLevel();
        this.pendingMove = false;
    }

    /**
     * Sets the wrapped text in a panel 5 px above the bottom edge, padded 4 px around the text.
     */
    public final void showPopupText(Graphics g, String content) {
        TextBlock popupBlock = new TextBlock(content, 110, GameConfig.lineHeight, 10, GameConfig.font, true);
        popupBlock.layout((byte) 0, 9298906, 0, 0);
        int popupHeight = popupBlock.lines.length * GameConfig.lineHeight + 8;
        int popupY = 149 - popupHeight - 5;
        drawPanel(g, 5, popupY, 118, popupHeight);
        popupBlock.draw(g, 9, popupY + 4 + 3);
        this.messageDrawn = true;
    }

    /**
     * Speaker tags 0, 21 and 20 pick the first three names, and any other tag picks the fourth;
     * the label sits one line above topY.
     */
    public final void drawSpeakerName(Graphics g, int margin, int topY, int speakerTag) {
        String label;
        if (speakerTag == 0) {
            label = GameStrings.speakerNames[0];
        } else if (speakerTag == 21) {
            label = GameStrings.speakerNames[1];
        } else if (speakerTag == 20) {
            label = GameStrings.speakerNames[2];
        } else {
            label = GameStrings.speakerNames[3];
        }
        drawShadowedText(g, label + ":", margin, topY - GameConfig.lineHeight, 15725074, 71447, true,
                128 - margin, 10, GameConfig.font, 0, true);
    }

    /**
     * The main loop: it repaints, expires the digit window, and on the loading screen calls
     * loadScene only after the loading bar has been drawn once, so the bar is visible before
     * loading work blocks this thread.
     */
    public final void run() {
        while (this.running) {
            try {
                repaint();
                if (this.keyInputActive && System.currentTimeMillis() - this.keyInputTime > 5000L) {
                    this.keyInputActive = false;
                }
                switch (screenState) {
                    case 1:
                        if (!this.drawnOnce) {
                            break;
                        }
                        loadScene();
                        Thread.sleep(this.frameDelay);
                        break;
                    default:
                        Thread.sleep(this.frameDelay);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.tickCounter++;
            if (this.tickCounter >= 5) {
                this.tickCounter = 0;
            }
        }
    }

    /**
     * pauseMenuShown is cleared so the pause menu does not cover the cover-out transition.
     */
    private void beginCoverOut() {
        // beginCoverOut is the only path shown into subState 14, whose slide ends in
        // enterLevel(0).
        pauseMenuShown = false;
        screenState = 2;
        subState = 14;
        initTransitionOut();
    }

    private void showLevelTitle() {
        screenState = 4;
    }

    /**
     * Creates the map manager once from its base data, then resets it for each load and loads by
     * mode. Death mode maps its levels onto the story maps (0-2 to 1-3, 4-5 and 8-10 unchanged, 6
     * to 7, 12-15 unchanged), uses separate special maps 0 and 1 for levels 3 and 7, and loads
     * only pictures for levels 11 and 16.
     */
    private void loadMapState(boolean hasOverride) throws Exception {
        if (this.mapManager == null) {
            this.mapManager = new MapManager(this);
            this.mapManager.init(this, "/res/0.mpd");
        }
        this.levelReady = false;
        pauseMenuShown = false;
        this.mapManager.reset();
        if (this.gameMode == 0) {
            this.mapManager.loadMap("/res/map.pak", this.currentLevel);
            this.mapManager.setViewport(128, 149);
            this.mapManager.loadActors("/res/spit.pak", hasOverride, this.currentLevel);
            loadLevelFile("/res/event.pak", this.currentLevel);
        } else if (this.gameMode == 1) {
            int specialIndex = 0;
            byte levelIndex;
            if (this.deathLevel < 3) {
                levelIndex = (byte) (this.deathLevel + 1);
            } else if (this.deathLevel > 3 && this.deathLevel < 6) {
                levelIndex = this.deathLevel;
            } else if (this.deathLevel > 5 && this.deathLevel < 7) {
                levelIndex = (byte) (this.deathLevel + 1);
            } else if (this.deathLevel > 7 && this.deathLevel < 11) {
                levelIndex = this.deathLevel;
            } else {
                if (this.deathLevel <= 11 || this.deathLevel >= 16) {
                    if (this.deathLevel == 3) {
                        specialIndex = 0;
                    } else if (this.deathLevel == 7) {
                        specialIndex = 1;
                    } else if (this.deathLevel == 11 || this.deathLevel == 16) {
                        loadShowImages();
                        return;
                    }
                    this.mapManager.loadMap("/res/m0.pak", specialIndex);
                    this.mapManager.setViewport(128, 149);
                    this.mapManager.loadActors("/res/s0.pak", hasOverride, (byte) specialIndex);
                    loadLevelFile("/res/e0.pak", (byte) specialIndex);
                    this.mapManager.setViewport(this.player.startX, this.player.startY);
                    this.redrawPending = false;
                    if (this.player != null) {
                        this.player.moving = false;
                    }
                    return;
                }
                levelIndex = this.deathLevel;
            }
            this.mapManager.loadMap("/res/map.pak", levelIndex);
            this.mapManager.setViewport(128, 149);
            this.mapManager.loadActors("/res/spit.pak", hasOverride, levelIndex);
            loadLevelFile("/res/event.pak", levelIndex);
            int stepIndex = 0;
            // Turns the map index into a stepLimits index by skipping maps 0, 6 and 11: map 8
            // gives index 6, so stepsLeft is 43 + 6 = 49.
            if (levelIndex > 0 && levelIndex < 6) {
                stepIndex = levelIndex - 1;
            } else if (levelIndex > 6 && levelIndex < 11) {
                stepIndex = levelIndex - 2;
            } else if (levelIndex > 11 && levelIndex < 16) {
                stepIndex = levelIndex - 3;
            }
            this.stepsLeft = (short) (this.stepLimits[stepIndex] + 6);
        }
        this.mapManager.setViewport(this.player.startX, this.player.startY);
        this.redrawPending = false;
        if (this.player != null) {
            this.player.moving = false;
        }
    }

    /**
     * Writes both unlock counts as decimal text in the "rms" store; the store is closed even when
     * a write fails, and failures are only printed.
     */
    private void saveProgress() {
        try {
            RmsStore planStore = new RmsStore();
            planStore.open("rms");
            try {
                planStore.put("plan", String.valueOf(this.unlockedLevels));
                planStore.put("deathModePlan", String.valueOf(this.deathUnlocked));
            } finally {
                planStore.close();
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Reads both unlock counts with 0 passed as the fallback, then moves both list cursors to the
     * highest unlocked entry.
     */
    private void loadProgress() {
        try {
            RmsStore planStore = new RmsStore();
            planStore.open("rms");
            this.unlockedLevels = (byte) RmsStore.getInt("plan", 0);
            this.deathUnlocked = (byte) RmsStore.getInt("deathModePlan", 0);
            planStore.close();
            syncLevelCursor();
            syncDeathCursor();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Puts the selection on the highest unlocked level: with 10 unlocked and visibleRows 4, the
     * cursor sits on row 4 and the list scrolls by 6.
     */
    private void syncLevelCursor() {
        this.levelCursor = this.unlockedLevels > this.visibleRows ? this.visibleRows : this.unlockedLevels;
        this.levelScroll = this.unlockedLevels - this.levelCursor;
    }

    /**
     * The digit strip, shadow and tip images are static and shared; the pointer, button and item
     * icons belong to this canvas.
     */
    private void loadImages() throws Exception {
        numbersImage = Image.createImage("/res/nums.png");
        shadowImage = Image.createImage("/res/shadow.png");
        tipImage = Image.createImage("/res/tip.png");
        this.pointerImage = Image.createImage("/res/jiantou.png");
        this.buttonImage = Image.createImage("/res/button.png");
        this.bombIcon = Image.createImage("/res/b.png");
        this.keyIcon = Image.createImage("/res/key.png");
    }

    /**
     * A null label leaves out that soft key, and any other value shows it; only the button image
     * is drawn, not the label text. The right key shows the image's left part, and the left key
     * draws the image 17 px off-screen so a later part shows inside its 20 px clip.
     */
    private void drawSoftKeys(Graphics g, String rightLabel, String leftLabel) {
        int keyY = 149 - this.buttonImage.getHeight();
        int keyX = 128 - this.buttonImage.getWidth() / 2 - 3;
        if (rightLabel != null) {
            g.setClip(keyX, keyY, 20, 20);
            g.drawImage(this.buttonImage, keyX, keyY - 1, 0);
        }
        if (leftLabel != null) {
            g.setClip(3, keyY, 20, 20);
            g.drawImage(this.buttonImage, -17, keyY, 0);
        }
    }

    /**
     * A fade-out starts fully transparent and darkens; a fade-in starts at alpha 0xEE and clears.
     */
    public static void setFade(boolean fadeOut, int color) {
        fadingOut = fadeOut;
        fadeColor = fadeOut ? color : 0xee000000 | color;
        fadeActive = true;
    }

    public static final boolean fadeRect(Graphics g, int x, int y, int width, int height) {
        int fadeStep = 0x11000000;
        if (fadeActive) {
            if (fadingOut) {
                // With fadingOut set, the high byte of fadeColor climbs from 0x00 by 0x11 per
                // call. When it reads 0xEE, the area is filled solid black and true is returned.
                // From 0x00 that gives 14 tinted frames. Every later call also returns true,
                // because the value stops changing.
                if ((fadeColor & ~0xffffff) == 0xee000000) {
                    g.setColor(0);
                    g.fillRect(x, y, width, height);
                    return true;
                }
                screenBuffer.fillPolygon(new int[]{x, x + width, x + width, x}, new int[]{y, y, y + height, y + height}, fadeColor);
                fadeColor += fadeStep;
            } else {
                // The fade-in tints at alphas 0xEE down to 0x22, 13 frames, and reports done once
                // the alpha reaches 0x11.
                if ((fadeColor & ~0xffffff) == fadeStep) {
                    return true;
                }
                screenBuffer.fillPolygon(new int[]{x, x + width, x + width, x}, new int[]{y, y, y + height, y + height}, fadeColor);
                fadeColor -= fadeStep;
            }
        }
        return false;
    }

    /**
     * Lays out the text with alignment 0, 1 or 3; any other value leaves the block without a
     * layout before drawing. With withShadow false the text colour is passed negated. Returns the
     * wrapped line count.
     */
    private static int drawShadowedText(Graphics g, String text, int x, int y, int backColor, int textColor, boolean withShadow,
            int containerWidth, int maxLines, Font textFont, int align, boolean wrap) {
        TextBlock block = new TextBlock(text, containerWidth, GameConfig.lineHeight, maxLines, textFont, wrap);
        if (!withShadow) {
            textColor = -textColor;
        }
        switch (align) {
            case 0:
                block.layout((byte) 0, textColor, backColor, 0);
                break;
            case 1:
                block.layout((byte) 1, textColor, backColor, 0);
                break;
            case 3:
                block.layout((byte) 3, textColor, backColor, 0);
                break;
            default:
                break;
        }
        block.draw(g, x, y);
        return block.lines.length;
    }

    /**
     * The shadow copy is laid out in black and drawn one pixel down and right first, so the text
     * covers it.
     */
    private static int drawTextLines(Graphics g, String text, int x, int y, int color, boolean withShadow, int containerWidth,
            int maxLines, Font textFont, byte align, boolean wrap) {
        TextBlock block = new TextBlock(text, containerWidth, GameConfig.lineHeight, maxLines, textFont, wrap);
        block.layout(align, color, -1, 0);
        if (withShadow) {
            TextBlock shadow = new TextBlock(text, containerWidth, GameConfig.lineHeight, maxLines, textFont, wrap);
            shadow.layout(align, 0, -1, 0);
            shadow.draw(g, x + 1, y + 1);
        }
        block.draw(g, x, y);
        return block.lines.length;
    }

    /**
     * Draws digits from a strip of 8x11 cells, where cell 10 holds the slash; each digit is
     * clipped to its cell and placed spacing + 7 px after the previous one. For "12" at x 20, the
     * 1 shows cell 1 at x 20 and the 2 shows cell 2 at x 27. A value starting with '-' draws
     * nothing.
     */
    private static void drawNumber(Graphics g, String value, int x, int y, int spacing) {
        if (value.startsWith("-")) {
            return;
        }
        int digitX = x;
        int end = 1;
        int length = value.length();
        if (value.equals("0")) {
            g.setClip(x, y, 8, 11);
            g.drawImage(numbersImage, x, y, 0);
        } else {
            for (int i = 0; i < length; i++) {
                String digitText = value.substring(i, end);
                int digit;
                if (digitText.equals("/")) {
                    digit = 10;
                } else {
                    digit = Integer.parseInt(digitText);
                }
                int imageX = digitX - 8 * digit;
                g.setClip(imageX + 8 * digit, y, 8, 11);
                g.drawImage(numbersImage, imageX, y, 0);
                end++;
                digitX += spacing + 8 - 1;
            }
        }
        g.setClip(0, 0, 128, 149);
    }

    /**
     * Stores one key in the named record store and closes it even if the write fails; errors are
     * printed, not thrown.
     */
    private static void saveRecord(String storeName, String key, String value) {
        try {
            RmsStore store = new RmsStore();
            store.open(storeName);
            try {
                store.put(key, value);
            } finally {
                store.close();
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Returns the stored string, or null when the read fails; callers such as loadScores treat
     * null as nothing saved.
     */
    private static String loadRecord(String storeName, String key) {
        String value = null;
        try {
            RmsStore store = new RmsStore();
            store.open(storeName);
            value = RmsStore.getString(key);
            store.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Chooses the screen that follows each load, then frees the cached images.
     */
    private void onLoadComplete() {
        switch (sceneType) {
            case 0:
            case 5:
                screenState = 3;
                this.soundManager.play(0, -1);
                break;
            case 2:
                // showLevelTitle sets screen 4, the level title screen. A loaded picture sequence
                // goes to screen 101 instead, timed from now.
                if (!this.showLoaded) {
                    showLevelTitle();
                    break;
                }
                screenState = 101;
                this.showStartTime = System.currentTimeMillis();
                break;
            case 3:
                setFade(false, 0);
                // A story ending shows the closing popup first, which leads into the credits;
                // death mode goes straight to the credits.
                if (this.gameMode == 0) {
                    screenState = 100;
                    showPopup("Michael and Ellen successfully got out of the base. Ellen lived incognito and Michael kept up the chase for Dr.King and his bio-chemical weapon.");
                } else if (this.gameMode == 1) {
                    screenState = 12;
                }
                this.soundManager.play(0, -1);
                break;
            case 6:
                screenState = -1;
                break;
            default:
                break;
        }
        releaseImages();
    }

    private static void toggleSound() {
        SoundManager.muted = !SoundManager.muted;
    }

    /**
     * Muted sound always stops the music; otherwise the title music restarts on the cover screens,
     * the credits and the ending popup.
     */
    private void resumeMusic() {
        if (SoundManager.muted) {
            stopMusic();
            return;
        }
        if (this.coverReady || screenState == 12 || screenState == 100) {
            this.soundManager.play(0, -1);
        }
    }

    /**
     * Draws a framed box from nested rectangles and places the same corner image at all four
     * corners with different transform arguments; the corner image is loaded on first use and kept
     * in a static field.
     */
    private static void drawPanel(Graphics g, int x, int y, int width, int height) {
        if (barBackground == null) {
            try {
                barBackground = Image.createImage("/res/bar.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        int barHeight = barBackground.getHeight();
        int barWidth = barBackground.getWidth();
        PixelSurface surface = GraphicsUtil.wrap(g);
        g.setColor(6545616);
        g.drawRect(x, y, width, height);
        g.setColor(4697506);
        g.drawRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(71447);
        g.fillRect(x + 2, y + 2, width - 3, height - 3);
        g.setColor(473402);
        g.fillRect(x + 4, y + 4, width - 7, height - 7);
        g.setColor(2652019);
        g.fillRect(x, y, width, 2);
        g.fillRect(x, y + height - 1, width, 2);
        surface.drawImage(barBackground, x, y, 0);
        surface.drawImage(barBackground, x, y + height - barHeight + 1, 16384);
        surface.drawImage(barBackground, x + width - barWidth + 1, y, 8192);
        surface.drawImage(barBackground, x + width - barWidth + 1, y + height - barHeight + 1, 180);
    }

    /**
     * Each (re)entry resets the cover offsets and coverReady, and with the longer menu it reloads
     * the more-games pictures.
     */
    private void initCover() throws Exception {
        if (this.coverImage == null) {
            this.coverImage = Image.createImage("/res/coverb.png");
        }
        this.coverOffsetX = 0;
        this.coverOffsetY = 128;
        this.coverReady = false;
        if (this.useAltList) {
            loadMoreGames();
        }
    }

    private void releaseCover() {
        this.coverImage = null;
        this.coverReady = false;
        releaseMoreGames();
    }

    private static void log(String message) {
        System.out.println(message);
    }

    /**
     * The pointer image holds 9x9 frames side by side; frame picks the cell, and the clip hides
     * the others.
     */
    private void drawArrow(Graphics g, int x, int y, int frame) {
        g.setClip(x, y, 9, 9);
        g.drawImage(this.pointerImage, x - frame * 9, y, 0);
        g.setClip(0, 0, 128, 149);
    }

    /**
     * Slides the four quadrant copies of the background diagonally off-screen by transitionStep
     * per paint, uncovering what was drawn beneath. From progress 0 it moves ten times (8 up to
     * 80, past the 74 limit) and returns true on the eleventh call; without a background it ends
     * at once.
     */
    private boolean animateCoverOut(Graphics g) {
        if (this.backgroundImage == null) {
            return true;
        }
        g.setClip(this.transitionCoords[0], this.transitionCoords[1], this.transitionW, this.transitionH);
        drawBackground(g, this.transitionCoords[0], this.transitionCoords[1], "", true, (byte) 0);
        g.setClip(this.transitionCoords[2], this.transitionCoords[3], this.transitionW, this.transitionH);
        drawBackground(g, this.transitionCoords[2] - this.transitionW, this.transitionCoords[3], "", true, (byte) 0);
        g.setClip(this.transitionCoords[4], this.transitionCoords[5], this.transitionW, this.transitionH);
        drawBackground(g, this.transitionCoords[4], this.transitionCoords[5] - this.transitionH, "", true, (byte) 0);
        g.setClip(this.transitionCoords[6], this.transitionCoords[7], this.transitionW, this.transitionH);
        drawBackground(g, this.transitionCoords[6] - this.transitionW, this.transitionCoords[7] - this.transitionH, "", true, (byte) 0);
        g.setClip(0, 0, 128, 149);
        if (this.transitionProgress < this.transitionMax) {
            int[] signs = {-1, -1, 1, -1, -1, 1, 1, 1};
            for (int i = 0; i < this.transitionCoords.length; i++) {
                this.transitionCoords[i] += signs[i] * this.transitionStep;
            }
            this.transitionProgress += this.transitionStep;
            return false;
        }
        return true;
    }

    /**
     * The reverse slide: the quadrants start transitionMax px out along their diagonals and move
     * inward. Ten steps of 8 carry them 80 px, 6 past their places, so the finished slide snaps
     * every pair back to the closed positions before returning true.
     */
    private boolean animateCoverIn(Graphics g) {
        if (this.backgroundImage == null) {
            return true;
        }
        g.setClip(this.transitionCoords[0], this.transitionCoords[1], this.transitionW, this.transitionH);
        drawBackground(g, this.transitionCoords[0], this.transitionCoords[1], "", true, (byte) 0);
        g.setClip(this.transitionCoords[2], this.transitionCoords[3], this.transitionW, this.transitionH);
        drawBackground(g, this.transitionCoords[2] - this.transitionW, this.transitionCoords[3], "", true, (byte) 0);
        g.setClip(this.transitionCoords[4], this.transitionCoords[5], this.transitionW, this.transitionH);
        drawBackground(g, this.transitionCoords[4], this.transitionCoords[5] - this.transitionH, "", true, (byte) 0);
        g.setClip(this.transitionCoords[6], this.transitionCoords[7], this.transitionW, this.transitionH);
        drawBackground(g, this.transitionCoords[6] - this.transitionW, this.transitionCoords[7] - this.transitionH, "", true, (byte) 0);
        g.setClip(0, 0, 128, 149);
        int[] signs = {1, 1, -1, 1, 1, -1, -1, -1};
        if (this.transitionProgress < this.transitionMax) {
            for (int i = 0; i < this.transitionCoords.length; i++) {
                this.transitionCoords[i] += this.transitionStep * signs[i];
            }
            this.transitionProgress += this.transitionStep;
            return false;
        }
        this.transitionCoords[0] = this.transitionX;
        this.transitionCoords[1] = this.transitionY;
        this.transitionCoords[2] = this.transitionX + this.transitionW;
        this.transitionCoords[3] = this.transitionY;
        this.transitionCoords[4] = this.transitionX;
        this.transitionCoords[5] = this.transitionY + this.transitionH;
        this.transitionCoords[6] = this.transitionX + this.transitionW;
        this.transitionCoords[7] = this.transitionY + this.transitionH;
        return true;
    }

    /**
     * Both coordinates are 0, so transitionMax is transitionY + transitionH = 74, and each
     * quadrant starts 74 px out along its diagonal.
     */
    private void initTransitionIn() {
        if (this.backgroundImage == null) {
            return;
        }
        this.transitionX = 0;
        this.transitionY = 0;
        this.transitionProgress = 0;
        this.transitionW = 64;
        this.transitionH = 74;
        this.transitionMax = this.transitionX > this.transitionY ? this.transitionX + this.transitionW : this.transitionY + this.transitionH;
        this.transitionCoords[0] = this.transitionX - this.transitionMax;
        this.transitionCoords[1] = this.transitionY - this.transitionMax;
        this.transitionCoords[2] = this.transitionX + this.transitionW + this.transitionMax;
        this.transitionCoords[3] = this.transitionY - this.transitionMax;
        this.transitionCoords[4] = this.transitionX - this.transitionMax;
        this.transitionCoords[5] = this.transitionY + this.transitionH + this.transitionMax;
        this.transitionCoords[6] = this.transitionX + this.transitionW + this.transitionMax;
        this.transitionCoords[7] = this.transitionY + this.transitionH + this.transitionMax;
    }

    private void initTransitionOut() {
        if (this.backgroundImage == null) {
            return;
        }
        this.transitionX = 0;
        this.transitionY = 0;
        this.transitionProgress = 0;
        this.transitionW = 64;
        this.transitionH = 74;
        this.transitionMax = this.transitionX > this.transitionY ? this.transitionX + this.transitionW : this.transitionY + this.transitionH;
        log("distance=" + this.transitionMax);
        this.transitionCoords[0] = this.transitionX;
        this.transitionCoords[1] = this.transitionY;
        this.transitionCoords[2] = this.transitionX + this.transitionW;
        this.transitionCoords[3] = this.transitionY;
        this.transitionCoords[4] = this.transitionX;
        this.transitionCoords[5] = this.transitionY + this.transitionH;
        this.transitionCoords[6] = this.transitionX + this.transitionW;
        this.transitionCoords[7] = this.transitionY + this.transitionH;
    }

    /**
     * Centres one line of the level title vertically, from the story list or the death-mode
     * titles.
     */
    private void drawLevelName(Graphics g) {
        String text = null;
        if (this.gameMode == 0) {
            text = GameStrings.levelName(this.currentLevel);
        } else if (this.gameMode == 1) {
            text = GameStrings.deathTitles[this.deathLevel];
        }
        drawTextBlock(g, text, 6, (149 - (GameConfig.lineHeight + 2)) / 2 + 1, (byte) 2, new int[]{10679285, 997176}, 116, 10, true);
    }

    /**
     * Shows one of the four pictures centred 19 px above the middle (the last one 8 px higher
     * still), with swaying corner arrows and its caption centred in the space below. While
     * sliding, the current and next pictures move diagonally 5 px per paint across 150 px, 30
     * paints, and then the next picture becomes current.
     */
    private void drawMoreGames(Graphics g) {
        g.setClip(0, 0, 128, 149);
        g.setColor(0);
        g.fillRect(0, 0, 128, 149);
        if (this.moreGameArrow != null && this.moreGameImages != null) {
            int contentX = (128 - this.moreGameImages[this.moreGameIndex].getWidth()) / 2;
            int contentY = (149 - this.moreGameImages[this.moreGameIndex].getHeight()) / 2 - 19;
            int nextX = (128 - this.moreGameImages[this.moreGameNext].getWidth()) / 2;
            int nextY = (149 - this.moreGameImages[this.moreGameNext].getHeight()) / 2 - 19;
            if (this.moreGameIndex == this.moreGameImages.length - 1) {
                contentY -= 8;
            }
            if (this.moreGameNext == this.moreGameImages.length - 1) {
                nextY -= 8;
            }
            switch (this.moreGameState) {
                case 0: {
                    int arrowWidth = this.moreGameArrow.getWidth() >> 1;
                    g.drawImage(this.moreGameImages[this.moreGameIndex], contentX, contentY, 0);
                    int topLeftX = contentX - 7;
                    int bottomRightX = contentX + this.moreGameImages[this.moreGameIndex].getWidth() - (arrowWidth - 7);
                    int topLeftY = contentY - 7;
                    int bottomRightY = contentY + this.moreGameImages[this.moreGameIndex].getHeight() - (this.moreGameArrow.getHeight() - 7);
                    g.setClip(topLeftX - this.moreGameBob, topLeftY - this.moreGameBob, arrowWidth, this.moreGameArrow.getHeight());
                    g.drawImage(this.moreGameArrow, topLeftX - this.moreGameBob, topLeftY - this.moreGameBob, 0);
                    g.setClip(bottomRightX + this.moreGameBob, bottomRightY + this.moreGameBob, arrowWidth, this.moreGameArrow.getHeight());
                    g.drawImage(this.moreGameArrow, bottomRightX - arrowWidth + this.moreGameBob, bottomRightY + this.moreGameBob, 0);
                    g.setClip(0, 0, 128, 149);
                    int spaceBelow = 149 - (contentY + this.moreGameImages[this.moreGameIndex].getHeight() + 7);
                    TextBlock copy = new TextBlock(GameStrings.moreGameTitles[this.moreGameIndex], 116, GameConfig.lineHeight, 10, GameConfig.font, true);
                    int copyY = contentY + this.moreGameImages[this.moreGameIndex].getHeight() + 7 + (spaceBelow - copy.lines.length * GameConfig.lineHeight - this.buttonImage.getHeight()) / 2;
                    copy.layout((byte) 3, 10679285, 0, 0);
                    copy.draw(g, 6, copyY);
                    if (this.moreGameBobDown) {
                        if (this.moreGameBob < 3) {
                            this.moreGameBob++;
                        } else {
                            this.moreGameBobDown = false;
                        }
                    } else if (this.moreGameBob > 0) {
                        this.moreGameBob--;
                    } else {
                        this.moreGameBobDown = true;
                    }
                    drawSoftKeys(g, null, "");
                    break;
                }
                case 1:
                    switch (this.moreGameDir) {
                        case 0:
                            g.drawImage(this.moreGameImages[this.moreGameNext], nextX + 150 - this.moreGameSlide, nextY + 150 - this.moreGameSlide, 0);
                            g.drawImage(this.moreGameImages[this.moreGameIndex], contentX - this.moreGameSlide, contentY - this.moreGameSlide, 0);
                            break;
                        case 1:
                            g.drawImage(this.moreGameImages[this.moreGameNext], nextX - 150 + this.moreGameSlide, nextY - 150 + this.moreGameSlide, 0);
                            g.drawImage(this.moreGameImages[this.moreGameIndex], contentX + this.moreGameSlide, contentY + this.moreGameSlide, 0);
                            break;
                        default:
                            break;
                    }
                    if (this.moreGameSlide < 150) {
                        if (this.moreGameSlide + 5 <= 150) {
                            this.moreGameSlide += 5;
                            return;
                        }
                        this.moreGameSlide = 150;
                        return;
                    }
                    this.moreGameState = 0;
                    this.moreGameIndex = this.moreGameNext;
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Loads the four numbered pictures and the corner arrow, then shows the first picture without
     * a slide.
     */
    private void loadMoreGames() throws Exception {
        this.moreGameImages = new Image[4];
        for (int i = 0; i < 4; i++) {
            this.moreGameImages[i] = Image.createImage("/res/moreGame" + i + ".png");
        }
        this.moreGameArrow = Image.createImage("/res/moreGame_arrow.png");
        this.moreGameIndex = 0;
        this.moreGameNext = 0;
        this.moreGameState = 0;
        this.moreGameSlide = 0;
    }

    private void releaseMoreGames() {
        if (this.moreGameImages != null) {
            for (int i = 0; i < this.moreGameImages.length; i++) {
                this.moreGameImages[i] = null;
            }
        }
        this.moreGameImages = null;
        this.moreGameArrow = null;
        System.gc();
        Thread.yield();
    }

    /**
     * Only acts while no slide is running; previous and next wrap between pictures 0 and 3, and
     * FIRE on the last picture opens the more-games link when it is set.
     */
    private void handleMoreGamesKey(int action) {
        if (this.moreGameState == 0) {
            if (action == LEFT || action == UP || action == KEY_NUM2 || action == KEY_NUM4) {
                if (this.moreGameIndex > 0) {
                    this.moreGameNext = this.moreGameIndex - 1;
                } else {
                    this.moreGameNext = 3;
                }
                this.moreGameDir = 0;
                this.moreGameSlide = 0;
                this.moreGameState = 1;
                return;
            }
            if (action == RIGHT || action == DOWN || action == KEY_NUM6 || action == KEY_NUM8) {
                if (this.moreGameIndex < 3) {
                    this.moreGameNext = this.moreGameIndex + 1;
                } else {
                    this.moreGameNext = 0;
                }
                this.moreGameDir = 1;
                this.moreGameSlide = 0;
                this.moreGameState = 1;
                return;
            }
            if ((action == FIRE || action == KEY_NUM5) && this.moreGameIndex == 3 && moreGameUrl != null) {
                try {
                    Main.main.platformRequest(moreGameUrl);
                    return;
                } catch (ConnectionNotFoundException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    /**
     * A missing property, "0" or an empty value keeps the shorter main menu; any other value
     * enables the longer one and serves as the link target.
     */
    private void loadMoreGameUrl() {
        try {
            if (Main.main != null) {
                moreGameUrl = Main.main.getAppProperty("URL_ECAP_GMG");
            }
            if (moreGameUrl != null) {
                if (moreGameUrl.equals("0")) {
                    this.useAltList = false;
                    return;
                }
                if (moreGameUrl.equals("")) {
                    this.useAltList = false;
                    return;
                }
                this.useAltList = true;
                return;
            }
            this.useAltList = false;
            return;
        } catch (Exception e) {
            e.printStackTrace();
            this.useAltList = false;
            return;
        }
    }

    /**
     * Wraps the popup at 104 px with pages of 101 / lineHeight lines, 12 lines for an 8 px font,
     * so each page fits between the bars.
     */
    private void showPopup(String text) {
        int popupLineHeight = font.lineHeight;
        this.popupBox = new TextBlock(text, 104, popupLineHeight, 101 / popupLineHeight, GameConfig.font, true);
        this.popupBox.layout((byte) 3, 10679285, 997176, 0);
    }

    private void drawHighScores(Graphics g) {
        int listY = (149 - GameConfig.linesPerPage * (GameConfig.lineHeight + lineGap)) / 2;
        g.setClip(0, 0, 128, 149);
        drawBackground(g, 0, 0, "High Scores", true, (byte) 0);
        if (this.arrowImage == null) {
            try {
                this.arrowImage = Image.createImage("/res/chooseLevelArrow.png");
            } catch (IOException e) {
            }
        }
        int arrowWidth = this.arrowImage.getWidth();
        int arrowHalf = this.arrowImage.getHeight() >> 1;
        int arrowX = (128 - arrowWidth) / 2;
        switch (this.highScoreState) {
            case 0: {
                if (this.cursorRow + this.scrollOffset > 0) {
                    g.setClip(arrowX, listY - 10, arrowWidth, arrowHalf);
                    g.drawImage(this.arrowImage, arrowX, listY - 10, 0);
                }
                if (this.cursorRow + this.scrollOffset < GameStrings.stageNames.length - 1) {
                    g.setClip(arrowX, listY + (lineGap + GameConfig.lineHeight) * GameConfig.linesPerPage + 1, arrowWidth, arrowHalf);
                    g.drawImage(this.arrowImage, arrowX, listY + (lineGap + GameConfig.lineHeight) * GameConfig.linesPerPage + 1 - arrowHalf, 0);
                }
                g.setClip(0, 0, 128, 149);
                g.setColor(16777215);
                this.selectionVisible = drawChooseLevelBar(g, 32, listY + this.cursorRow * (lineGap + GameConfig.lineHeight) - 2);
                int drawCount = GameConfig.linesPerPage;
                if (drawCount > GameStrings.stageNames.length) {
                    drawCount = GameStrings.stageNames.length;
                }
                for (int row = 0; row < drawCount; row++) {
                    int recordIndex = row + this.scrollOffset;
                    String recordName = GameStrings.stageNames[recordIndex];
                    if (recordIndex == this.cursorRow + this.scrollOffset) {
                        drawTextBlock(g, recordName, 6, listY + row * (lineGap + GameConfig.lineHeight), (byte) 0, new int[]{10679285, 10679285}, 116, 10,
                                true);
                    } else {
                        drawTextBlock(g, recordName, 6, listY + row * (lineGap + GameConfig.lineHeight), (byte) 2, new int[]{997176, 9276813}, 116, 10,
                                true);
                    }
                }
                drawSoftKeys(g, "", "");
                return;
            }
            case 1: {
                int rowGap = GameConfig.lineHeight >> 1;
                // Centres four rows (stage title and three places) spaced one and a half lines
                // apart; with lineHeight 8 that is 4 x 12 = 48 px, starting at y 50.
                int topY = (149 - 4 * (GameConfig.lineHeight + rowGap)) / 2;
                int recordIndex = this.cursorRow + this.scrollOffset;
                int rowY = topY + drawTextBlock(g, GameStrings.stageNames[recordIndex], 6, topY, (byte) 2, new int[]{10679285, 997176}, 116, 10, true)
                        * (GameConfig.lineHeight + rowGap);
                // Lists the ranked entries, with the name at x 21 and "N Steps" right-aligned to x
                // 107. Places fill from the top, so the list stops at the first empty one.
                for (int rank = 0; rank < this.levelSteps[recordIndex].length && this.levelNames[recordIndex][rank] != null; rank++) {
                    drawShadowedText(g, (rank + 1) + "." + this.levelNames[recordIndex][rank], 21,
                            rowY, 10679285, 10679285, false, 86, 10, GameConfig.font, 0, true);
                    String stepsLabel = this.levelSteps[recordIndex][rank] + " Steps";
                    int labelWidth = font.textWidth(stepsLabel.toCharArray());
                    drawShadowedText(g, stepsLabel, 107 - labelWidth, rowY, 10679285, 10679285, false, 86, 10, GameConfig.font, 0, true);
                    rowY += GameConfig.lineHeight + rowGap;
                }
                drawSoftKeys(g, null, "");
                break;
            }
            default:
                break;
        }
    }

    /**
     * In the stage list, up and down move the cursor and scroll as needed, FIRE or key 22 opens
     * the stage's places, and key 21 leaves; in the detail view, key 21 returns to the list.
     */
    private void handleHighScoreKey(int keyCode, int gameAction) {
        this.sliderOffset = 0;
        int drawCount = GameConfig.linesPerPage;
        if (drawCount > GameStrings.stageNames.length) {
            drawCount = GameStrings.stageNames.length;
        }
        switch (this.highScoreState) {
            case 0:
                switch (gameAction) {
                    case UP:
                        if (this.cursorRow > 0) {
                            this.cursorRow--;
                            break;
                        }
                        if (this.cursorRow <= 0 && this.scrollOffset > 0) {
                            this.scrollOffset--;
                        }
                        break;
                    case DOWN:
                        if (this.cursorRow < drawCount - 1) {
                            this.cursorRow++;
                            break;
                        }
                        if (this.cursorRow + this.scrollOffset < GameStrings.stageNames.length - 1) {
                            this.scrollOffset++;
                        }
                        break;
                    case FIRE:
                        this.highScoreState = 1;
                        break;
                    default:
                        break;
                }
                // Key 21 maps to action 21, which matches no direction above, so leaving does not
                // also move the cursor.
                if (keyCode == 21) {
                    screenState = this.fromPauseMenu ? (byte) 2 : (byte) 3;
                }
                if (keyCode == 22) {
                    this.highScoreState = 1;
                    return;
                }
                break;
            case 1:
                if (keyCode == 21) {
                    this.highScoreState = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * A 64 px panel centred on screen holds the prompt, then the three letters 14 px apart with
     * pointer arrows above and below the letter being edited; for 3 letters the first sits at (64
     * - 42) / 2 + 39 = 50.
     */
    private void drawNameEntry(Graphics g) {
        int entryLineHeight = font.lineHeight;
        TextBlock promptBlock = new TextBlock("Please enter your name :", 52, entryLineHeight, 10, GameConfig.font, true);
        int windowHeight = 12 + promptBlock.lines.length * entryLineHeight + 18 + entryLineHeight + 10;
        int windowTop = (149 - windowHeight) / 2;
        drawPanel(g, 32, windowTop, 64, windowHeight);
        drawTextBlock(g, "Please enter your name :", 38, windowTop + 6, (byte) 2, new int[]{10679285, 997176}, 52, 10, true);
        int arrowY = windowTop + (promptBlock.lines.length * entryLineHeight + 5 + 9);
        int lettersX = (64 - this.nameBuffer.length() * 7 * 2) / 2 + 32 + 7;
        drawArrow(g, lettersX + this.nameCursor * 7 * 2 - 2, arrowY, 2);
        int letterY = arrowY + 9;
        for (int i = 0; i < this.nameBuffer.length(); i++) {
            drawShadowedText(g, String.valueOf(this.nameBuffer.charAt(i)), lettersX + i * 7 * 2, letterY, 10679285, 997176, true, 64, 10, GameConfig.font,
                    0, true);
        }
        drawArrow(g, lettersX + this.nameCursor * 7 * 2 - 2, letterY + entryLineHeight, 1);
        drawSoftKeys(g, "", "");
    }

    /**
     * Up and down step the letter at the cursor through NAME_TABLE, wrapping at both ends. Left
     * and right move the cursor, wrapping over the three positions, and look the new letter up
     * again so letterIndex stays in step. Key 22 saves the name and starts the story at the
     * unlocked level, which a new game has reset to 0.
     */
    private void handleNameKey(int keyCode, int gameAction) {
        switch (gameAction) {
            case UP:
                if (this.letterIndex > 0) {
                    this.letterIndex--;
                } else {
                    this.letterIndex = NAME_TABLE.length() - 1;
                }
                this.nameBuffer.setCharAt(this.nameCursor, NAME_TABLE.charAt(this.letterIndex));
                break;
            case LEFT: {
                if (this.nameCursor == 0) {
                    this.nameCursor = this.nameBuffer.length() - 1;
                } else {
                    this.nameCursor--;
                }
                this.currentChar = this.nameBuffer.charAt(this.nameCursor);
                for (int charIndex = 0; charIndex < NAME_TABLE.length(); charIndex++) {
                    if (this.currentChar == NAME_TABLE.charAt(charIndex)) {
                        this.letterIndex = charIndex;
                        break;
                    }
                }
                break;
            }
            case RIGHT: {
                if (this.nameCursor < this.nameBuffer.length() - 1) {
                    this.nameCursor++;
                } else {
                    this.nameCursor = 0;
                }
                this.currentChar = this.nameBuffer.charAt(this.nameCursor);
                for (int charIndex = 0; charIndex < NAME_TABLE.length(); charIndex++) {
                    if (this.currentChar == NAME_TABLE.charAt(charIndex)) {
                        this.letterIndex = charIndex;
                        break;
                    }
                }
                break;
            }
            case DOWN:
                if (this.letterIndex < NAME_TABLE.length() - 1) {
                    this.letterIndex++;
                } else {
                    this.letterIndex = 0;
                }
                this.nameBuffer.setCharAt(this.nameCursor, NAME_TABLE.charAt(this.letterIndex));
                break;
            default:
                break;
        }
        if (keyCode == 22) {
            this.playerName = this.nameBuffer.toString();
            saveName();
            log("this.playerName=" + this.playerName);
            this.currentLevel = this.unlockedLevels;
            try {
                enterScene((byte) 2);
            } catch (Exception e) {
            }
            this.gameMode = 0;
        }
    }

    /**
     * Restores the default three-letter name with the cursor and letter index on the first
     * entries.
     */
    private void resetNameBuffer() {
        this.nameBuffer = new StringBuffer(NAME_TABLE.substring(0, 1) + NAME_TABLE.substring(0, 1) + NAME_TABLE.substring(0, 1));
        this.nameCursor = 0;
        this.letterIndex = 0;
    }

    /**
     * The store is closed even when the write fails; failures are only printed.
     */
    private void saveName() {
        RmsStore names = new RmsStore();
        try {
            names.open("playerName");
            try {
                names.put("player", this.playerName);
            } finally {
                names.close();
            }
            return;
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
            return;
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
            return;
        } catch (RecordStoreException e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * A first run with no stored name saves the current default name, so later clears always have
     * a name to rank.
     */
    private void loadName() {
        RmsStore names = new RmsStore();
        try {
            names.open("playerName");
            this.playerName = RmsStore.getString("player");
            names.close();
            if (this.playerName == null) {
                this.playerName = this.nameBuffer.toString();
                saveName();
            }
            log("this.playerName=" + this.playerName);
            return;
        } catch (RecordStoreNotFoundException e) {
            return;
        } catch (RecordStoreFullException e) {
            return;
        } catch (RecordStoreException e) {
            return;
        }
    }

    /**
     * The death-mode version of syncLevelCursor: the selection goes to the highest unlocked
     * death-mode level.
     */
    private void syncDeathCursor() {
        this.levelCursor = this.deathUnlocked > this.visibleRows ? this.visibleRows : this.deathUnlocked;
        this.levelScroll = this.deathUnlocked - this.levelCursor;
    }

    /**
     * Death level 11 loads four numbered pictures and level 16 loads a single one; a picture that
     * fails to load stays null.
     */
    private void loadShowImages() {
        if (this.deathLevel == 11) {
            this.showImages = new Image[4];
            for (int i = 0; i < this.showImages.length; i++) {
                try {
                    this.showImages[i] = Image.createImage("/res/show" + i + ".png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            this.showImages = new Image[1];
            for (int i = 0; i < this.showImages.length; i++) {
                try {
                    this.showImages[i] = Image.createImage("/res/show4.png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        this.showLoaded = true;
        this.showFrame = 0;
    }

    private void releaseShowImages() {
        this.showImages = null;
        this.showLoaded = false;
        System.gc();
        Thread.yield();
    }

    /**
     * The current picture is centred on black, and frames are chosen from the time elapsed since
     * onLoadComplete set showStartTime.
     */
    private void drawShowImages(Graphics g) {
        if (this.showImages != null) {
            g.setClip(0, 0, 128, 149);
            g.setColor(0);
            g.fillRect(0, 0, 128, 149);
            if (this.deathLevel == 11) {
                int width = this.showImages[this.showFrame].getWidth();
                int height = this.showImages[this.showFrame].getHeight();
                g.drawImage(this.showImages[this.showFrame], (128 - width) / 2, (149 - height) / 2, 0);
            } else {
                int width = this.showImages[0].getWidth();
                int height = this.showImages[0].getHeight();
                g.drawImage(this.showImages[0], (128 - width) / 2, (149 - height) / 2, 0);
            }
            long elapsed = System.currentTimeMillis() - this.showStartTime;
            // Level 11 shows four pictures for 5 s each, switching frames after 5, 10 and 15 s,
            // and ends at 20 s. Level 16 shows one picture for 8 s. Either way it ends in
            // beginClear, which frees the pictures.
            if (this.deathLevel == 11) {
                if (elapsed > 20000L) {
                    beginClear();
                    return;
                }
                if (elapsed > 5000L && elapsed < 10000L) {
                    this.showFrame = 1;
                    return;
                }
                if (elapsed > 10000L && elapsed < 15000L) {
                    this.showFrame = 2;
                    return;
                }
                if (elapsed > 15000L && elapsed < 20000L) {
                    this.showFrame = 3;
                    return;
                }
            } else if (elapsed > 8000L) {
                beginClear();
            }
        }
    }
}
