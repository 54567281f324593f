import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Runs a level's scripts: the opening script before play, and trigger scripts mid-level.
 */
public final class ActionHandler {
    /**
     * Opcodes. SAY shows a spoken line and waits for fire, 5 or the right soft key;
     * currentCommand holds SAY while it waits.
     */
    static final int TIP = 1, CLEAR = 2, FADE = 3, FAIL = 4, SAY = 28;
    public int currentCommand;
    /**
     * The level's scripts, each a Vector of commands {opcode, speaker tag, text}.
     */
    Vector scripts = new Vector();
    private final GameScreen screen;
    private Vector running;
    private int next;
    private boolean opening;

    public ActionHandler(GameScreen screen) {
        this.screen = screen;
    }

    /**
     * A count byte, then per script a count byte of commands: an opcode byte, with a speaker tag
     * byte and a UTF line for SAY and a UTF text for TIP.
     */
    public void load(DataInputStream in) throws IOException {
        this.scripts = new Vector();
        int count = in.readByte();
        for (int i = 0; i < count; i++) {
            Vector script = new Vector();
            int commands = in.readByte();
            for (int c = 0; c < commands; c++) {
                int op = in.readByte();
                Object[] command = {new Integer(op), new Integer(op == SAY ? in.readByte() : 0), null};
                if (op == SAY || op == TIP) {
                    command[2] = in.readUTF();
                }
                script.addElement(command);
            }
            this.scripts.addElement(script);
        }
    }

    /**
     * Runs the level's script entryPoint as its opening; play starts when it ends.
     */
    public void start(int entryPoint) {
        run((Vector) this.scripts.elementAt(entryPoint), true);
    }

    /**
     * Runs a trigger's script; play resumes where the hero stands when it ends.
     */
    public void runTrigger(Vector script) {
        run(script, false);
    }

    private void run(Vector script, boolean isOpening) {
        this.running = script;
        this.next = 0;
        this.opening = isOpening;
        this.currentCommand = 0;
    }

    /**
     * Carries out commands until one waits or the script ends.
     */
    public void draw(Graphics g) {
        while (this.running != null) {
            if (this.next >= this.running.size()) {
                this.running = null;
                this.currentCommand = 0;
                if (this.opening) {
                    this.screen.reloadLevel();
                } else {
                    GameScreen.subState = 2;
                }
                return;
            }
            Object[] command = (Object[]) this.running.elementAt(this.next);
            this.currentCommand = ((Integer) command[0]).intValue();
            String text = (String) command[2];
            switch (this.currentCommand) {
                case SAY: {
                    int lines = new TextBlock(text, 110, GameConfig.lineHeight, 10, GameConfig.font, true).lines.length;
                    this.screen.drawSpeakerName(g, 5, 149 - (lines * GameConfig.lineHeight + 8) - 5, ((Integer) command[1]).intValue());
                    this.screen.showPopupText(g, text);
                    return;
                }
                case TIP:
                    this.next++;
                    this.screen.popupText = text;
                    GameScreen.screenState = 15;
                    this.screen.soundManager.play(5, 1);
                    return;
                case CLEAR:
                    this.running = null;
                    this.screen.beginClear();
                    return;
                case FADE:
                    this.running = null;
                    this.screen.pendingMove = true;
                    GameScreen.subState = 13;
                    GameScreen.setFade(true, 0);
                    return;
                case FAIL:
                    this.running = null;
                    this.screen.beginRetry();
                    return;
                default:
                    this.next++;
                    break;
            }
        }
    }

    /**
     * Fire, 5 or the right soft key goes on from a spoken line.
     */
    public void handleKey(int keyCode, int gameAction) {
        if (this.running != null && this.currentCommand == SAY && (gameAction == Canvas.FIRE || keyCode == 22)) {
            this.next++;
            this.currentCommand = 0;
        }
    }
}
