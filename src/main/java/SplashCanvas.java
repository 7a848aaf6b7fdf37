import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class SplashCanvas extends FullCanvas implements Runnable
{
	// Maximum width of the progress meter.
	private final int progressMaxWidth;
	
	// Thread used for processing in the background.
	private Thread thread;
	
	// List of images to display (one at a time).
	private Image[] splashImages;
	
	// Reference to the midlet.
	private BearMIDlet midlet;
	
	// Index of the rendered image.
	private int frameIndex = -1;
	
	// Width of the progress meter in pixels.
	private int progress;
	
	// Time after which the splash advances without a key press.
	private long deadline;
	
	// Whether or not the user has requested to skip.
	private boolean skipRequested;
	
	// Index of the current state of the canvas.
	private int state;
	
	// -----------------------------
	
	public SplashCanvas(BearMIDlet midlet)
	{
		// Init vars.
		this.midlet = midlet;
		
		// Load the splash screens.
		try
		{
			// Init data.
			this.splashImages = new Image[2];
			
			// Load images.
			this.splashImages[0] = Image.createImage("/DMsplash.png");
			this.splashImages[1] = Image.createImage("/bb_splash.png");
		}
		catch(Exception exception)
		{
			
		}
		
		// Determine constants.
		this.progressMaxWidth = this.splashImages[0].getWidth() - 44;
		
		// Create the back-buffer if we need one.
		if(!isDoubleBuffered())
			this.midlet.backBuffer = Image.createImage(getWidth(), getHeight());
		else
			this.midlet.backBuffer = null;
		
		// States: 1 next frame, 2 frame shown, 5 start the 2-second wait, 3 wait for a key or
		// timeout, 4 release images and initialize the midlet, 1000 done.
		this.state = 0;
	}
	
	// -----------------------------
	
	protected void showNotify()
	{
		// Don't do anything if we're already running.
		if(this.state != 0)
		{
			return;
		}
		
		// Only the first showNotify starts the sequence; later calls find a non-zero state.
		this.state = 1;
		if(this.thread == null || !this.thread.isAlive())
		{
			this.thread = new Thread(this);
			this.thread.setPriority(2);
			this.thread.start();
		}
	}
	
	// -----------------------------
	
	public void run()
	{
		while(this.state <= 5)
		{
			switch(this.state)
			{
				// Moving to the next image.
				case 1:
				{
					this.frameIndex++;
					if(this.splashImages != null && this.frameIndex < this.splashImages.length)
					{
						this.state = 2;
						repaint();
					}
					break;
				}
				
				// Rendering images.
				case 2:
				{
					// Ask for the first image to be rendered.
					if(this.frameIndex == 0)
					{
						// Frame 0 is repainted on each 75 ms pass so the progress bar can grow;
						// paint() moves state 2 to 5.
						repaint();
					}
					break;
				}
				
				case 3:
				{
					// Continue in this state only if we should do another frame.
					if(this.skipRequested || System.currentTimeMillis() >= this.deadline)
					{
						if(this.splashImages == null || this.frameIndex == this.splashImages.length - 1)
						{
							this.state = 1000;
							this.midlet.showMainMenu();
						}
						else
						{
							this.state = 1;
						}
					}
					break;
				}
				
				// Initializing the midlet.
				case 4:
				{
					// Images are dropped before initialize() to free memory; splashImages == null
					// then makes state 3 end with showMainMenu.
					this.splashImages = null;
					System.gc();
					this.midlet.initialize();
					System.gc();
					// The deadline was set in state 5 before initialize() ran, so time spent
					// initializing counts toward the 2 seconds.
					this.state = 3;
					break;
				}
				
				// Processing images.
				case 5:
				{
					this.deadline = System.currentTimeMillis() + 2000;
					this.skipRequested = false;
					if(this.splashImages == null || this.frameIndex != this.splashImages.length - 1)
					{
						this.state = 3;
					}
					else
					{
						this.state = 4;
					}
					break;
				}
			}
			
			try
			{
				Thread.sleep(75);
			}
			catch (InterruptedException _ex){}
		}
	}
	
	// -----------------------------
	
	protected void keyPressed(int key)
	{
		// Don't do anything if we are not ready for input.
		if(this.state != 3)
		{
			return;
		}
		
		// Skip.
		this.skipRequested = true;
	}
	
	// -----------------------------
	
	protected void paint(Graphics graphics)
	{
		// Init vars.
		int centerOffsetX;
		int centerOffsetY;
		
		if(!isShown())
		{
			return;
		}
		
		// Don't render images if we don't have a list.
		if(this.splashImages != null && this.frameIndex < this.splashImages.length)
		{
			// Fill up the screen with a solid color.
			graphics.setColor(0xFFFFFF);
			graphics.fillRect(0, 0, getWidth(), getHeight());
			
			// Don't render anything before the first frame.
			if(this.frameIndex < 0)
			{
				return;
			}
			
			// Determine the image offsets.
			centerOffsetX = (getWidth() - this.splashImages[this.frameIndex].getWidth()) >> 1;
			centerOffsetY = (getHeight() - this.splashImages[this.frameIndex].getHeight()) >> 1;
			
			// Render the splash screens and the progress bar if we are on the first frame.
			graphics.drawImage(this.splashImages[this.frameIndex], centerOffsetX, centerOffsetY, Graphics.TOP | Graphics.LEFT);
			if(this.frameIndex == 0)
			{
				graphics.setColor(0xFFDE10);
				// The bar sits 44 pixels in and 19 down within the first image; progressMaxWidth
				// is that image's width minus 44.
				graphics.fillRect(centerOffsetX + 44, centerOffsetY + 19, this.progress, 3);
				if(this.progress < this.progressMaxWidth)
				{
					this.progress += 10;
					if(this.progress > this.progressMaxWidth)
						this.progress = this.progressMaxWidth;
					// State stays 2 while the bar grows by 10 per paint: with 76 pixels of room,
					// eight paints draw 0 to 70 and reach 76 (clamped), and the ninth moves on.
					return;
				}
			}
			
			if(this.state == 2)
			{
				this.state = 5;
			}
		}
	}
}
