import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// --------------------------------------------------------------------------------------------------
//
//  Class:  MenuCanvas2.java
//  Funcs:  MenuCanvas2()
//          setFonts()
//          setTextCapacity()
//          setImageCapacity()
//          allocateItemKinds()
//          clearItems()
//          addText()
//          addImage()
//          paint()
//          run()
//          setSoftKeys()
//          keyPressed()
//          keyReleased()
//          scrollByKey()
//
//  Desc:   This class extends the canvas and handles all menu canvas events.
//
// --------------------------------------------------------------------------------------------------

class MenuCanvas2 extends FullCanvas implements Runnable
{
	// Constant data.
	
	private final int canvasWidth;
	private final int canvasHeight;
	
	// Thread that we run in this canvas.
	private Thread thread = null;
	
	// Available fonts and their IDs.
	private Font[] fonts;
	
	// Buffered image (for double-buffering).
	private Image buffer;
	
	// Background image.
	private Image backgroundImage;
	
	// Background color.
	protected int backgroundColor;
	
	// Whether we have a valid background image.
	protected boolean hasBackground;
	
	// State that the canvas is currently in.
	private int state = -1;
	
	// Copy of the initial state.
	private int lastState = state;
	
	// Y-offset of scrolling.
	private int scrollOffset;
	
	// Total height of all the menu items.
	private int contentHeight;
	
	// Number of pixels to scroll by.
	private int scrollStep;
	
	// Coordinates of the background image.
	private int backgroundX;
	private int backgroundY;
	
	// Key currently held down, handled in our thread.
	private int pendingKey = 0;
	
	// Key press counter.
	private int pendingCount = 0;
	
	// Text for the various menu items.
	String[] texts;
	
	// Number of texts allocated and used.
	private int itemCount;
	
	// Various images for the menu items.
	Image[] images;
	
	// Number of images allocated and used.
	private int imageCount;
	
	// Data describing the text in each text item.
	// Format [x-coordinate][width][height][newLine][align][font][color]
	private int[][] textLayouts;
	
	// Data describing each image.
	// Format [x-coordinate][width][height][newLine][align]
	private int[][] imageLayouts;
	
	// Kind of data in each menu item (images or text).
	private int[] itemKinds;
	
	// Left soft-key label.
	private char[] leftLabel;
	
	// Left soft-key action ID.
	private int leftAction;
	
	// On-screen location of the left soft-key label.
	private int leftLabelX;
	private int leftLabelY;
	private int leftLabelWidth;
	private int leftLabelHeight;
	
	// Right soft-key label.
	private char[] rightLabel;
	
	// Right soft-key action ID.
	private int rightAction;
	
	// On-screen location of the right soft-key label.
	private int rightLabelX;
	private int rightLabelY;
	private int rightLabelWidth;
	private int rightLabelHeight;
	
	// Reference to our parent.
	private BearMIDlet owner;
	
	// Font that we use for drawing the soft-key labels.
	private Font labelFont;
	
	// Font colors (for the soft-key labels).
	private int labelColor;
	private int labelBackgroundColor;
	
	// Whether or not we have been painted.
	private boolean painted;
	
	// X-coordinates of the scroll-bar animation arrows.
	private int[] markerLeft = {-4, -4, -3, -2, -1, 0};
	private int[] markerRight = {4, 4, 3, 2, 1, 0};
	
	// -----------------------------
	
