import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Drawing {

    // bitmap font: glyph frame = char - 32
    public static SpriteSheet font;
    // line height of each font
    public static int[] cellSizes = new int[] { 12 };
    // text table, line n = text id n
    public static String[] texts = new String[0];
    // lines of the last setText
    public static String[] lines;
    // the graphics the last sprite was drawn on
    public static Graphics graphics;

    // open pack: image name -> frames, and the images preloaded from it
    public static Hashtable pack;
    public static Hashtable images;
    public static Random generator = new Random();

    public static String getString(int id) {
        // An id out of range gives "".
        return id >= 0 && id < texts.length ? texts[id] : "";
    }

    /**
     * Reads the text table. The two characters \n in a line stand for a line break.
     */
    public static void loadData(String name) {
        texts = readLines(name);
        for(int i = 0; i < texts.length; i++) {
            StringBuffer text = new StringBuffer();
            for(int c = 0; c < texts[i].length(); c++) {
                // Only a backslash followed by n becomes a break. A lone backslash is kept.
                if(texts[i].charAt(c) == '\\' && c + 1 < texts[i].length() && texts[i].charAt(c + 1) == 'n') {
                    text.append('\n');
                    c++;
                }
                else
                    text.append(texts[i].charAt(c));
            }

            texts[i] = text.toString();
        }
    }

    // the lines of a UTF-8 resource, none if it is missing
    public static String[] readLines(String name) {
        Vector result = new Vector();
        try {
            // A missing resource gives null, and the exception that follows is caught, so the
            // result is empty.
            InputStream in = Drawing.class.getResourceAsStream(name);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for(int b = in.read(); b >= 0; b = in.read())
                bytes.write(b);

            in.close();
            String text = new String(bytes.toByteArray(), "UTF-8");
            int start = 0;
            for(int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', start)) {
                // The \r of a CRLF ending is dropped. A trailing newline adds no empty line.
                result.addElement(text.substring(start, i > start && text.charAt(i - 1) == '\r' ? i - 1 : i));
                start = i + 1;
            }

            // A last line without a newline is still kept.
            if(start < text.length())
                result.addElement(text.substring(start));
        }
        catch(Exception ex) {
        }

        String[] array = new String[result.size()];
        result.copyInto(array);
        return array;
    }

    // the words of a line, split at spaces
    public static String[] words(String line) {
        Vector result = new Vector();
        int start = 0;
        // i == length acts as a final separator. Runs of spaces give no empty words, e.g. "loc  A"
        // gives {"loc", "A"}.
        for(int i = 0; i <= line.length(); i++) {
            if(i == line.length() || line.charAt(i) == ' ') {
                if(i > start)
                    result.addElement(line.substring(start, i));

                start = i + 1;
            }
        }

        String[] array = new String[result.size()];
        result.copyInto(array);
        return array;
    }

    public static int textWidth(String s, int font) {
        int width = 0;
        for(int i = 0; i < s.length(); i++) {
            // Characters below 32 or past the font's frames are skipped and add no width.
            int frame = s.charAt(i) - 32;
            if(frame >= 0 && frame < Drawing.font.frames.length)
                width += Drawing.font.frames[frame].width;
        }

        return width;
    }

    public static void drawText(Graphics g, int x, int y, String s, int font) {
        for(int i = 0; i < s.length(); i++) {
            int frame = s.charAt(i) - 32;
            if(frame >= 0 && frame < Drawing.font.frames.length) {
                drawSprite(g, Drawing.font, frame, x, y);
                x += Drawing.font.frames[frame].width;
            }
        }
    }

    /**
     * Wraps the text at spaces so no line is wider than width, breaking a word only when it does
     * not fit on a line of its own. A '\n' always ends a line.
     */
    public static String[] splitText(String text, int font, int width) {
        Vector result = new Vector();
        int start = 0;
        int space = -1;
        for(int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if(c == '\n') {
                result.addElement(text.substring(start, i));
                start = i + 1;
                space = -1;
                continue;
            }

            if(c == ' ')
                space = i;

            // i > start keeps at least one character on every line, so a glyph wider than width
            // cannot loop forever. Example: if 4 glyphs fit, "ab cd" breaks at the space into "ab"
            // and "cd", and the space is dropped.
            if(i > start && textWidth(text.substring(start, i + 1), font) > width) {
                int end = space > start ? space : i;
                result.addElement(text.substring(start, end));
                // With no space in the line, character i moves to the next line.
                start = space > start ? space + 1 : i;
                space = -1;
            }
        }

        if(start < text.length())
            result.addElement(text.substring(start));

        String[] array = new String[result.size()];
        result.copyInto(array);
        return array;
    }

    public static void setText(String text, int font, int width) {
        lines = splitText(text, font, width);
    }

    public static void drawSprite(Graphics g, SpriteSheet sheet, int frame, int x, int y) {
        // Kept for fillBar and restoreClip until finishFrame clears it, so those two work only
        // after a drawSprite in the same frame.
        graphics = g;
        SpriteFrame f = sheet.frames[frame];
        g.drawRegion(sheet.image, f.x, f.y, f.width, f.height, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Fills the filled part of a bar and clips to it, so the next sprite shows only there.
     */
    public static void fillBar(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
        graphics.fillRect(x, y, w, h);
    }

    public static void restoreClip() {
        graphics.setClip(0, 0, Display.screenWidth, Display.screenHeight);
    }

    public static void finishFrame() {
        graphics = null;
    }

    public static Image loadImage(String name) {
        try {
            // Images sit at the jar root as PNG. A missing one gives null.
            return Image.createImage("/" + name + ".png");
        }
        catch(Exception ex) {
            return null;
        }
    }

    /**
     * The pack is a text index: a line "name count" for each image, then count lines "x y w h".
     */
    public static void openPack(String name) {
        pack = new Hashtable();
        images = new Hashtable();
        String[] index = readLines("/" + name);
        for(int i = 0; i < index.length; i++) {
            String[] head = words(index[i]);
            if(head.length != 2)
                continue;

            SpriteFrame[] frames = new SpriteFrame[Integer.parseInt(head[1])];
            for(int n = 0; n < frames.length; n++) {
                // ++i consumes the frame lines, so the outer loop resumes after them. count must
                // not run past the file's end.
                String[] rect = words(index[++i]);
                frames[n] = new SpriteFrame();
                frames[n].x = Integer.parseInt(rect[0]);
                frames[n].y = Integer.parseInt(rect[1]);
                frames[n].width = Integer.parseInt(rect[2]);
                frames[n].height = Integer.parseInt(rect[3]);
            }

            // Lines without exactly two words are skipped as headers.
            pack.put(head[0], frames);
        }
    }

    public static void preloadImage(String pack, String name) {
        try {
            // A missing image leaves no entry, so getSheet then gives a sheet with a null image.
            images.put(name, Image.createImage("/" + name));
        }
        catch(Exception ex) {
        }
    }

    public static SpriteSheet getSheet(String pack, String name) {
        SpriteSheet sheet = new SpriteSheet();
        sheet.image = (Image) images.get(name);
        // Needs an open pack. An unknown name gives null frames.
        sheet.frames = (SpriteFrame[]) Drawing.pack.get(name);
        return sheet;
    }

    public static void closePack() {
        pack = null;
        images = null;
    }

    public static int clamp(int value, int low, int high) {
        // If low > high, low wins.
        return Math.max(low, Math.min(value, high));
    }

    public static int random(int n) {
        // n must be positive, or Random.nextInt throws.
        return generator.nextInt(n);
    }

    public static long toMillis(int value) {
        return value;
    }
}
