import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The level's isometric map, its actors (0 the hero, 1..n the guards) and its trigger tiles. Tile
 * kinds come from /res/0.mpd, the rest from the level packs. During play (subState 2) every draw
 * moves the world on by one tick, since GameScreen.run only repaints.
 */
public final class MapManager {
    /**
     * Tile kind flags in 0.mpd. Kind 0 is the plain floor that opened doors, broken walls and
     * picked-up items become.
     */
    static final int WALK = 1, OPAQUE = 2, BREAKABLE = 4, DOOR = 8, BOMB = 16, KEY = 32;
    static final int TILE_W = 20, TILE_H = 10, WALL_H = 10;
    /**
     * Map steps for the four facings: 0 up-left, 1 up-right, 2 down-left, 3 down-right.
     */
    static final int[] DX = {-1, 0, 0, 1};
    static final int[] DY = {0, -1, 1, 0};
    /**
     * Tiles a guard sees ahead of it.
     */
    static final int SIGHT = 3;
    private static MapManager current;
    final GameScreen screen;
    private byte[] kindFlags;
    private int[] kindColors;
    private byte[][] tiles;
    private int width;
    private int height;
    private PlayerState[] actors = new PlayerState[0];
    private PlayerState hero;
    private byte[][] triggers = new byte[0][];
    private int viewX;
    private int viewY;
    private int bombX = -1;
    private int bombY;
    private int blastX;
    private int blastY;
    private int blastTimer;

    public MapManager(GameScreen screen) {
        this.screen = screen;
        current = this;
    }

