/*
 * An image with the rectangles of its frames, indexed by frame number.
 */
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
    public Image image;
    public SpriteFrame[] frames;
}
