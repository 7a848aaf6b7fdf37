/*
 * Animates a Sprite whose image is a horizontal strip of equal-width frames. Each update picks a
 * frame from the hold countdown, movement, facing and climbing state, or else advances it on a
 * timer through advanceFrame. draw and drawClipped clip the canvas to one frame's width and shift
 * the whole strip left by the current frame's offset, so only that frame shows. Both also cut off
 * rows from two pixels above GameScreen.mapPixelHeight downward.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite extends Sprite {

    /**
     * Game time at which the next timed advance is due; starting at 0 lets the first eligible
     * update advance at once.
     */
    private long nextFrameTime = 0;
    /**
     * Left edge of each frame within the strip, indexed by currentFrame, so every frame number
     * used here, such as hold frames 22 and 23, needs a strip with more frames than that number.
     */
    private int[] frameOffsets;
    public int cycleLength = 7;
    public final int stripWidth;
    public byte currentFrame;
    public byte leftFrame;
    public byte climbFrame;
    public int holdTicks;
    public String label;
    /**
     * Game-time units between timed advances; -1 turns timed advancing off in update.
     */
    public long frameDelay;

    public AnimatedSprite(int x, int y, Image image, int frameCount, int startFrame, int frameDelay) {
        super(x, y, image);
        // stripWidth keeps the whole strip width while width becomes one frame. For example, 96 /
        // 6 = 16, giving offsets 0, 16, ..., 80.
        this.stripWidth = this.width;
        // Integer division drops any remainder: a 100-pixel strip of 6 frames gives 16-pixel
        // frames and leaves 4 pixels unused.
        this.width /= frameCount;
        // Recomputed because the Sprite constructor derived halfWidth from the whole strip.
        this.halfWidth = this.width >> 1;
        this.frameOffsets = new int[frameCount];
        for (int i = 0; i < frameCount; i++) {
            this.frameOffsets[i] = i * this.width;
        }

        this.currentFrame = (byte) startFrame;
        this.frameDelay = frameDelay;
        this.holdTicks = 0;
        this.leftFrame = 12;
        this.climbFrame = 9;
    }

    /**
     * When climbing, the three frames from climbFrame (9 to 11) loop. When landed, cycleLength
     * frames loop from leftFrame (12 to 18) at facing 1, or from 0 (0 to 6) at facing 2. Any other
     * combination just counts on.
     */
    public void advanceFrame() {
        this.currentFrame++;
        if (this.climbing && this.currentFrame >= this.climbFrame + 3) {
            this.currentFrame = this.climbFrame;
        } else if (this.landed && this.currentFrame >= this.leftFrame + this.cycleLength && this.facing == 1) {
            this.currentFrame = this.leftFrame;
        } else if (this.landed && this.currentFrame >= this.cycleLength && this.facing == 2) {
            this.currentFrame = 0;
        }
    }

    public void update(long gameTime) {
        if (!this.visible) {
            return;
        }
        // A hold shows a fixed pair of frames: 22 then 23 at facing 1, or 9 then 10 at facing 2.
        // The switch comes for the last four ticks.
        if (this.holdTicks != 0) {
            // For example, holdTicks 6 shows 22, 22, 23, 23, 23, 23 over six updates, and after
            // that normal frame choice resumes.
            this.holdTicks--;
            if (this.facing == 1) {
                if (this.holdTicks < 4) {
                    this.currentFrame = 23;
                } else {
                    this.currentFrame = 22;
                }
            } else if (this.facing == 2) {
                if (this.holdTicks < 4) {
                    this.currentFrame = 10;
                } else {
                    this.currentFrame = 9;
                }
            }
        } else if (this.direction == 0 && this.fallSpeed == 0 && this.facing == 1 && !this.climbing) {
            this.currentFrame = this.leftFrame;
        }
        else if (this.direction == 0 && this.fallSpeed == 0 && this.facing == 2 && !this.climbing) {
            this.currentFrame = 0;
        } else if (this.direction == 0 && this.climbing) {
            this.currentFrame = this.climbFrame;
        } else if (this.frameDelay != -1 && gameTime >= this.nextFrameTime) {
            advanceFrame();
            // Scheduling from the current time allows at most one advance per frameDelay; a delay
            // of 100 at time 1000 makes the next advance due at 1100.
            this.nextFrameTime = gameTime + this.frameDelay;
        }

    }

    public void draw(Graphics graphics) {
        if (!this.visible) {
            return;
        }
        // The frame is drawn 5 pixels below y.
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
        // Shifting the strip left by the frame's offset puts that frame at x; frame 3 of 16-pixel
        // frames draws the strip at x - 48.
        graphics.drawImage(this.image, this.x - this.frameOffsets[this.currentFrame], dy, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Same clipping and frame choice as draw, but at the given position and without the 5-pixel
     * drop.
     */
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
