import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The image is a horizontal strip of equal frames, and only currentFrame's slice is drawn.
 */
public class AnimatedSprite extends Sprite {

    private long nextFrameTime = 0;
    private int[] frameOffsets;
    public int cycleLength = 7;
    public final int frameWidth;
    public byte currentFrame;
    public byte idleFrame;
    public byte deathFrame;
    public int holdTicks;
    public String label;
    public long frameDelay;

    public AnimatedSprite(int x, int y, Image image, int frameCount, int startFrame, int frameDelay) {
        super(x, y, image);
        // frameWidth keeps the whole strip width while width becomes one frame. For example, 96 /
        // 6 = 16, giving offsets 0, 16, ..., 80.
        this.frameWidth = this.width;
        this.width /= frameCount;
        this.halfWidth = this.width >> 1;
        this.frameOffsets = new int[frameCount];
        for (int i = 0; i < frameCount; i++) {
            this.frameOffsets[i] = i * this.width;
        }

        // Must stay below frameCount since it indexes frameOffsets. As a byte it cannot exceed
        // 127.
        this.currentFrame = (byte) startFrame;
        this.frameDelay = frameDelay;
        this.holdTicks = 0;
        this.idleFrame = 12;
        this.deathFrame = 9;
    }

    /**
     * When alive, the three frames from deathFrame (9 to 11) loop. When solid, cycleLength frames
     * loop from idleFrame (12 to 18) at speed 1, or from 0 (0 to 6) at speed 2. Any other
     * combination just counts on.
     */
    public void advanceFrame() {
        this.currentFrame++;
        if (this.alive && this.currentFrame >= this.deathFrame + 3) {
            this.currentFrame = this.deathFrame;
        } else if (this.solid && this.currentFrame >= this.idleFrame + this.cycleLength && this.speed == 1) {
            this.currentFrame = this.idleFrame;
        } else if (this.solid && this.currentFrame >= this.cycleLength && this.speed == 2) {
            this.currentFrame = 0;
        }
    }

    public void update(long gameTime) {
        if (!this.visible) {
            return;
        }
        // A hold shows a fixed pair of frames: 22 then 23 at speed 1, or 9 then 10 at speed 2. The
        // switch comes for the last four ticks.
        if (this.holdTicks != 0) {
            this.holdTicks--;
            if (this.speed == 1) {
                if (this.holdTicks < 4) {
                    this.currentFrame = 23;
                } else {
                    this.currentFrame = 22;
                }
            } else if (this.speed == 2) {
                if (this.holdTicks < 4) {
                    this.currentFrame = 10;
                } else {
                    this.currentFrame = 9;
                }
            }
        } else if (this.angle == 0 && this.frame == 0 && this.speed == 1 && !this.alive) {
            this.currentFrame = this.idleFrame;
        }
        else if (this.angle == 0 && this.frame == 0 && this.speed == 2 && !this.alive) {
            this.currentFrame = 0;
        } else if (this.angle == 0 && this.alive) {
            this.currentFrame = this.deathFrame;
        } else if (this.frameDelay != -1 && gameTime >= this.nextFrameTime) {
            advanceFrame();
            this.nextFrameTime = gameTime + this.frameDelay;
        }

    }

    public void draw(Graphics graphics) {
        if (!this.visible) {
            return;
        }
        // The sprite is drawn 5 pixels below y.
        int dy = this.y + 5;
        int clipX;
        int clipWidth;
        if (this.x > 0) {
            clipX = this.x;
            clipWidth = this.width;
        } else {
            clipX = 0;
            clipWidth = this.x + this.width;
        }
        int clipY;
        int clipHeight;
        if (dy > 0) {
            clipY = dy;
            if (clipY + this.height < GameScreen.mapPixelHeight - 2) {
                clipHeight = this.height;
            } else {
                clipHeight = GameScreen.mapPixelHeight - 2 - clipY;
            }
        } else {
            clipHeight = dy + this.height;
            clipY = 0;
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        // Shifting the strip left by the frame offset and clipping to one frame width shows only
        // that frame.
        graphics.drawImage(this.image, this.x - this.frameOffsets[this.currentFrame], dy, Graphics.LEFT | Graphics.TOP);
    }

    public void drawClipped(Graphics graphics, int dx, int dy) {
        if (!this.visible) {
            return;
        }
        int clipX;
        int clipWidth;
        if (dx > 0) {
            clipX = dx;
            clipWidth = this.width;
        } else {
            clipX = 0;
            clipWidth = dx + this.width;
        }
        int clipY;
        int clipHeight;
        if (dy > 0) {
            clipY = dy;
            if (clipY + this.height < GameScreen.mapPixelHeight - 2) {
                clipHeight = this.height;
            } else {
                clipHeight = GameScreen.mapPixelHeight - 2 - clipY;
            }
        } else {
            clipHeight = dy + this.height;
            clipY = 0;
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        graphics.drawImage(this.image, dx - this.frameOffsets[this.currentFrame], dy, Graphics.LEFT | Graphics.TOP);
    }
}
