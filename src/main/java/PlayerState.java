import java.io.DataInputStream;
public final class PlayerState {
    public int gold, keys, startX, startY; public boolean moving;
    public void reset() {}
    public void handleKey(int k, int a) {}
    public void releaseKey(int a) {}
    public void load(DataInputStream in) {}
}
