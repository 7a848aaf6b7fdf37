/*
 * Holds an image with a position, visibility and movement flags that subclasses and game code
 * read. Collision tests use axis-aligned boxes, optionally shrunk by inset. drawClipped draws the
 * whole image, clipped to the canvas's left and top edges and to two pixels above
 * GameScreen.mapPixelHeight.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {


    public int width;
    public final int height;
    protected Image image;
    public int x;
    public int y;
    public boolean visible;
    public int kind;
    public boolean falling;
    public int fallSpeed;
    public boolean landed;
    public boolean blocking;
    public boolean climbing;
    public int direction;
    public int facing;
    /**
     * Pixels trimmed from each side of the box, used only by collidesWith.
     */
    public int inset;
    public int halfWidth;
    public int halfHeight;

    public Sprite(int x, int y, Image image) {
        this.image = image;
        this.x = x;
        this.y = y;
        this.width = this.image.getWidth();
        this.height = this.image.getHeight();
        this.halfWidth = this.width >> 1;
        this.halfHeight = this.height >> 1;
        this.inset = 0;
        // Sprites start hidden, so they neither draw nor collide until made visible.
        this.visible = false;
        this.falling = false;
        this.climbing = false;
        this.fallSpeed = 0;
        this.landed = false;
        this.direction = 0;
    }

    public boolean collidesWith(Sprite sprite) {
        if (!this.visible || !sprite.visible) {
            return false;
        } else {
            // An inset of 2 on a 16-pixel sprite tests a 12-pixel box starting 2 pixels in.
            return boxesOverlap(this.x + this.inset, this.y + this.inset, this.width - (this.inset << 1),
                    this.height - (this.inset << 1), sprite.x + sprite.inset, sprite.y + sprite.inset,
                    sprite.width - (sprite.inset << 1), sprite.height - (sprite.inset << 1));
        }
    }

    public boolean intersectsRect(int rectX, int rectY, int rectWidth, int rectHeight) {
        if (!this.visible) {
            return false;
        } else {
            return boxesOverlap(this.x, this.y, this.width, this.height, rectX, rectY, rectWidth, rectHeight);
        }
    }

    // true if the two boxes overlap on both axes, also where one holds the other
    public boolean boxesOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Touching edges count: 10-wide boxes at x 0 and x 10 overlap because 10 <= 10. With odd
        // sizes, halving drops a pixel, so an 11-wide box spans x to x + 10.
        boolean flag = false;
        int halfW1 = w1 / 2;
        int halfH1 = h1 / 2;
        int halfW2 = w2 / 2;
        int halfH2 = h2 / 2;
        int centerX1 = x1 + halfW1;
        int centerY1 = y1 + halfH1;
        int centerX2 = x2 + halfW2;
        int centerY2 = y2 + halfH2;
        if ((centerX2 - halfW2 <= centerX1 + halfW1) && (centerX2 + halfW2 >= centerX1 - halfW1)
                && (centerY2 - halfH2 <= centerY1 + halfH1) && (centerY2 + halfH2 >= centerY1 - halfH1)) {
            flag = true;
        }
        return flag;
    }

    public void drawClipped(Graphics graphics, int x, int y) {
        if (!this.visible) {
            return;
        }
        int clipX;
        int clipWidth;
        if (x > 0) {
            clipX = x;
            clipWidth = this.width;
        } else {
            // Left of the canvas, the clip starts at 0 and narrows by the overhang; the image
            // itself is still drawn whole at x.
            clipX = 0;
            clipWidth = x + this.width;
        }
        int clipY;
        int clipHeight;
        if (y > 0) {
            clipY = y;
            if (clipY + this.height < GameScreen.mapPixelHeight - 2) {
                clipHeight = this.height;
            } else {
                clipHeight = GameScreen.mapPixelHeight - 2 - clipY;
            }
        } else {
            clipHeight = y + this.height;
            clipY = 0;
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        graphics.drawImage(this.image, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