	/** Creates a new menu canvas. */
	MenuCanvas2(int textCount, int imageCount, int scrollStep, Font[] menuFonts, Image backgroundImage, int backgroundColor, Image drawingBuffer, BearMIDlet owner)
	{
		// Initialize the fonts.
		setFonts(menuFonts);
		
		// Init some members.
		this.scrollOffset = 0;
		// contentHeight grows with each newLine item and with the soft-key label height; scrolling
		// happens only when it exceeds canvasHeight.
		this.contentHeight = 0;
		this.scrollStep = scrollStep;
		this.itemCount = 0;
		this.imageCount = 0;
		
		// The menu item arrays.
		this.texts = null;
		this.images = null;
		this.textLayouts = null;
		this.imageLayouts = null;
		
		// Initialize the arrays that hold our menu items.
		setTextCapacity(textCount);
		// allocateItemKinds below sizes itemKinds from both capacities, so both must be set first.
		setImageCapacity(imageCount);
		
		// Create the item kind array.
		allocateItemKinds();
		
		// Do default initialization unless we have a provided buffer image already.
		if(drawingBuffer == null)
		{
			// Store our width and height.
			this.canvasWidth = getWidth();
			// Without a supplied buffer the canvas uses its own size and makes a back buffer only
			// when the platform does not double-buffer.
			this.canvasHeight = getHeight();
			
			// If we can't double-buffer, create a back-buffer.
			if(!isDoubleBuffered())
				this.buffer = Image.createImage(this.canvasWidth, this.canvasHeight);
			else
				this.buffer = null;
		}
		else
		{
			// Store our width and height.
			this.canvasWidth = drawingBuffer.getWidth();
			// A supplied buffer fixes the drawing size, and paint() always draws into it and then
			// copies it to the screen.
			this.canvasHeight = drawingBuffer.getHeight();
			
			// Store the given back-buffer.
			this.buffer = drawingBuffer;
		}
		
		// Store the background info.
		this.backgroundImage = backgroundImage;
		this.backgroundColor = backgroundColor;
		
		// Centres the background; an image larger than the canvas gets a negative offset and is
		// cropped equally on both sides, e.g. 200 wide on 176 gives -12.
		if(this.backgroundImage != null)
		{
			// Determine the starting X-Y coordinates at which to draw the background.
			this.backgroundX = (this.canvasWidth - this.backgroundImage.getWidth()) >> 1;
			this.backgroundY = (this.canvasHeight - this.backgroundImage.getHeight()) >> 1;
			
			// Indicate that we have a valid background image.
			this.hasBackground = true;
		}
		else
		{
			this.backgroundX = 0;
			this.backgroundY = 0;
		}
		
		this.owner = owner;
		
		this.labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		this.labelColor = 0xFFFFFF;
		this.labelBackgroundColor = 0x000000;
		
		this.leftLabelHeight = this.labelFont.getHeight();
		this.rightLabelHeight = this.labelFont.getHeight();
		
		// Both labels sit on the bottom edge of the canvas.
		this.leftLabelY = this.canvasHeight - this.leftLabelHeight;
		this.rightLabelY = this.canvasHeight - this.rightLabelHeight;
	}
	
	// -----------------------------
	
	/**
	 * <P
	 * <P
	 * @param   fonts:  The new list of fonts to use, indexed 0 to 2.<BR>
	 *          <BR>  This value can be <B>null</B> to use the default fonts; null entries also keep the default.
	 * <P
	 * <P
	 * @return  <B>void</B>.
	 */
	
	public final void setFonts(Font[] fonts)
	{
		// Do default init.
		this.fonts = new Font[3];
		// Defaults come first, so a null array, a short array or null entries leave those slots at
		// a default; entries past index 2 are ignored.
		this.fonts[0] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		this.fonts[1] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		this.fonts[2] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
		
		// Init the fonts.
		{
			// Init some vars.
			int count = 0;
			
			// Determine how many to init.
			if(fonts == null)
				count = 0;
			else if(fonts.length < 3)
				count = fonts.length;
			else
				count = 3;
			
			// Init the fonts.
			for(int i = 0; i < count; ++i)
			{
				if(fonts[i] != null)
					this.fonts[i] = fonts[i];
			}
		}
	}
	
	// -----------------------------
	
	/**
	 * <P
	 * <P
	 * @param   capacity:  The new number of items that this canvas can hold.<BR>
	 * <P
	 * <P
	 * @return  <B>void</B>.
	 */
	
	public final void setTextCapacity(int capacity)
	{
		// Init vars.
		int[][] oldTextLayouts = null;
		// itemKinds is not resized here; allocateItemKinds replaces it with an empty array, so
		// capacities should be set before items are added.
		String[] oldTexts = null;
		
		// Keep track of the old data.
		if(this.textLayouts != null)
			oldTextLayouts = this.textLayouts;
		
		// Allocate the new arrays.
		this.textLayouts = new int[capacity][7];
		
		// Copy in the old items.
		for(int i = 0; i < capacity; ++i)
		{
			// Init the inner array.
			for(int j = 0; j < 7; ++j)
			{
				// Entries up to the smaller of the old and new capacity are kept; new slots start
				// empty and shrinking drops the tail.
				if(oldTextLayouts != null && i < oldTextLayouts.length)
					this.textLayouts[i][j] = oldTextLayouts[i][j];
				else
					this.textLayouts[i][j] = 0;
			}
		}
		oldTextLayouts = null;
		
		// Keep track of the old data.
		if(this.texts != null)
			oldTexts = this.texts;
		
		// Allocate the new arrays.
		this.texts = new String[capacity];
		
		// Copy in the old items.
		for(int i = 0; i < capacity; ++i)
		{
			if(oldTexts != null && i < oldTexts.length)
				this.texts[i] = oldTexts[i];
			else
				this.texts[i] = null;
		}
		oldTexts = null;
		
		// If we are now holding too many items...
		if(this.itemCount > capacity)
		{
			// Clamping keeps itemCount inside the new arrays.
			this.itemCount = capacity;
		}
	}
	
