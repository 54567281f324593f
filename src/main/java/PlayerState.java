import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;

/**
 * An actor on the map: the hero, moved by the keys, or a guard walking its route.
 */
public final class PlayerState {
    /**
     * Ticks between steps while a direction key is held, and between a guard's steps.
     */
    private static final int HOLD_TICKS = 4;
    private static final int GUARD_TICKS = 10;
    /**
     * Bombs carried.
     */
    public int bombs;
    public int keys;
    /**
     * Where the actor starts, in map pixels.
     */
    public int startX;
    public int startY;
    public boolean moving;
    int x;
    int y;
    int dir;
    private final MapManager map;
    private final int homeX;
    private final int homeY;
    private final int homeDir;
    private byte[][] route = new byte[0][];
    private int target;
    private int delay;

    PlayerState(MapManager map, int x, int y, int dir) {
        this.map = map;
        this.homeX = x;
        this.homeY = y;
        this.homeDir = dir;
        this.startX = map.pixelX(x, y);
        this.startY = map.pixelY(x, y);
        reset();
    }

    /**
     * Back to the start tile and facing, empty-handed and still.
     */
    public void reset() {
        this.x = this.homeX;
        this.y = this.homeY;
        this.dir = this.homeDir;
        this.bombs = 0;
        this.keys = 0;
        this.moving = false;
    }

    /**
     * A guard's route: a count byte, then the x and y of each point it walks to in turn. With
     * fewer than two points the guard keeps its post.
     */
    public void load(DataInputStream in) throws IOException {
        this.route = new byte[in.readByte()][2];
        for (int i = 0; i < this.route.length; i++) {
            in.readFully(this.route[i]);
        }
    }

    /**
     * UP walks up-left, RIGHT up-right, LEFT down-left and DOWN down-right; -1 for other actions.
     */
    private static int facing(int action) {
        switch (action) {
            case Canvas.UP:
                return 0;
            case Canvas.RIGHT:
                return 1;
            case Canvas.LEFT:
                return 2;
            case Canvas.DOWN:
                return 3;
            default:
                return -1;
        }
    }

    /**
     * A direction takes one step at once and more while it is held; key 0 plants or sets off a
     * bomb.
     */
    public void handleKey(int key, int action) {
        if (key == Canvas.KEY_NUM0) {
            this.map.bombKey(this);
            return;
        }
        int d = facing(action);
        if (d < 0) {
            return;
        }
        this.dir = d;
        this.moving = true;
        this.delay = HOLD_TICKS;
        this.map.step(this);
    }

    /**
     * Any direction released stops the walk.
     */
    public void releaseKey(int action) {
        if (facing(action) >= 0) {
            this.moving = false;
        }
    }

    /**
     * One world tick.
     */
    void update() {
        if (--this.delay > 0) {
            return;
        }
        if (this.route.length < 2) {
            if (this.moving) {
                this.delay = HOLD_TICKS;
                this.map.step(this);
            }
            return;
        }
        this.delay = GUARD_TICKS;
        if (this.x == this.route[this.target][0] && this.y == this.route[this.target][1]) {
            this.target = (this.target + 1) % this.route.length;
        }
        int tx = this.route[this.target][0];
        int ty = this.route[this.target][1];
        this.dir = this.x != tx ? (tx < this.x ? 0 : 3) : (ty < this.y ? 1 : 2);
        this.map.walk(this);
    }
}
