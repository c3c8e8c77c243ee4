import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The sounds. A player that can't be made (no audio device, no sound file) is left out.
 */
public final class Options {

    public static Player[] players;
    public static int loaded;
    // setting 27: all sound
    public static boolean sound;

    public static void initSounds(int count) {
        players = new Player[count];
        loaded = 0;
    }

    // type 0, the only one used, is a MIDI file: the resource name + ".mid"
    public static void loadSound(String name, int type, int count) {
        // The slot is reserved even when creation fails, so indices keep matching load order and a
        // failed sound stays null.
        int index = loaded++;
        try {
            Player player = Manager.createPlayer(Options.class.getResourceAsStream(name + ".mid"), "audio/midi");
            // Realizing up front leaves play only the start.
            player.realize();
            player.setLoopCount(count);
            players[index] = player;
        }
        catch(Throwable ex) {
        }
    }

    public static boolean isSound() {
        return sound;
    }

    public static void setSound(boolean on) {
        sound = on;
    }

    /**
     * Starts sound i when sound is on. The effects 3 to 5 also need the effects setting.
     */
    public static void play(int i) {
        // players must come from initSounds, and i must be below its count.
        if(sound && players[i] != null && (i < 3 || i > 5 || Display.effectsOn)) {
            try {
                players[i].start();
            }
            catch(Throwable ex) {
            }
        }
    }

    public static void open(int i) {
        stopAll();
        play(i);
    }

    public static void stopAll() {
        // Before initSounds, players is null and nothing is stopped.
        for(int i = 0; players != null && i < players.length; i++) {
            try {
                if(players[i] != null)
                    players[i].stop();
            }
            catch(Throwable ex) {
            }
        }
    }
}