	// -----------------------------
	
	/**
	 * <P
	 * <P
	 * @param   capacity:  The new number of items that this canvas can display.<BR>
	 * <P
	 * <P
	 * @return  <B>void</B>.
	 */
	
	public final void setImageCapacity(int capacity)
	{
		// Init vars.
		int[][] oldImageLayouts = null;
		Image[] oldImages = null;
		
		// Keep track of the old data.
		if(this.imageLayouts != null)
			oldImageLayouts = this.imageLayouts;
		
		// Allocate the new arrays.
		this.imageLayouts = new int[capacity][5];
		
		// Copy in the old items.
		for(int i = 0; i < capacity; ++i)
		{
			// Init the inner array.
			for(int j = 0; j < 5; ++j)
			{
				// Same copy rule as setTextCapacity; image rows hold 5 values because images have
				// no font or color.
				if(oldImageLayouts != null && i < oldImageLayouts.length)
					this.imageLayouts[i][j] = oldImageLayouts[i][j];
				else
					this.imageLayouts[i][j] = 0;
			}
		}
		oldImageLayouts = null;
		
		// Keep track of the old data.
		if(this.images != null)
			oldImages = this.images;
		
		// Allocate the new arrays.
		this.images = new Image[capacity];
		
		// Copy in the old items.
		for(int i = 0; i < capacity; ++i)
		{
			if(oldImages != null && i < oldImages.length)
				this.images[i] = oldImages[i];
			else
				this.images[i] = null;
		}
		oldImages = null;
		
		// If we are now holding too many items...
		if(this.imageCount > capacity)
		{
			this.imageCount = capacity;
		}
	}
	
	// -----------------------------
	
	/**
	 * This function creates an array that records the kind (text or image)
	 * of each added menu item.
	 * <P
	 * @return  <B>void</B>.
	 */
	
	public final void allocateItemKinds()
	{
		// Allocate the array.
		this.itemKinds = new int[this.texts.length + this.images.length];
	}
	
	// -----------------------------
	
	/**
	 * Deletes all the added menu items.
	 * @return  <B>void</B>.
	 */
	
	public final void clearItems()
	{
		// Reset the state so that the soft-keys can be set again.
		this.state = -1;
		
		// Delete all added texts.
		if(this.texts != null)
		{
			// Capacities and the itemKinds array are kept; only contents and counts are reset.
			for(int i = 0; i < this.texts.length; ++i)
				this.texts[i] = null;
		}
		
		// Delete all added images.
		if(this.images != null)
		{
			for(int i = 0; i < this.images.length; ++i)
				this.images[i] = null;
		}
		
		// Reset our item counts.
		this.itemCount = 0;
		this.imageCount = 0;
		
		// Reset the scroll offset.
		this.scrollOffset = 0;
		// contentHeight restarts at 0, so the next setSoftKeys adds the label height again.
		this.contentHeight = 0;
	}
	
	// -----------------------------
	
	/**
	 * Adds a text menu item to the list.
	 * @param   text:       The text of the item.
	 * @param   position:  Horizontal position as a fixed-point fraction of the canvas width.
	 * @param   align:      <I>2 centers the item, 4 right-aligns it, anything else left-aligns it.</I>
	 * @param   font:       <I>0, 1, or 2</I><BR>
	 *                      <BR>  The font to draw the text with.
	 * @param   color:      The color of the text.
	 * @param   newLine:    <I>true or false</I><BR>
	 *                      <BR>  Whether the following item starts below this one.
	 * <P
	 * @return  <B>void</B>.
	 */
	
