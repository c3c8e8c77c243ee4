import java.util.Hashtable;
import java.util.Vector;

/**
 * One named animation of an .anm3 file, and the cache of loaded files. The file is text: a line
 * "anim name duration" starts an animation (duration in 50-ms ticks), and each following line
 * "loc name tick x y [tick x y ...]" gives one of its locators by its key points.
 */
public final class AnimFile {

    // file name -> Vector of its animations
    public static Hashtable files = new Hashtable();

    public String name;
    public int duration;
    public long startTime;
    public Vector locatorNames = new Vector();
    // one int[] of tick, x, y triples a locator
    public Vector locatorKeys = new Vector();

    public static void load(String file) {
        Vector anims = new Vector();
        String[] lines = Drawing.readLines(file);
        for(int i = 0; i < lines.length; i++) {
            String[] words = Drawing.words(lines[i]);
            if(words.length == 3 && words[0].equals("anim")) {
                AnimFile anim = new AnimFile();
                anim.name = words[1];
                anim.duration = Integer.parseInt(words[2]);
                anims.addElement(anim);
            }
            else if(words.length > 2 && words[0].equals("loc") && anims.size() > 0) {
                AnimFile anim = (AnimFile) anims.lastElement();
                // The words after the name in order, e.g. "loc GUN 0 5 -3 10 8 -3" gives {0, 5,
                // -3, 10, 8, -3}.
                int[] keys = new int[words.length - 2];
                for(int n = 0; n < keys.length; n++)
                    keys[n] = Integer.parseInt(words[n + 2]);

                anim.locatorNames.addElement(words[1]);
                anim.locatorKeys.addElement(keys);
            }
        }

        // Loading a file again replaces its animations, and their start times go back to 0.
        files.put(file, anims);
    }

    // sets the start time of every animation of the file
    public static void reset(String file, long time) {
        Vector anims = (Vector) files.get(file);
        // A file that was never loaded is skipped.
        for(int i = 0; anims != null && i < anims.size(); i++)
            ((AnimFile) anims.elementAt(i)).startTime = time;
    }

    public static AnimFile get(String file, String name) {
        Vector anims = (Vector) files.get(file);
        for(int i = 0; anims != null && i < anims.size(); i++) {
            if(((AnimFile) anims.elementAt(i)).name.equals(name))
                return (AnimFile) anims.elementAt(i);
        }

        return null;
    }

    public static void start(String file, String name, long time) {
        AnimFile anim = get(file, name);
        if(anim != null)
            anim.startTime = time;
    }

    /**
     * The index of the named locator, or -1. A required locator that is missing throws.
     */
    public static int findLocator(AnimFile anim, String name, boolean required) {
        // Vector.indexOf compares with equals, so the first locator of that name wins.
        int index = anim.locatorNames.indexOf(name);
        if(index < 0 && required)
            throw new IllegalArgumentException(name);

        return index;
    }

    /**
     * The locator's x (horizontal) or y at timeMs, linear between its key points and held
     * before the first and after the last.
     */
    public static int locatorCoord(AnimFile anim, boolean horizontal, int timeMs, int index) {
        int[] keys = (int[]) anim.locatorKeys.elementAt(index);
        int axis = horizontal ? 1 : 2;
        int value = keys[axis];
        // Example: keys {0, 5, -3, 10, 8, -3}, x at 250 ms: the segment runs from 0 to 500 ms, so
        // x is 5 + (8 - 5) * 250 / 500 = 6 with integer division. A trailing incomplete triple is
        // never reached.
        for(int i = 3; i + 2 < keys.length; i += 3) {
            int from = keys[i - 3] * 50;
            int to = keys[i] * 50;
            if(timeMs < to) {
                if(timeMs > from)
                    value += (keys[i + axis] - value) * (timeMs - from) / (to - from);

                break;
            }

            // Past this key point, its value holds for the next segment or to the end.
            value = keys[i + axis];
        }

        return value;
    }

    public static int namedLocatorCoord(AnimFile anim, boolean horizontal, int timeMs, String name, boolean required) {
        return locatorCoord(anim, horizontal, timeMs, findLocator(anim, name, required));
    }
}
