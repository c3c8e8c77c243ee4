import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class ACode extends MIDlet {

    public static Thread thread;
    public static javax.microedition.lcdui.Display display;
    // -1 until the first setScreen, so that call tears nothing down
    public static byte gameState = -1;
    public static Display menu;
    public static byte mode;
    // setting 31: 1 is on
    public static byte vibration;

    public final void startApp() {
        // startApp runs again when the MIDlet resumes after pauseApp, so the load and menu setup
        // happen only on the first call.
        if(menu == null) {
            loadGame();
            menu = new Display(this);
            menu.startGame();
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    /**
     * Reads the saved record: level, code index, progress, difficulty and the six high scores.
     * With no record the scores start empty.
     */
    public static void loadGame() {
        // The scores are zeroed before reading, so with no record, or a read that throws, the
        // unread scores stay 0.
        Display.highScores = new int[6];
        try {
            RecordStore store = RecordStore.openRecordStore("program", true);
            if(store.getNumRecords() > 0) {
                // Record 1 is the only record. Its fields are read in the order Config.save writes
                // them.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                Display.level = in.readByte();
                Config.index = in.readInt();
                Config.progress = in.readInt();
                Display.selectedSlot = in.readByte();
                for(int i = 0; i < 6; i++)
                    Display.highScores[i] = in.readInt();
            }

            store.closeRecordStore();
        }
        catch(Exception ex) {
        }
    }

    // ends the game that is left for the menu
    public static void reset() {
        // Mode 0 and silence mark that no game is running.
        Config.setMode((byte) 0);
        Options.stopAll();
    }
}