	public final void addText(String text, int position, int align, int font, int color, boolean newLine)
	{
		// A null text is ignored and takes no slot.
		if(text == null)
		{
			return;
		}
		
		// Init vars.
		int lastIndex = 0;
		char[] temp = text.toCharArray();
		// Nothing checks capacity here: itemCount must stay below the capacity from
		// setTextCapacity, and itemCount + imageCount below the length of itemKinds, or these
		// stores throw ArrayIndexOutOfBoundsException.
		this.texts[this.itemCount] = text;
		// 128 stands for the full canvas width (see fixedMultiply); align then decides whether
		// this x is the item's left edge, centre or right edge.
		this.textLayouts[this.itemCount][0] = fixedMultiply(position,this.canvasWidth);
		this.textLayouts[this.itemCount][4] = align;
		if(newLine)
		{
			this.textLayouts[this.itemCount][3] = 1;
		}
		else
		{
			this.textLayouts[this.itemCount][3] = 0;
		}
		this.textLayouts[this.itemCount][6] = color;
		
		// Store our font ID.
		this.textLayouts[this.itemCount][5] = font;
		
		// Determine the width of the biggest line, and the number of newlines.
		this.textLayouts[this.itemCount][1] = 0;
		// Width and height are measured with the font set now; a later setFonts does not remeasure
		// items already added. The font ID must be 0, 1 or 2.
		int textHeight = this.fonts[textLayouts[this.itemCount][5]].getHeight();
		this.textLayouts[this.itemCount][2] = 0;
		int nl = this.texts[this.itemCount].indexOf('\n', lastIndex);
		
		// Determine the width and height of the text.
		while(nl != -1)
		{
			int stringWidth = this.fonts[textLayouts[this.itemCount][5]].charsWidth(temp, lastIndex, nl - lastIndex);
			if(stringWidth > textLayouts[this.itemCount][1])
				this.textLayouts[this.itemCount][1] = stringWidth;
			
			// Lines stack with a 2-pixel gap, so n lines take n*fontHeight + 2*(n-1): three lines
			// at height 14 give 46. paint() steps currentY by the same amount.
			if(this.textLayouts[this.itemCount][2] != 0)
				this.textLayouts[this.itemCount][2] += 2;
			this.textLayouts[this.itemCount][2] += textHeight;
			
			lastIndex = nl + 1;
			// A trailing newline ends the text without counting an extra line, while an empty line
			// between two newlines still counts its full height.
			if(lastIndex >= this.texts[this.itemCount].length())
				nl = -1;
			else
				nl = this.texts[this.itemCount].indexOf('\n', lastIndex);
		}
		if(lastIndex < this.texts[this.itemCount].length())
		{
			int stringWidth = this.fonts[textLayouts[this.itemCount][5]].charsWidth(temp, lastIndex, temp.length - lastIndex);
			if(stringWidth > textLayouts[this.itemCount][1])
				this.textLayouts[this.itemCount][1] = stringWidth;
			
			if(this.textLayouts[this.itemCount][2] != 0)
				this.textLayouts[this.itemCount][2] += 2;
			this.textLayouts[this.itemCount][2] += textHeight;
		}
		// Only newLine items move the next item down, so only they add their height plus the
		// 2-pixel gap to the scrollable height; an item without newLine shares its row with the next
		// item.
		if(newLine)
			this.contentHeight += this.textLayouts[this.itemCount][2] + 2;
		
		// Record the kind of data in this index.
		this.itemKinds[this.itemCount + this.imageCount] = 0;
		
		// Increment the item count.
		this.itemCount++;
	}
	
	// -----------------------------
	
	/**
	 * Adds an image menu item to the list.
	 * @param   image:        The reference to the image.
	 * @param   position:  Horizontal position as a fixed-point fraction of the canvas width.
	 * @param   align:      <I>2 centers the image, 4 right-aligns it, anything else left-aligns it.</I>
	 * @param   newLine:    <I>true or false</I><BR>
	 *                      <BR>  Whether the following item starts below this one.
	 * <P
	 * @return  <B>void</B>.
	 */
	
	public final void addImage(Image image, int position, int align, boolean newLine)
	{
		// A null image is ignored and takes no slot; as with addText, imageCount must stay below
		// the image capacity.
		if(image == null)
		{
			return;
		}
		
		// Add the image.
		this.images[this.imageCount] = image;
		
		// Store info about the image.
		this.imageLayouts[this.imageCount][0] = fixedMultiply(position,this.canvasWidth);
		// Size is read once here; layout, centring and scrolling use these stored values.
		this.imageLayouts[this.imageCount][1] = this.images[this.imageCount].getWidth();
		this.imageLayouts[this.imageCount][2] = this.images[this.imageCount].getHeight();
		this.imageLayouts[this.imageCount][4] = align;
		if(newLine)
		{
			this.imageLayouts[this.imageCount][3] = 1;
		}
		else
		{
			this.imageLayouts[this.imageCount][3] = 0;
		}
		if(newLine)
			this.contentHeight += this.imageLayouts[this.imageCount][2] + 2;
		
		// Record the kind of data in this index.
		this.itemKinds[this.itemCount + this.imageCount] = 1;
		
		// Increment the image count.
		this.imageCount++;
	}
	
