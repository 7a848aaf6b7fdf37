/*
 * Runs an animated menu on a full-screen canvas. addItem lays items out into parallel arrays.
 * setHeaderFooter then fixes the scroll offset and the two soft-key hints, and start launches a
 * thread that drives the state field through its phases: items slide into place (1), the menu
 * waits for keys (0), beginCollapse slides them back out (2), paint finds none left on screen (3),
 * and run reports the selection to the midlet (4). pause and resume save and restore that state,
 * which the event, paint and animation threads all read and write. Drawing goes through an
 * off-screen image when the canvas is not double-buffered.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class MenuCanvas extends FullCanvas implements Runnable {


    /**
     * Drawing area size, taken from the supplied buffer or else from the canvas.
     */
    private final int screenWidth;
    private final int screenHeight;

    private BearMIDlet midlet;


    /**
     * Animation thread executing run; start or resume replace it once it has ended.
     */
    private Thread thread = null;

    /**
     * Font for ordinary rows; heading rows of type -2 use boldFont and its height instead.
     */
    private Font font;
    private int fontHeight;
    private Font boldFont;
    private int boldFontHeight;
    private int normalColor;
    private int selectedColor;
    private int titleColor;
    private int headingColor;
    /**
     * Off-screen image that paint draws into before copying to the screen; null means paint draws
     * directly.
     */
    private Image buffer;
    private Image background;
    private int backgroundColor;
    private Image cursorImage;
    // -1 not started, 0 idle, 1 sliding in, 2 sliding out, 3 slide-out finished,
    // 4 action reported, 5 paused, 6 stopped
    private volatile int state = -1;
    /**
     * Passes of run since start or beginCollapse; each item's waits are compared against it.
     */
    private int frameCounter;
    /**
     * State that resume restores after pause has set state to 5.
     */
    private int savedState = state;

    /**
     * True when the content is taller than the screen; only then does moveSelection shift
     * scrollOffset.
     */
    private boolean scrolling;
    /**
     * Added to every row's y when culling and drawing.
     */
    private int scrollOffset;
    private int itemCount;
    /**
     * Bottom edge of the last added row; addItem places the next row 2 pixels below it.
     */
    private int contentHeight;
    private int selectedIndex;
    /**
     * Identifies this menu in every callback to the midlet.
     */
    private int menuId;
    private int backgroundX;
    private int backgroundY;
    // per item: position, size, type, alignment and slide animation data
    private int itemLayout[][];
    private String itemLabels[];
    private String itemValues[];
    private Image itemIcons[];

    /**
     * Left-hand hint on the bottom row; key -6 runs topCommand only while this is set.
     */
    private char[] topText;
    private int topCommand;
    private int topTextX;
    private int topTextY;
    private int topTextWidth;
    private int topTextHeight;
    /**
     * Right-hand hint on the bottom row; key -7 runs bottomCommand only while this is set.
     */
    private char[] bottomText;
    private int bottomCommand;
    private int bottomTextX;
    private int bottomTextY;
    private int bottomTextWidth;
    private int bottomTextHeight;
    private Font hintFont;
    private int hintTextColor;
    private int hintBackground;

    /**
     * maxItemCount sets the capacity addItem can fill before resize is needed; null fonts fall
     * back to proportional medium plain and large bold.
     */
    MenuCanvas(BearMIDlet midlet, int maxItemCount, Font font, Font boldFont, int normalColor,
            int selectedColor, int titleColor, int headingColor, Image background,
            int backgroundColor, Image cursorImage, Image buffer) {
        this.midlet = midlet;
        this.itemCount = 0;
        this.contentHeight = 0;
        this.selectedIndex = 0;
        this.itemLayout = null;
        this.itemLabels = null;
        this.itemValues = null;
        this.itemIcons = null;
        // With every array still null, resize simply allocates them at the initial capacity.
        resize(maxItemCount);
        if (font == null) {
            this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        } else {
            this.font = font;
        }
        this.fontHeight = this.font.getHeight();
        if (boldFont == null) {
            this.boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        } else {
            this.boldFont = boldFont;
        }
        this.boldFontHeight = this.boldFont.getHeight();
        this.normalColor = normalColor;
        this.selectedColor = selectedColor;
        this.titleColor = titleColor;
        this.headingColor = headingColor;
        // Without a supplied buffer the size comes from the canvas, and an off-screen image is
        // made only when the platform does not double-buffer; a supplied buffer sets the size
        // instead.
        if (buffer == null) {
            screenWidth = getWidth();
            screenHeight = getHeight();
            if (!isDoubleBuffered()) {
                this.buffer = Image.createImage(screenWidth, screenHeight);
            } else {
                this.buffer = null;
            }
        } else {
            screenWidth = buffer.getWidth();
            screenHeight = buffer.getHeight();
            this.buffer = buffer;
        }
        this.background = background;
        this.backgroundColor = backgroundColor;
        if (this.background != null) {
            // Centres the background; subtraction binds before the shift, so a 200-pixel image on
            // a 240-pixel screen sits at (240 - 200) >> 1 = 20.
            this.backgroundX = screenWidth - this.background.getWidth() >> 1;
            this.backgroundY = screenHeight - this.background.getHeight() >> 1;
        } else {
            this.backgroundX = 0;
            this.backgroundY = 0;
        }
        this.cursorImage = cursorImage;
        hintFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        hintTextColor = 0xffffff;
        hintBackground = 0;
        topTextHeight = hintFont.getHeight();
        bottomTextHeight = hintFont.getHeight();
        // Both hints sit on the bottom row: topText at the left edge and bottomText right-aligned
        // by setHeaderFooter.
        topTextY = screenHeight - topTextHeight;
        bottomTextY = screenHeight - bottomTextHeight;
    }

    /**
     * Replaces the four item arrays with newSize-long ones, copying entries up to the shorter
     * length and leaving new slots zero or null. Shrinking below itemCount truncates the list, so
     * 10 items resized to 6 keeps items 0 to 5; contentHeight is left as it was.
     */
    public final void resize(int newSize) {
        int[][] oldLayout = null;
        String[] oldLabels = null;
        String[] oldValues = null;
        Image[] oldIcons = null;
        if (this.itemLayout != null) {
            oldLayout = this.itemLayout;
        }
        this.itemLayout = new int[newSize][14];
        for (int i = 0; i < newSize; i++) {
            for (int j = 0; j < 14; j++) {
                if ((oldLayout != null) && (i < oldLayout.length)) {
                    this.itemLayout[i][j] = oldLayout[i][j];
                } else {
                    this.itemLayout[i][j] = 0;
                }
            }
        }
        oldLayout = null;
        if (this.itemLabels != null) {
            oldLabels = this.itemLabels;
        }
        this.itemLabels = new String[newSize];
        for (int i = 0; i < newSize; i++) {
            if ((oldLabels != null) && (i < oldLabels.length)) {
                this.itemLabels[i] = oldLabels[i];
            } else {
                this.itemLabels[i] = null;
            }
        }
        oldLabels = null;
        if (this.itemValues != null) {
            oldValues = this.itemValues;
        }
        this.itemValues = new String[newSize];
        for (int i = 0; i < newSize; i++) {
            if ((oldValues != null) && (i < oldValues.length)) {
                this.itemValues[i] = oldValues[i];
            } else {
                this.itemValues[i] = null;
            }
        }
        oldValues = null;
        if (this.itemIcons != null) {
            oldIcons = this.itemIcons;
        }
        this.itemIcons = new Image[newSize];
        for (int i = 0; i < newSize; i++) {
            if ((oldIcons != null) && (i < oldIcons.length)) {
                this.itemIcons[i] = oldIcons[i];
            } else {
                this.itemIcons[i] = null;
            }
        }
        oldIcons = null;
        if (this.itemCount > newSize) {
            this.itemCount = newSize;
        }
    }

    /**
     * Empties the menu without shrinking its arrays; state -1 stops paint from drawing and lets
     * start run the slide-in again once new items are added.
     */
    public final void clearItems() {
        this.state = -1;
        if (this.itemLabels != null) {
            for (int i = 0; i < this.itemLabels.length; i++) {
                this.itemLabels[i] = null;
            }
        }
        if (this.itemValues != null) {
            for (int i = 0; i < this.itemValues.length; i++) {
                this.itemValues[i] = null;
            }
        }
        if (this.itemIcons != null) {
            for (int i = 0; i < this.itemIcons.length; i++) {
                this.itemIcons[i] = null;
            }
        }
        this.itemCount = 0;
        this.contentHeight = 0;
        this.selectedIndex = 0;
        this.scrolling = false;
    }

    /**
     * Reads contentHeight and the selected row's y, so it belongs after the last addItem and any
     * selection change. A null hint text hides that hint and disables its soft key.
     */
    public final void setHeaderFooter(final int menuId, boolean centre, final int topCommand, final String topText, final int bottomCommand,
            final String bottomText) {
        if (this.contentHeight > this.screenHeight) {
            this.scrolling = true;
            if (centre) {
                // The list is taller than the screen, so centre puts the selected row mid-screen.
                // For example, screen 208, font 16 and row y 150 give 96 - 150 = -54.
                this.scrollOffset = this.screenHeight - this.fontHeight >> 1;
                this.scrollOffset -= this.itemLayout[this.selectedIndex][1];
            } else {
                this.scrollOffset = 0;
            }
        } else if (centre) {
            // The list fits, so centre puts the whole list mid-screen, e.g. (208 - 120) / 2 = 44.
            this.scrollOffset = this.screenHeight - this.contentHeight >> 1;
        } else {
            this.scrollOffset = 0;
        }
        if (topText != null) {
            this.topText = topText.toCharArray();
            this.topTextX = 0;
            this.topTextWidth = hintFont.charsWidth(this.topText, 0, this.topText.length);
            this.topCommand = topCommand;
        } else {
            this.topText = null;
        }
        if (bottomText != null) {
            this.bottomText = bottomText.toCharArray();
            this.bottomTextWidth = hintFont.charsWidth(this.bottomText, 0, this.bottomText.length);
            // Right-aligns the hint: a 40-pixel text on a 176-pixel screen starts at x 136.
            this.bottomTextX = this.screenWidth - this.bottomTextWidth;
            this.bottomCommand = bottomCommand;
        } else {
            this.bottomText = null;
        }
        this.menuId = menuId;
    }

    /**
     * x is given in 1/128ths of the screen width. Any type other than 0 makes the row
     * unselectable; -1 and -2 also pick title and heading colours. stepX and stepY are
     * per-frame steps, and waitX and waitY are the frames to wait before each axis moves.
     * itemCount must be below capacity.
     */
    public final void addItem(String label, int x
            , int alignment, int type, String value, int valuePosition, Image icon, int iconPosition, int stepX,
            int stepY, int waitX, int waitY) {
        this.itemLabels[ this.itemCount] = label;
        this.itemLayout[ this.itemCount][5] = alignment;
        // mulFixed turns 1/128ths into pixels: x 64 on a 176-pixel screen gives 64 * 176 / 128 =
        // 88.
        this.itemLayout[ this.itemCount][0] = mulFixed(x, this.screenWidth);
        this.itemLayout[ this.itemCount][4] = type;
        this.itemValues[ this.itemCount] = value;
        this.itemLayout[ this.itemCount][6] = valuePosition;
        this.itemIcons[ this.itemCount] = icon;
        this.itemLayout[ this.itemCount][7] = iconPosition;
        // Rows stack with a 2-pixel gap: with 16-pixel rows the y values are 0, 18 and 36, and
        // contentHeight ends at 52.
        if (this.itemCount > 0) {
            this.itemLayout[ this.itemCount][1] = this.contentHeight + 2;
        } else {
            this.itemLayout[ this.itemCount][1] = 0;
        }
        if (this.itemLabels[ this.itemCount] == null) {
            this.itemLayout[ this.itemCount][2] = 0;
        } else if (this.itemLayout[ this.itemCount][4] == -2) {
            this.itemLayout[ this.itemCount][2] = this.boldFont.stringWidth(this.itemLabels[ this.itemCount]);
        } else {
            this.itemLayout[ this.itemCount][2] = this.font.stringWidth(this.itemLabels[ this.itemCount]);
        }
        if (this.itemIcons[ this.itemCount] != null) {
            this.itemLayout[ this.itemCount][3] = this.itemIcons[ this.itemCount].getHeight();
        } else {
            this.itemLayout[ this.itemCount][3] = 0;
        }
        // A row's height is its icon height, raised to the font height when it has a label or
        // value; headings use the bold font's height.
        if ((this.itemLabels[ this.itemCount] != null) || (this.itemValues[ this.itemCount] != null)) {
            if ((this.itemLayout[ this.itemCount][4] == -2) && (this.itemLayout[ this.itemCount][3] < this.boldFontHeight)) {
                this.itemLayout[ this.itemCount][3] = this.boldFontHeight;
            } else if (this.itemLayout[ this.itemCount][3] < this.fontHeight) {
                this.itemLayout[ this.itemCount][3] = this.fontHeight;
            }
        }
        this.contentHeight = this.itemLayout[ this.itemCount][1] + this.itemLayout[ this.itemCount][3];
        this.itemLayout[ this.itemCount][10] = stepX;
        this.itemLayout[ this.itemCount][11] = stepY;
        this.itemLayout[ this.itemCount][12] = waitX;
        this.itemLayout[ this.itemCount][13] = waitY;
        // Slide-in start x: a leftward step starts at the right edge, a rightward step starts one
        // label width off the left edge, and a zero step starts in place.
        if (stepX < 0) {
            this.itemLayout[ this.itemCount][8] = this.screenWidth;
        } else if (stepX > 0) {
            this.itemLayout[ this.itemCount][8] = -this.itemLayout[ this.itemCount][2];
        } else {
            this.itemLayout[ this.itemCount][8] = this.itemLayout[ this.itemCount][0];
        }
        // Start y follows the same pattern: below the screen, one font height above it, or in
        // place.
        if (stepY < 0) {
            this.itemLayout[ this.itemCount][9] = this.screenHeight;
        } else if (stepY > 0) {
            if (this.itemLayout[ this.itemCount][4] == -2) {
                this.itemLayout[ this.itemCount][9] = -this.boldFontHeight;
            } else {
                this.itemLayout[ this.itemCount][9] = -this.fontHeight;
            }
        } else {
            this.itemLayout[ this.itemCount][9] = this.itemLayout[ this.itemCount][1];
        }
        this.itemCount++;
    }

    /**
     * Draws only in states 0 to 2. Each row's parts go left to right from its aligned x: icon at
     * position 1, value at 1, value at 2, icon at 2, label, value at 4, icon at 4, each followed
     * by a 1-pixel gap.
     */
    public void paint(Graphics graphics) {
        int itemX = 0;
        int itemY = 0;
        int totalWidth = 0;
        int itemHeight = 0;
        boolean anyVisible = false;
        if ((this.state < 0) || (this.state > 2)) {
            return;
        }
        Graphics screenGraphics = graphics;
        if (this.buffer != null) {
            // From here on, drawing goes to the buffer when there is one, and the finished frame
            // is copied to the screen at the end.
            graphics = this.buffer.getGraphics();
        }
        graphics.setColor(this.backgroundColor);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        if (this.background != null) {
            graphics.drawImage(this.background, this.backgroundX, this.backgroundY, Graphics.TOP | Graphics.LEFT);
        }
        for (int index = 0; index < this.itemCount; index++) {
            // Rows lying wholly below or above the visible area after scrolling are skipped.
            if ((this.itemLayout[index][1] + this.scrollOffset)
                    >= this.screenHeight || (this.itemLayout[index][1] + this.itemLayout[index][3] + this.scrollOffset) < 0) {
                continue;
            }
            Font itemFont = this.font;
            if (this.itemLayout[index][4] == -1) {
                graphics.setColor(this.titleColor);
            } else if (this.itemLayout[index][4] == -2) {
                graphics.setColor(this.headingColor);
                itemFont = this.boldFont;
            } else if ((index == this.selectedIndex) && (this.state == 0)) {
                graphics.setColor(this.selectedColor);
            } else {
                graphics.setColor(this.normalColor);
            }
            graphics.setFont(itemFont);
            // While sliding, rows draw at their animated position; otherwise they draw at their
            // layout position.
            if ((this.state == 1) || (this.state == 2)) {
                itemX = this.itemLayout[index][8];
                itemY = this.itemLayout[index][9];
            } else {
                itemX = this.itemLayout[index][0];
                itemY = this.itemLayout[index][1];
            }
            // Total width adds the value and icon widths plus a 1-pixel gap for each; label 40,
            // value 20 and icon 10 give 72.
            totalWidth = this.itemLayout[index][2];
            itemHeight = this.itemLayout[index][3];
            if (this.itemValues[index] != null) {
                totalWidth += itemFont.stringWidth(this.itemValues[index]) + 1;
            }
            if (this.itemIcons[index] != null) {
                totalWidth += this.itemIcons[index].getWidth() + 1;
            }
            // Alignment 2 centres the row on x and 4 ends it at x, so the 72-pixel row centred at
            // x 88 starts at 52; other values keep x as the left edge.
            if (this.itemLayout[index][5] == 2) {
                itemX -= totalWidth >> 1;
            } else if (this.itemLayout[index][5] == 4) {
                itemX -= totalWidth;
            }
            int drawX = itemX;
            if ((this.itemIcons[index] != null) && (this.itemLayout[index][7] == 1)) {
                graphics.drawImage(this.itemIcons[index], drawX, itemY + this.scrollOffset, Graphics.TOP | Graphics.LEFT);
                drawX += this.itemIcons[index].getWidth() + 1;
            }
            if ((this.itemValues[index] != null) && (this.itemLayout[index][6] == 1)) {
                char[] chars = this.itemValues[index].toCharArray();
                // The selected row's text gets a 1-pixel outline in normalColor at four offsets
                // before the selectedColor text is drawn on top.
                if ((index == this.selectedIndex) && (this.state == 0)) {
                    graphics.setColor(this.normalColor);
                    graphics.drawChars(chars, 0, chars.length, drawX - 1, itemY + this.scrollOffset, Graphics.TOP | Graphics.LEFT);
                    graphics.drawChars(chars, 0, chars.length, drawX + 1, itemY + this.scrollOffset, Graphics.TOP | Graphics.LEFT);
                    graphics.drawChars(chars, 0, chars.length, drawX, itemY + this.scrollOffset - 1, Graphics.TOP | Graphics.LEFT);
                    graphics.drawChars(chars, 0, chars.length, drawX, itemY + this.scrollOffset + 1, Graphics.TOP | Graphics.LEFT);
                    graphics.setColor(this.selectedColor);
                }
                graphics.drawChars(chars, 0, chars.length, drawX, itemY + this.scrollOffset, Graphics.TOP | Graphics.LEFT);
                drawX += itemFont.stringWidth(this.itemValues[index]) + 1;
            }
            if ((this.itemValues[index] != null) && (this.itemLayout[index][6] == 2)) {
                char[] chars = this.itemValues[index].toCharArray();
                if ((index == this.selectedIndex) && (this.state == 0)) {
                    graphics.setColor(this.normalColor);
                    graphics.drawChars(chars, 0, chars.length, drawX - 1, itemY + this.scrollOffset, Graphics.TOP | Graphics.LEFT);
                    graphics.drawChars(chars, 0, chars.length, drawX + 1, itemY + this.scrollOffset, Graphics.TOP | Graphics.LEFT);
                    graphics.drawChars(chars, 0, chars.length, drawX, itemY + this.scrollOffset - 1, Graphics.TOP | Graphics.LEFT);
                    graphics.drawChars(chars, 0, chars.length, drawX, itemY + this.scrollOffset + 1, Graphics.TOP | Graphics.LEFT);
                    graphics.setColor(this.selectedColor);
                }
                graphics.drawChars(chars, 0, chars.length, drawX, itemY + this.scrollOffset, Graphics.TOP | Graphics.LEFT);
                drawX += itemFont.stringWidth(this.itemValues[index]) + 1;
            }
            if ((this.itemIcons[index] != null) && (this.itemLayout[index][7] == 2)) {
                graphics.drawImage(this.itemIcons[index], drawX, itemY + this.scrollOffset, Graphics.TOP | Graphics.LEFT);
                drawX += this.itemIcons[index].getWidth() + 1;
            }
            if (this.itemLabels[index] != null) {
                char[] chars = this.itemLabels[index].toCharArray();
                if ((index == this.selectedIndex) && (this.state == 0)) {
                    graphics.setColor(this.normalColor);
                    graphics.drawChars(chars, 0, chars.length, drawX - 1, itemY + this.scrollOffset, Graphics.TOP | Graphics.LEFT);
                    graphics.drawChars(chars, 0, chars.length, drawX + 1, itemY + this.scrollOffset, Graphics.TOP | Graphics.LEFT);
                    graphics.drawChars(chars, 0, chars.length, drawX, itemY + this.scrollOffset - 1, Graphics.TOP | Graphics.LEFT);
                    graphics.drawChars(chars, 0, chars.length, drawX, itemY + this.scrollOffset + 1, Graphics.TOP | Graphics.LEFT);
                    graphics.setColor(this.selectedColor);
                }
                graphics.drawChars(chars, 0, chars.length, drawX, itemY + this.scrollOffset, Graphics.TOP | Graphics.LEFT);
                // Advances by the stored label width, which addItem measured with the font
                // matching the row type.
                drawX += this.itemLayout[index][2] + 1;
            }
            if ((this.itemValues[index] != null) && (this.itemLayout[index][6] == 4)) {
                char[] chars = this.itemValues[index].toCharArray();
                if ((index == this.selectedIndex) && (this.state == 0)) {
                    graphics.setColor(this.normalColor);
                    graphics.drawChars(chars, 0, chars.length, drawX - 1, itemY + this.scrollOffset, Graphics.TOP | Graphics.LEFT);
                    graphics.drawChars(chars, 0, chars.length, drawX + 1, itemY + this.scrollOffset, Graphics.TOP | Graphics.LEFT);
                    graphics.drawChars(chars, 0, chars.length, drawX, itemY + this.scrollOffset - 1, Graphics.TOP | Graphics.LEFT);
                    graphics.drawChars(chars, 0, chars.length, drawX, itemY + this.scrollOffset + 1, Graphics.TOP | Graphics.LEFT);
                    graphics.setColor(this.selectedColor);
                }
                graphics.drawChars(chars, 0, chars.length, drawX, itemY + this.scrollOffset, Graphics.TOP | Graphics.LEFT);
                drawX += itemFont.stringWidth(this.itemValues[index]) + 1;
            }
            if ((this.itemIcons[index] != null) && (this.itemLayout[index][7] == 4)) {
                graphics.drawImage(this.itemIcons[index], drawX, itemY + this.scrollOffset, Graphics.TOP | Graphics.LEFT);
            }
            if ((index == this.selectedIndex) && (this.state == 0)) {
                graphics.setColor(this.normalColor);
                if (this.cursorImage != null) {
                    // The cursor ends 4 pixels left of the row, centred on the first text line.
                    graphics.drawImage(this.cursorImage, itemX - 4, itemY + this.scrollOffset + (this.fontHeight >> 1), Graphics.VCENTER | Graphics.RIGHT);
                }
            }
            // Applies only during slide-out: any moving row still overlapping the canvas keeps the
            // animation going. This test uses the animated position without the scroll offset.
            if ((this.state != 2) || ((this.itemLayout[index][10] == 0) && (this.itemLayout[index][11] == 0))
                || (itemY > getHeight()) || (itemY + itemHeight) < 0 || (itemX > getWidth()) || (itemX + totalWidth) < 0) {
                continue;
            }
            // Reached only during slide-out by a moving row that still overlaps the canvas.
            anyVisible = true;
        }
        // Hints are drawn after the rows, on filled boxes 1 pixel larger on every side, so they
        // stay readable over any row beneath them.
        if (this.topText != null) {
            graphics.setFont(this.hintFont);
            graphics.setColor(this.hintBackground);
            graphics.fillRect(this.topTextX - 1, this.topTextY - 1, this.topTextWidth + 2, this.topTextHeight + 2);
            graphics.setColor(this.hintTextColor);
            graphics.drawChars(this.topText, 0, this.topText.length, this.topTextX, this.topTextY, Graphics.TOP | Graphics.LEFT);
        }
        if (this.bottomText != null) {
            graphics.setFont(this.hintFont);
            graphics.setColor(this.hintBackground);
            graphics.fillRect(this.bottomTextX - 1, this.bottomTextY - 1, this.bottomTextWidth + 2, this.bottomTextHeight + 2);
            graphics.setColor(this.hintTextColor);
            graphics.drawChars(this.bottomText, 0, this.bottomText.length, this.bottomTextX, this.bottomTextY, Graphics.TOP | Graphics.LEFT);
        }
        if (graphics != screenGraphics) {
            // Anchor 0 is treated as top-left in MIDP, so the buffer lands at the origin.
            screenGraphics.drawImage(this.buffer, 0, 0, 0);
        }
        // slide-out is over once no item is on screen any more
        if ((!anyVisible) && (this.state == 2)) {
            this.state = 3;
        }
    }

    /**
     * Loops until state reaches 5 or 6, so both pause and finish end the thread, and resume starts
     * a fresh one. States 0 and 4 just sleep 1 ms per pass.
     */
    public void run() {
        while (this.state < 5) {
            switch (this.state) {
                case 1 :
                    boolean settled = true;
                    for (int j = 0; j < this.itemCount; j++) {
                        // Each axis moves once its wait is below frameCounter, so a wait of 0
                        // first moves on the second pass, and is clamped at its target: start x
                        // 176, step -20 and target 88 give 156, 136, 116, 96, then 88.
                        if ((this.itemLayout[j][8] != this.itemLayout[j][0])
                                && (this.itemLayout[j][12] < this.frameCounter)) {
                            this.itemLayout[j][8] += this.itemLayout[j][10];
                            if (this.itemLayout[j][10] < 0) {
                                if (this.itemLayout[j][8] < this.itemLayout[j][0]) {
                                    this.itemLayout[j][8] = this.itemLayout[j][0];
                                }
                            } else if (this.itemLayout[j][10] > 0) {
                                if (this.itemLayout[j][8] > this.itemLayout[j][0]) {
                                    this.itemLayout[j][8] = this.itemLayout[j][0];
                                }
                            } else {
                                // A zero step with the row off its target snaps it straight there.
                                this.itemLayout[j][8] = this.itemLayout[j][0];
                            }
                        }
                        if ((this.itemLayout[j][9] != this.itemLayout[j][1])
                                && (this.itemLayout[j][13] < this.frameCounter)) {
                            this.itemLayout[j][9] += this.itemLayout[j][11];
                            if (this.itemLayout[j][11] < 0) {
                                if (this.itemLayout[j][9] < this.itemLayout[j][1]) {
                                    this.itemLayout[j][9] = this.itemLayout[j][1];
                                }
                            } else if (this.itemLayout[j][11] > 0) {
                                if (this.itemLayout[j][9] > this.itemLayout[j][1]) {
                                    this.itemLayout[j][9] = this.itemLayout[j][1];
                                }
                            } else {
                                this.itemLayout[j][9] = this.itemLayout[j][1];
                            }
                        }
                        if ((this.itemLayout[j][8] != this.itemLayout[j][0])
                                || (this.itemLayout[j][9] != this.itemLayout[j][1])) {
                            settled = false;
                        }
                    }
                    // The check and the update are locked together with pause and beginCollapse,
                    // so a pause or collapse landing mid-pass is not overwritten by state 0.
                    synchronized (this) {
                        if (settled && (this.state == 1)) {
                            this.state = 0;
                        }
                    }
                    this.frameCounter++;
                    repaint();
                    break;
                case 2 :
                    // Slide-out runs the slide-in steps in reverse, without clamping, until paint
                    // finds no moving row left on screen and sets state 3.
                    for (int j = 0; j < this.itemCount; j++) {
                        if (this.itemLayout[j][12] < this.frameCounter) {
                            this.itemLayout[j][8] -= this.itemLayout[j][10];
                        }
                        if (this.itemLayout[j][13] < this.frameCounter) {
                            this.itemLayout[j][9] -= this.itemLayout[j][11];
                        }
                    }
                    this.frameCounter++;
                    repaint();
                    break;
                case 3 :
                    // Moving to 4 before the callback makes the selection report only once per
                    // collapse; the loop then idles until the state changes.
                    this.state = 4;
                    this.midlet.menuItemSelected(this.menuId, this.selectedIndex, this.itemLabels[this.selectedIndex],
                            this.itemValues[this.selectedIndex], this.itemIcons[this.selectedIndex]);
                    break;
            }
            try {
                Thread.sleep(1L);
            } catch (InterruptedException e) {
            }
        }
    }

    // scales a position given in 1/128ths by the given length
    private final int mulFixed(long value, long length) {
        // Works out to value * length / 128: the first factor is 16 * value, it is multiplied by
        // length, and the last shift divides by 2048. The int cast applies before that last shift.
        return (int) ((16L * (value << 11) >> 11) * (length << 11) >> 11) >> 11;
    }

    /**
     * Hiding the canvas pauses it; showNotify resumes only from that paused state, so a menu that
     * is finished or never started stays as it is.
     */
    public void hideNotify() {
        pause();
    }

    public void showNotify() {
        resumeIfPaused();
    }

    public final void resumeIfPaused() {
        if (this.state == 5) {
            resume();
        }
    }

    /**
     * Begins the slide-in only from state -1, resetting frameCounter; a still-live thread, such as
     * one idling in state 4, is reused.
     */
    public final void start() {
        if (this.state == -1) {
            this.state = 1;
            this.frameCounter = 0;
            if ((this.thread == null) || (!this.thread.isAlive())) {
                this.thread = new Thread(this);
                this.thread.setPriority(Thread.NORM_PRIORITY);
                this.thread.start();
            }
        }
    }

    /**
     * Restores the saved state after a pause, or otherwise forces idle state 0. The state is set
     * before a new thread starts so that its loop does not exit at once.
     */
    public final void resume() {
        boolean startThread = false;
        if ((this.thread == null) || (!this.thread.isAlive())) {
            this.thread = new Thread(this);
            this.thread.setPriority(Thread.NORM_PRIORITY);
            startThread = true;
        }
        if (this.state == 5) {
            this.state = this.savedState;
        } else {
            this.state = 0;
        }
        if (startThread) {
            this.thread.start();
        }
    }

    /**
     * Saves the current state unless the menu is already paused or finished, so a second pause
     * cannot overwrite the saved state with 5.
     */
    public final synchronized void pause() {
        if ((this.state != 6) && (this.state != 5)) {
            this.savedState = this.state;
            this.state = 5;
        }
    }

    /**
     * State 6 ends run's loop and stops paint from drawing.
     */
    public final void finish() {
        this.state = 6;
    }

    /**
     * Drops every held reference; afterwards paint and key handling do nothing because state is 6.
     */
    public final void release() {
        this.state = 6;
        this.thread = null;
        this.font = null;
        this.boldFont = null;
        this.buffer = null;
        this.background = null;
        this.cursorImage = null;
        this.midlet = null;
        this.itemLayout = null;
        this.itemLabels = null;
        this.itemValues = null;
        this.itemIcons = null;
    }

    /**
     * The raw key code is tried first, then its game action, so number keys and mapped directions
     * both work. handleKey reports keys as handled outside state 0, which skips the second try.
     */
    protected final void keyPressed(int keyCode) {
        if (!handleKey(keyCode)) {
            int gameAction = getGameAction(keyCode);
            handleKey(gameAction);
        }
    }

    protected final void keyRepeated(int keyCode) {
        if (!handleKey(keyCode)) {
            int gameAction = getGameAction(keyCode);
            handleKey(gameAction);
        }
    }

    /**
     * Soft keys act on release and in any state: -6 runs the left hint's command and -7 the right
     * hint's, each only while its hint text is set.
     */
    protected final void keyReleased(final int keyCode) {
        switch (keyCode) {
            case -7 :
                if (this.bottomText != null) {
                    midlet.runAction(this.bottomCommand);
                }
                break;
            case -6 :
                if (this.topText != null) {
                    midlet.runAction(this.topCommand);
                }
                break;
        }
    }

    /**
     * Locked with run's settle step so a collapse requested during slide-in is not turned back
     * into idle; resetting frameCounter makes each row's waits apply again on the way out.
     */
    public final synchronized void beginCollapse() {
        this.state = 2;
        this.frameCounter = 0;
    }

    /**
     * paint measures values every frame, so no layout update is needed.
     */
    public final void setItemValue(final int i, final String item) {
        this.itemValues[i] = item;
        repaint();
    }

    /**
     * Reports the selected row to the midlet through menuItemChanged without leaving the menu.
     */
    public final void activateSelected() {
        midlet.menuItemChanged(this.menuId, this.selectedIndex, this.itemLabels[this.selectedIndex],
                this.itemValues[this.selectedIndex], this.itemIcons[this.selectedIndex]);
    }

    /**
     * Steps in the given direction, wrapping at both ends, to the next row of type 0. Up to
     * itemCount rows are tried; if none qualifies, the selection stays and false is returned. Only
     * a change repaints and returns true.
     */
    public final boolean moveSelection(int direction) {
        int previousIndex = this.selectedIndex;
        int indexToTry = this.selectedIndex + direction;
        // i counts only failed tries; indexToTry advances in the loop header after each one.
        for (int i = 0; i < this.itemCount; indexToTry += direction) {
            if (indexToTry < 0) {
                indexToTry = this.itemCount - 1;
            }
            if (indexToTry >= this.itemCount) {
                indexToTry = 0;
            }
            if (this.itemLayout[indexToTry][4] == 0) {
                this.selectedIndex = indexToTry;
                break;
            }
            i++;
        }
        // Both branches shift scrollOffset by the old row's y minus the new row's y, so the
        // selected row keeps its screen position even on wrap-around; moving from y 36 to y 54
        // lowers the offset by 18.
        if (this.selectedIndex != previousIndex) {
            if (((this.selectedIndex < previousIndex) && (direction < 0))
                    || ((this.selectedIndex > previousIndex) && (direction > 0))) {
                if (this.scrolling) {
                    this.scrollOffset += this.itemLayout[previousIndex][1] - this.itemLayout[this.selectedIndex][1];
                }
            } else if (this.scrolling) {
                this.scrollOffset -= this.itemLayout[this.selectedIndex][1] - this.itemLayout[previousIndex][1];
            }
            repaint();
            return true;
        }
        return false;
    }

    /**
     * Outside state 0, every key counts as handled and does nothing, so input is ignored during
     * animation and pause.
     */
    protected final boolean handleKey(int key) {
        boolean handled = true;
        if (this.state != 0) {
            return handled;
        }
        switch (key) {
            default :
                handled = false;
                break;
            case Canvas.FIRE :
            case Canvas.KEY_NUM5 :
                activateSelected();
                break;
            case Canvas.DOWN :
            case Canvas.KEY_NUM8 :
                moveSelection(1);
                break;
            case Canvas.UP :
            case Canvas.KEY_NUM2 :
                moveSelection(-1);
                break;
            // Left or 4 reports a cancel and right or 6 a fire, both for the current selection.
            case Canvas.LEFT :
            case Canvas.KEY_NUM4 :
                this.midlet.menuItemCancelled(this.menuId, this.selectedIndex, this.itemLabels[this.selectedIndex],
                        this.itemValues[this.selectedIndex], this.itemIcons[this.selectedIndex]);
                break;
            case Canvas.RIGHT :
            case Canvas.KEY_NUM6 :
                this.midlet.menuItemFired(this.menuId, this.selectedIndex, this.itemLabels[this.selectedIndex],
                        this.itemValues[this.selectedIndex], this.itemIcons[this.selectedIndex]);
                break;
            // The soft keys are claimed here so keyPressed does not retry them as game actions;
            // keyReleased acts on them.
            case -7 :
            case -6 :
                break;
        }
        return handled;
    }

    /**
     * Does not check that the row is selectable and does not adjust scrolling.
     */
    public final void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        repaint();
    }

    /**
     * Finds the first selectable row after row 0, wrapping back to row 0 last; with types -1, 0, 0
     * it selects row 1.
     */
    public final void resetSelection() {
        this.selectedIndex = 0;
        moveSelection(1);
    }

    public final int getMenuId() {
        return this.menuId;
    }

}
