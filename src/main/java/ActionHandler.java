import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
public final class ActionHandler {
    public int currentKey;
    public ActionHandler(GameScreen s) {}
    public void start(int e) {}
    public void restore(Vector v) {}
    public void load(DataInputStream in) {}
    public void draw(Graphics g) {}
    public void handleKey(int k, int a) {}
}