	// -----------------------------
	
	/**
	 * Called in order to render the image buffer.
	 * @param   graphics:  A reference to the canvas's graphics.
	 * <P
	 * @return  <B>void</B>.
	 */
	
	public void paint(Graphics graphics)
	{
		// Init vars.
		int x = 0;
		int y = 0;
		int textIndex = 0;
		int imageIndex = 0;
		int offset = 0;
		int width = 0;
		int i = 0;
		
		// Only paint while the menu is active.
		if(this.state != 0)
		{
			// Nothing is drawn until setSoftKeys sets state 0; clearItems sets it back to -1.
			return;
		}
		
		// g keeps the screen's Graphics; with a back buffer all drawing goes into the buffer and
		// is copied to g once at the end, so the screen never shows a half-drawn frame.
		Graphics g = graphics;
		
		// Draw into the buffered image if we have one.
		if(buffer != null)
			graphics = buffer.getGraphics();
		
		// Fill with the background color.
		graphics.setColor(backgroundColor);
		// The full fill erases the previous frame, since every item is redrawn at its new scroll
		// position.
		graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
		
		// Draw the background image if we have one.
		if(this.hasBackground && this.backgroundImage != null)
			graphics.drawImage(this.backgroundImage, this.backgroundX, this.backgroundY, Graphics.TOP | Graphics.LEFT);
		
		// Render all the menu items.
		for(i = 0; i < this.itemCount + this.imageCount; ++i)
		{
			// Init vars.
			int[] itemLayout = null;
			
			// Determine the kind of layout data in this index.
			switch(this.itemKinds[i])
			{
				// Image/text.
				case 0: itemLayout = this.textLayouts[textIndex]; break;
				case 1: itemLayout = this.imageLayouts[imageIndex]; break;
			}
			
			// Determine the item's coordinates.
			x = itemLayout[0];
			// Text and image rows share slots 0 to 4 (x, width, height, newLine, align), so both
			// kinds are placed the same way.
			width = itemLayout[1];
			
			// Determine the height of the text.
			offset = itemLayout[2];
			
			// Are we centered?
			if(itemLayout[4] == 2)
			{
				// Centred: x is the item's midpoint, so 88 with a 60-pixel item draws from 58.
				x -= (width >> 1);
			}
			else if(itemLayout[4] == 4)
			{
				// Right-aligned: x is the item's right edge.
				x -= width;
			}
			
			// Make sure the item will be visible on the canvas before rendering it.
			if(y + scrollOffset < this.canvasHeight && y + itemLayout[2] + this.scrollOffset >= 0)
			{
				// Determine which kind of item to draw.
				switch(this.itemKinds[i])
				{
					// Text.
					case 0:
					{
						// Make sure we have text to draw first.
						if(this.texts[textIndex] != null && this.texts[textIndex].length() > 0)
						{
							// Init vars.
							int lastIndex = 0;
							int nextIndex = 0;
							int currentY = y;
							int centerOffset = 0;
							char[] temp = null;
							
							// Set the font to draw the text with.
							graphics.setColor(itemLayout[6]);
							graphics.setFont(this.fonts[itemLayout[5]]);
							
							// Do the rendering.
							temp = this.texts[textIndex].toCharArray();
							nextIndex = this.texts[textIndex].indexOf('\n');
							while(nextIndex != -1)
							{
								if(itemLayout[4] == 2)
								{
									// Each line is placed within the item's box, whose width is
									// the widest line; centerOffset stays 0 for left-aligned text.
									centerOffset = (width - this.fonts[itemLayout[5]].charsWidth(temp, lastIndex, nextIndex - lastIndex)) >> 1;
								}
								else if(itemLayout[4] == 4)
								{
									centerOffset = width - this.fonts[itemLayout[5]].charsWidth(temp, lastIndex, nextIndex - lastIndex);
								}
								// Empty lines draw nothing but still take their height below.
								if(nextIndex - lastIndex > 0)
									graphics.drawChars(temp, lastIndex, nextIndex - lastIndex, x + centerOffset, currentY + this.scrollOffset, Graphics.TOP | Graphics.LEFT);
								lastIndex = nextIndex + 1;
								if(lastIndex >= temp.length)
									nextIndex = -1;
								else
								{
									nextIndex = this.texts[textIndex].indexOf('\n', lastIndex);
									// currentY advances only when another line follows, matching
									// the height computed in addText.
									currentY += this.fonts[itemLayout[5]].getHeight() + 2;
								}
							}
							if(lastIndex < temp.length)
							{
								if(itemLayout[4] == 2)
								{
									centerOffset = (width - this.fonts[itemLayout[5]].charsWidth(temp, lastIndex, temp.length - lastIndex)) >> 1;
								}
								else if(itemLayout[4] == 4)
								{
									centerOffset = width - this.fonts[itemLayout[5]].charsWidth(temp, lastIndex, temp.length - lastIndex);
								}
								graphics.drawChars(temp, lastIndex, temp.length - lastIndex, x + centerOffset, currentY + this.scrollOffset, Graphics.TOP | Graphics.LEFT);
							}
						}
						break;
					}
					
					// Image.
					case 1:
					{
						if(this.images[imageIndex] != null)
							graphics.drawImage(this.images[imageIndex], x, y + this.scrollOffset, Graphics.TOP | Graphics.LEFT);
						break;
					}
				}
			}
			
			// Determine if we should follow this item with a newline.
			if(itemLayout[3] != 0)
				y += offset + 2;
			
			// Advance to the next item.
			switch(this.itemKinds[i])
			{
				// Text.
				case 0: textIndex++; break;
				// itemKinds lists items in the order they were added, mixing both kinds, so each
				// kind keeps its own cursor into its own array.
				case 1: imageIndex++; break;
			}
		}
		
		// Draw the scrolling animation (if needed).
		if(this.contentHeight > this.canvasHeight)
		{
			// Down arrow at the bottom centre while the lowest offset has not been reached; the up
			// arrow below shows while scrollOffset < 0, so both can show at once.
			if(this.scrollOffset != this.canvasHeight - this.contentHeight)
			{
				graphics.translate(this.canvasWidth >> 1, this.canvasHeight - 6);
				graphics.setColor(0xFFFFFF);
				// markerLeft and markerRight give each row's span, narrowing from 9 pixels to 1,
				// so the six rows form a white triangle pointing down.
				graphics.drawLine(this.markerLeft[0], 0, this.markerRight[0], 0);
				graphics.drawLine(this.markerLeft[1], 1, this.markerRight[1], 1);
				graphics.drawLine(this.markerLeft[2], 2, this.markerRight[2], 2);
				graphics.drawLine(this.markerLeft[3], 3, this.markerRight[3], 3);
				graphics.drawLine(this.markerLeft[4], 4, this.markerRight[4], 4);
				graphics.drawLine(this.markerLeft[5], 5, this.markerRight[5], 5);
				graphics.setColor(0x000000);
				// Rows 1 to 4 are refilled in black one pixel in from each end, leaving a white
				// outline.
				graphics.drawLine(this.markerLeft[1] + 1, 1, this.markerRight[1] - 1, 1);
				graphics.drawLine(this.markerLeft[2] + 1, 2, this.markerRight[2] - 1, 2);
				graphics.drawLine(this.markerLeft[3] + 1, 3, this.markerRight[3] - 1, 3);
				graphics.drawLine(this.markerLeft[4] + 1, 4, this.markerRight[4] - 1, 4);
				// Translation accumulates; subtracting the current translation puts the origin
				// back at 0,0 before anything else is drawn.
				graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
			}
			if(this.scrollOffset < 0)
			{
				graphics.setColor(0x000000);
				graphics.translate(this.canvasWidth >> 1, 6);
				graphics.setColor(0xFFFFFF);
				// Same triangle on negative rows, so its point is at y=1 and it points up.
				graphics.drawLine(this.markerLeft[0], 0, this.markerRight[0], 0);
				graphics.drawLine(this.markerLeft[1], -1, this.markerRight[1], -1);
				graphics.drawLine(this.markerLeft[2], -2, this.markerRight[2], -2);
				graphics.drawLine(this.markerLeft[3], -3, this.markerRight[3], -3);
				graphics.drawLine(this.markerLeft[4], -4, this.markerRight[4], -4);
				graphics.drawLine(this.markerLeft[5], -5, this.markerRight[5], -5);
				graphics.setColor(0x000000);
				graphics.drawLine(this.markerLeft[1] + 1, -1, this.markerRight[1] - 1, -1);
				graphics.drawLine(this.markerLeft[2] + 1, -2, this.markerRight[2] - 1, -2);
				graphics.drawLine(this.markerLeft[3] + 1, -3, this.markerRight[3] - 1, -3);
				graphics.drawLine(this.markerLeft[4] + 1, -4, this.markerRight[4] - 1, -4);
				graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
			}
		}
		
		// Draw the left soft-key label.
		if(this.leftLabel != null)
		{
			// Labels are drawn after the items so they cover any content scrolled under them.
			graphics.setFont(this.labelFont);
			
			graphics.setColor(this.labelBackgroundColor);
			// The black box reaches one pixel past the label on each side.
			graphics.fillRect(this.leftLabelX - 1, this.leftLabelY - 1, this.leftLabelWidth + 2,
				this.leftLabelHeight + 2);
			
			graphics.setColor(this.labelColor);
			graphics.drawChars(this.leftLabel, 0, this.leftLabel.length, this.leftLabelX,
				this.leftLabelY, Graphics.TOP | Graphics.LEFT);
		}
		
		// Draw the right soft-key label.
		if(this.rightLabel != null)
		{
			graphics.setFont(this.labelFont);
			
			graphics.setColor(this.labelBackgroundColor);
			graphics.fillRect(this.rightLabelX - 1, this.rightLabelY - 1, this.rightLabelWidth + 2,
				this.rightLabelHeight + 2);
			
			graphics.setColor(this.labelColor);
			graphics.drawChars(this.rightLabel, 0, this.rightLabel.length, this.rightLabelX,
				this.rightLabelY, Graphics.TOP | Graphics.LEFT);
		}
		
		// If we have a buffered image, copy it to the screen.
		if(g != graphics)
		{
			// An anchor of 0 is treated as TOP|LEFT.
			g.drawImage(buffer, 0, 0, 0);
		}
		
		// Indicate that our canvas has been painted.
		if(!this.painted)
		{
			// run() keeps requesting repaints until this is set.
			this.painted = true;
		}
	}
	
