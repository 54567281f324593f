import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays one track at a time through javax.microedition.media. Track numbers are indexes into the
 * file list given to the constructor.
 */
public final class SoundManager {
    public static boolean muted;
    private final String[] files;
    private Player player;

    public SoundManager(String[] files) {
        this.files = files;
    }

    /**
     * loopCount -1 loops until stop. Nothing plays while muted.
     */
    public void play(int track, int loopCount) {
        if (muted) {
            return;
        }
        stop();
        try {
            String file = this.files[track];
            InputStream in = getClass().getResourceAsStream(file);
            this.player = Manager.createPlayer(in, file.endsWith(".wav") ? "audio/x-wav" : "audio/midi");
            this.player.realize();
            this.player.setLoopCount(loopCount);
            this.player.start();
        } catch (Exception e) {
            // A machine that cannot play stays silent.
            e.printStackTrace();
            this.player = null;
        }
    }

    public void stop() {
        if (this.player != null) {
            this.player.close();
            this.player = null;
        }
    }
}
