/**
 * A frame's rectangle, in pixels, inside its sheet's image.
 */
public final class SpriteFrame {
    public int x;
    public int y;
    public int width;
    public int height;
}