	// -----------------------------
	
	/**
	 * Thread entry point. Handles all scrolling operations.
	 * @param   none
	 * <P
	 * @return  <B>void</B>.
	 */
	
	public void run()
	{
		// The loop runs while state is -1 or 0; it repaints only after a scroll or until the first
		// paint.
		while(this.state < 2)
		{
			if(state == 0)
			{
				// If the user pressed a key...
				if (pendingKey != 0)
				{
					// Try and scroll the canvas with this key.
					if (scrollByKey(pendingKey))
					{
						// Request a repaint of the canvas if we were successful.
						repaint();
					}
					else
					{
						// The raw code did not scroll, so its game action is tried next.
						int tempKey = getGameAction(pendingKey);
						if (scrollByKey(tempKey))
						{
							// Request a repaint of the canvas if we were successful.
							repaint();
						}
						
					}
				}
			}
			if (!painted)
			{
				repaint();
			}
			try
			{
				// Holding a key scrolls by scrollStep on each pass of this roughly 10 ms loop
				// until keyReleased clears pendingKey.
				Thread.sleep(10);
			}
			catch (InterruptedException _ex)
			{
			}
		}
	}
	
	// -----------------------------
	
	protected void showNotify()
	{
	}
	
	// -----------------------------
	
	// Fixed-point multiply; yields roughly op1 * op2 / 128.
	private int fixedMultiply(long op1, long op2)
	{ 
		// The long product 16*op1*op2 is cast to int before the last shift, so it must fit in an
		// int. 128 stands for the whole of op2: 64 against a 176-pixel width gives 64*176*16 >> 11
		// = 88, the middle.
		return (int) ((16L * (op1 << 11) >> 11) * (op2 << 11) >> 11) >> 11;
	}
	