    /**
     * Reads the tile kinds: a count byte, then per kind a flags byte and an RGB int.
     */
    public void init(GameScreen screen, String file) throws IOException {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(file));
        int count = in.readByte();
        this.kindFlags = new byte[count];
        this.kindColors = new int[count];
        for (int i = 0; i < count; i++) {
            this.kindFlags[i] = in.readByte();
            this.kindColors[i] = in.readInt();
        }
        in.close();
    }

    public void reset() {
        this.tiles = null;
        this.actors = new PlayerState[0];
        this.hero = null;
        this.triggers = new byte[0][];
        this.bombX = -1;
        this.blastTimer = 0;
    }

    /**
     * A pack starts with its entry count and each entry's offset from the start of the file.
     */
    private static void seek(DataInputStream in, int index) throws IOException {
        int count = in.readByte();
        int[] offsets = new int[count];
        for (int i = 0; i < count; i++) {
            offsets[i] = in.readInt();
        }
        in.readFully(new byte[offsets[index] - 1 - 4 * count]);
    }

    private static DataInputStream open(String file, int index) throws IOException {
        DataInputStream in = new DataInputStream(MapManager.class.getResourceAsStream(file));
        seek(in, index);
        return in;
    }

    /**
     * A map entry: width and height bytes, then the tile kinds row by row.
     */
    public void loadMap(String file, int index) throws IOException {
        DataInputStream in = open(file, index);
        this.width = in.readByte();
        this.height = in.readByte();
        this.tiles = new byte[this.height][this.width];
        for (int y = 0; y < this.height; y++) {
            in.readFully(this.tiles[y]);
        }
        in.close();
    }

    /**
     * An actor entry: a count byte, then per actor its x, y and facing. Leaves GameScreen.player
     * on the hero. The levels use no override.
     */
    public void loadActors(String file, boolean override, byte index) throws IOException {
        DataInputStream in = open(file, index);
        this.actors = new PlayerState[in.readByte()];
        for (int i = 0; i < this.actors.length; i++) {
            this.actors[i] = new PlayerState(this, in.readByte(), in.readByte(), in.readByte());
        }
        in.close();
        this.screen.player = this.actors[0];
    }

    /**
     * Moves the event pack to the level's entry and reads its trigger tiles: a count byte, then
     * per trigger its x, y and the script it runs, once.
     */
    public static void load(DataInputStream in, byte levelId) throws IOException {
        seek(in, levelId);
        byte[][] read = new byte[in.readByte()][3];
        for (int i = 0; i < read.length; i++) {
            in.readFully(read[i]);
        }
        current.triggers = read;
    }

    public PlayerState getPlayer(byte id) {
        return id < this.actors.length ? this.actors[id] : null;
    }

    /**
     * Puts the actor under the player's control.
     */
    public PlayerState activatePlayer(byte id) {
        this.hero = this.actors[id];
        return this.hero;
    }

    int pixelX(int x, int y) {
        return (x - y + this.height) * TILE_W / 2;
    }

    int pixelY(int x, int y) {
        return (x + y + 1) * TILE_H / 2 + WALL_H;
    }

    /**
     * Centres the view on a map pixel, kept inside the map; a map smaller than the screen is
     * centred.
     */
    public void setViewport(int x, int y) {
        this.viewX = clamp(x - 64, (this.width + this.height) * TILE_W / 2 - 128);
        this.viewY = clamp(y - 74, (this.width + this.height) * TILE_H / 2 + WALL_H - 149);
    }

    private static int clamp(int value, int max) {
        return max <= 0 ? max / 2 : Math.max(0, Math.min(value, max));
    }

    private boolean inside(int x, int y) {
        return x >= 0 && y >= 0 && x < this.width && y < this.height;
    }

    private int flags(int x, int y) {
        return this.kindFlags[this.tiles[y][x]];
    }

    private PlayerState actorAt(int x, int y) {
        for (int i = 0; i < this.actors.length; i++) {
            if (this.actors[i] != null && this.actors[i].x == x && this.actors[i].y == y) {
                return this.actors[i];
            }
        }
        return null;
    }

    /**
     * The hero's step in its facing: doors take a key, items are picked up, steps are counted and
     * a trigger tile runs its script.
     */
    void step(PlayerState p) {
        int x = p.x + DX[p.dir];
        int y = p.y + DY[p.dir];
        if (!inside(x, y) || actorAt(x, y) != null) {
            return;
        }
        int f = flags(x, y);
        if ((f & DOOR) != 0) {
            if (p.keys > 0) {
                p.keys--;
                this.tiles[y][x] = 0;
                this.screen.soundManager.play(7, 1);
                this.screen.showMessage("Door opened");
            } else {
                this.screen.soundManager.play(4, 1);
                this.screen.showMessage("Locked");
            }
            return;
        }
        if ((f & WALK) == 0) {
            return;
        }
        p.x = x;
        p.y = y;
        if (this.screen.lastSteps != -1) {
            this.screen.lastSteps++;
        }
        int level = this.screen.deathLevel;
        boolean limited = this.screen.gameMode == 1 && level != 3 && level != 7 && level != 11 && level != 16;
        if (limited) {
            this.screen.stepsLeft--;
        }
        if ((f & BOMB) != 0) {
            p.bombs++;
            this.tiles[y][x] = 0;
            this.screen.showMessage("Got a bomb");
        } else if ((f & KEY) != 0) {
            p.keys++;
            this.tiles[y][x] = 0;
            this.screen.showMessage("Got a key");
        }
        for (int i = 0; i < this.triggers.length; i++) {
            byte[] t = this.triggers[i];
            if (t[0] == x && t[1] == y && t[2] >= 0) {
                Vector script = (Vector) this.screen.actionHandler.scripts.elementAt(t[2]);
                t[2] = -1;
                this.screen.runTrigger(script);
                return;
            }
        }
        if (limited && this.screen.stepsLeft <= 0) {
            this.screen.beginRetry();
        }
    }

    /**
     * A guard's step in its facing, onto free floor.
     */
    void walk(PlayerState guard) {
        int x = guard.x + DX[guard.dir];
        int y = guard.y + DY[guard.dir];
        if (inside(x, y) && (flags(x, y) & WALK) != 0 && actorAt(x, y) == null) {
            guard.x = x;
            guard.y = y;
        }
    }

    /**
     * Key 0: plants a carried bomb on the hero's tile, or sets off the one planted. The blast
     * breaks breakable walls and removes guards on the 3x3 tiles around it.
     */
    void bombKey(PlayerState p) {
        if (this.bombX < 0) {
            if (p.bombs > 0) {
                p.bombs--;
                this.bombX = p.x;
                this.bombY = p.y;
            }
            return;
        }
        this.screen.soundManager.play(3, 1);
        boolean killed = false;
        for (int y = this.bombY - 1; y <= this.bombY + 1; y++) {
            for (int x = this.bombX - 1; x <= this.bombX + 1; x++) {
                if (!inside(x, y)) {
                    continue;
                }
                if ((flags(x, y) & BREAKABLE) != 0) {
                    this.tiles[y][x] = 0;
                }
                for (int i = 1; i < this.actors.length; i++) {
                    if (this.actors[i] != null && this.actors[i].x == x && this.actors[i].y == y) {
                        this.actors[i] = null;
                        killed = true;
                    }
                }
            }
        }
        if (killed) {
            this.screen.soundManager.play(2, 1);
        }
        this.blastX = this.bombX;
        this.blastY = this.bombY;
        this.blastTimer = 6;
        this.bombX = -1;
    }

    /**
     * True when the hero stands within SIGHT tiles straight ahead of the guard, over open floor.
     */
    private boolean sees(PlayerState guard) {
        for (int k = 1; k <= SIGHT; k++) {
            int x = guard.x + DX[guard.dir] * k;
            int y = guard.y + DY[guard.dir] * k;
            if (!inside(x, y) || (flags(x, y) & OPAQUE) != 0) {
                return false;
            }
            if (this.hero.x == x && this.hero.y == y) {
                return true;
            }
        }
        return false;
    }

    private void tick() {
        this.hero.update();
        for (int i = 1; i < this.actors.length; i++) {
            if (GameScreen.screenState != 2 || GameScreen.subState != 2) {
                return;
            }
            PlayerState guard = this.actors[i];
            if (guard == null) {
                continue;
            }
            guard.update();
            if (sees(guard)) {
                this.screen.soundManager.play(8, 1);
                this.screen.beginRetry();
                return;
            }
        }
    }

    public void draw(Graphics g) {
        if (GameScreen.screenState == 2 && GameScreen.subState == 2 && this.hero != null) {
            tick();
        }
        g.setClip(0, 0, 128, 149);
        g.setColor(0);
        g.fillRect(0, 0, 128, 149);
        if (this.tiles == null) {
            return;
        }
        PlayerState p = this.screen.player;
        if (p != null) {
            setViewport(pixelX(p.x, p.y), pixelY(p.x, p.y));
        }
        // Far to near by x + y: each tile, then the actors standing on that row.
        for (int depth = 0; depth < this.width + this.height - 1; depth++) {
            for (int x = 0; x <= depth; x++) {
                int y = depth - x;
                if (inside(x, y)) {
                    drawTile(g, x, y);
                }
            }
            for (int i = 0; i < this.actors.length; i++) {
                PlayerState a = this.actors[i];
                if (a != null && a.x + a.y == depth) {
                    drawActor(g, a, i == 0 ? 0x3060ff : 0xd02020);
                }
            }
        }
    }

    private void drawTile(Graphics g, int x, int y) {
        int sx = pixelX(x, y) - this.viewX;
        int sy = pixelY(x, y) - this.viewY;
        int color = this.kindColors[this.tiles[y][x]];
        if ((flags(x, y) & WALK) != 0) {
            diamond(g, sx, sy, color);
            if (x == this.bombX && y == this.bombY) {
                g.setColor(0x202020);
                g.fillArc(sx - 3, sy - 3, 6, 6, 0, 360);
            }
            return;
        }
        // A raised block: the two side faces, then the top.
        int top = sy - WALL_H;
        g.setColor((color >> 1) & 0x7f7f7f);
        g.fillTriangle(sx - TILE_W / 2, top, sx, top + TILE_H / 2, sx, sy + TILE_H / 2);
        g.fillTriangle(sx - TILE_W / 2, top, sx - TILE_W / 2, sy, sx, sy + TILE_H / 2);
        g.setColor((color >> 2) & 0x3f3f3f);
        g.fillTriangle(sx + TILE_W / 2, top, sx, top + TILE_H / 2, sx, sy + TILE_H / 2);
        g.fillTriangle(sx + TILE_W / 2, top, sx + TILE_W / 2, sy, sx, sy + TILE_H / 2);
        diamond(g, sx, top, color);
    }

    private static void diamond(Graphics g, int cx, int cy, int color) {
        g.setColor(color);
        g.fillTriangle(cx - TILE_W / 2, cy, cx, cy - TILE_H / 2, cx + TILE_W / 2, cy);
        g.fillTriangle(cx - TILE_W / 2, cy, cx, cy + TILE_H / 2, cx + TILE_W / 2, cy);
    }

    private void drawActor(Graphics g, PlayerState a, int color) {
        int sx = pixelX(a.x, a.y) - this.viewX;
        int sy = pixelY(a.x, a.y) - this.viewY;
        g.drawImage(GameScreen.shadowImage, sx, sy, Graphics.HCENTER | Graphics.VCENTER);
        g.setColor(color);
        g.fillRect(sx - 3, sy - 13, 7, 13);
        // A light dot on the side the actor faces.
        g.setColor(0xffffff);
        g.fillRect(sx + (DX[a.dir] - DY[a.dir]) * 2, sy - 11 + (DX[a.dir] + DY[a.dir]), 2, 2);
    }

    /**
     * In front of the actors: the blast, then the overview map when Settings has Map On.
     */
    public void drawFront(Graphics g) {
        if (this.tiles == null) {
            return;
        }
        if (this.blastTimer > 0) {
            this.blastTimer--;
            g.setColor(0xffd040);
            g.fillArc(pixelX(this.blastX, this.blastY) - this.viewX - 20, pixelY(this.blastX, this.blastY) - this.viewY - 12, 40, 24, 0, 360);
        }
        if (!GameConfig.mapOn) {
            return;
        }
        int left = 125 - this.width * 2;
        g.setColor(0);
        g.fillRect(left - 1, 2, this.width * 2 + 2, this.height * 2 + 2);
        for (int y = 0; y < this.height; y++) {
            for (int x = 0; x < this.width; x++) {
                if ((flags(x, y) & WALK) == 0) {
                    g.setColor(0x808080);
                    g.fillRect(left + x * 2, 3 + y * 2, 2, 2);
                }
            }
        }
        for (int i = 0; i < this.actors.length; i++) {
            if (this.actors[i] != null) {
                g.setColor(i == 0 ? 0xffffff : 0xff2020);
                g.fillRect(left + this.actors[i].x * 2, 3 + this.actors[i].y * 2, 2, 2);
            }
        }
    }
}
