import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
public final class MapManager {
    public MapManager(GameScreen s) {}
    public void init(GameScreen s, String f) {}
    public void reset() {}
    public void loadMap(String f, int i) {}
    public void setViewport(int x, int y) {}
    public void loadSpit(String f, boolean o, byte i) {}
    public static void load(DataInputStream in, byte i) {}
    public PlayerState getPlayer(byte i) { return null; }
    public PlayerState activatePlayer(byte i) { return null; }
    public void draw(Graphics g) {}
    public void drawFront(Graphics g) {}
}