	/**
	 * Sets the labels and actions for the soft-keys.
	 * @param   left:       The ID of the action to execute when the left soft-key is released.
	 * @param   leftText:   The label for the left soft-key, or <B>null</B> for none.
	 * @param   right:      The ID of the action to execute when the right soft-key is released.
	 * @param   rightText:  The label for the right soft-key, or <B>null</B> for none.
	 * <P
	 * <P
	 * @return  <B>void</B>.
	 */
	
	public final void setSoftKeys(int left, String leftText, int right, String rightText)
	{
		// Don't do anything if we are already doing a menu.
		if(this.state != -1)
			return;
		
		// Init the left label.
		if(leftText != null)
		{
			// The left label sits in the bottom-left corner; its width sizes the black box drawn
			// behind it in paint().
			this.leftLabel = leftText.toCharArray();
			this.leftLabelX = 0;
			this.leftLabelWidth = this.labelFont.charsWidth(this.leftLabel, 0, this.leftLabel.length);
			this.leftAction = left;
		}
		else
			this.leftLabel = null;
		
		// Init the right label.
		if(rightText != null)
		{
			this.rightLabel = rightText.toCharArray();
			this.rightLabelWidth = this.labelFont.charsWidth(this.rightLabel, 0, this.rightLabel.length);
			// The right label ends at the right edge of the canvas.
			this.rightLabelX = this.canvasWidth - this.rightLabelWidth;
			this.rightAction = right;
		}
		else
			this.rightLabel = null;
		
		// Make room for the softkeys at the bottom of the canvas.
		this.contentHeight += this.labelFont.getHeight() + 1;
		
		// Create new thread and run it.
		this.state = 0;
		// State 0 blocks further setSoftKeys calls until clearItems, so the label height is added
		// to contentHeight only once. A new thread starts only when none is alive.
		if(this.thread == null || !this.thread.isAlive())
		{
			this.thread = new Thread(this);
			this.thread.setPriority(Thread.NORM_PRIORITY);
			this.thread.start();
		}
		
		// Ask for it to be repainted.
		this.painted = false;
		// painted=false makes run() repeat the repaint request until paint() has run once.
		repaint();
	}
	
	// -----------------------------
	
	/**
	 * Called automatically when a key is pressed.
	 * @param   key:  The virtual key ID.
	 * <P
	 * @return  <B>void</B>.
	 */
	
	protected final void keyPressed(int key)
	{
		// Record the key for the scrolling thread.
		this.pendingKey = key;
	}
	
	// -----------------------------
	
	/**
	 * Called automatically when a key is released.
	 * @param   key:  The virtual key ID.
	 * <P
	 * @return  <B>void</B>.
	 */
	
	protected final void keyReleased(int key)
	{
		// Handle soft-key activation.
		switch(key)
		{
			// Right soft-key.
			case -7:
			{
				// Don't do anything if there is no label for this soft-key, or if the key went down
				// on another screen (MicroEmulator fires a Form's command on the press).
				if(this.rightLabel == null || this.pendingKey != key)
				{
					break;
				}
				
				// -7 and -6 are the soft-key codes handled here; the action runs on release, and
				// only when that key has a label.
				this.owner.runAction(this.rightAction);
				break;
			}
			// Left soft-key.
			case -6:
			{
				if(this.leftLabel == null || this.pendingKey != key)
				{
					break;
				}
				this.owner.runAction(this.leftAction);
				// Any release, soft key or not, clears pendingKey below, which stops scrolling in
				// run().
				break;
			}
		}
		
		{
			// Reset the pending key.
			this.pendingKey = 0;
		}
	}
	
	// -----------------------------
	
	/**
	 * Scrolls the menu canvas.
	 * @param   key:  The key code or game action to scroll with.
	 * @return  <B>false</B> if the key is not a scroll key or did not move the menu, <B>true</B> otherwise.
	 */
	
	protected final boolean scrollByKey(int key)
	{
		// Let's assume the scroll event will happen(we'll reset this later).
		boolean ret = true;
		
		// Kept so that a key pressed at either end, where the clamp leaves the offset unchanged,
		// reports no scroll and causes no repaint.
		int oldOffset = this.scrollOffset;
		// If the canvas isn't ready to be scrolled by the user...don't scroll...
		if(state != 0)
		{
			return ret;
		}
		 
		// If our content is taller than the canvas...
		if(this.contentHeight > this.canvasHeight)
		{
			// Handle the scrolling key.
			switch(key)
			{
				// Up.
				case Canvas.UP:
				// run() passes the raw key code first and its game action second, so keypad 2 and
				// 8 match on the first try and the direction keys on the second.
				case Canvas.KEY_NUM2:
				{
					this.scrollOffset += this.scrollStep;
					// The offset stays within canvasHeight - contentHeight to 0; 0 shows the top
					// of the content, so the first item never moves below the top edge.
					if(this.scrollOffset > 0)
						this.scrollOffset = 0;
					break;
				}
				
				// Down.
				case Canvas.DOWN:
				case Canvas.KEY_NUM8:
				{
					this.scrollOffset -= this.scrollStep;
					// Keeps the last content row on the bottom edge: with content 300 and canvas
					// 208 the offset never goes below -92.
					if(this.contentHeight + this.scrollOffset < this.canvasHeight)
						this.scrollOffset = this.canvasHeight - this.contentHeight;
					break;
				}
				
				// Not a scroll key.
				default: ret = false;
			}
			
			// If the new scroll offset is the same as the old one, indicate that no scroll event happened.
			if(ret && oldOffset == this.scrollOffset)
				ret = false;
		}
		return ret;
	}
}
