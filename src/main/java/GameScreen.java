import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The class is the main game screen class.
 *
 */

public class GameScreen extends FullCanvas implements Runnable {
   
   private Thread gameThread;      // the thread is just used for the run method and does nothing else
   private BearMIDlet midlet;
   
   // game state variables.
   public static int gameState;    // what the game loop does on each tick
   
   private Sprite[] sprites;       // the non-player sprites in the game - rocks etc.
   private int spriteCount;        // how many sprites are in the game
   private boolean[] spriteOverlap; // a bit of working data for the collision detector
   private AnimatedSprite[] players;// the playable characters
   private int activePlayer;       // which one has the keyboard focus
   private int lives;
   private boolean partnerActive;  // set while one character is carried by the other
   
   // the size of the available screen, in pixels
   public static int screenHeight;
   public static int screenWidth;
   
   // the size of the game map
   public static int mapPixelHeight;
   public static int mapPixelWidth;
   
   // the furthest right and down we can scroll
   public static int maxCameraY;
   public static int maxCameraX;
   
   // what part of the 320x320 pixel image are we seeing
   private int cameraX;
   private int cameraY;
   
   private long lastFrameTime;
   private long levelStartTime;
   
   // fish to be collected
   private AnimatedSprite[] fishes;
   private int fishCollected;
   private int fishCount;
   private int fishIconX;
   
   private Font smallFont;
   
   // the win or objective screen has already been shown
   private boolean levelFinished;
   
   private int[] tileMap;          // the tiles that make up the current level
   
   protected int pendingKey;       // a cursor or number key that has been pressed
   private int softKeyDown;        // a soft key pressed in play on this screen
   public int sleepMs = 1;         // how long to wait each tick when updating the game
   public boolean cheatMode = false;// lets the 0 key finish a level
   public boolean showName = true;
   
   protected int levelIndex;       // the current level
   protected int timeTaken;        // in seconds
   protected int resultCode;
   
   private Image blocksImage;
   private Image mapBuffer;
   private Image rockImage;
   private Image rockBrownImage;
   private Image salmonImage;
   private Graphics mapGraphics;
   private Image welldoneImage;
   private Image backgroundImage;
   private Image objectiveImage;   

   // main loop control
   public boolean running;
   protected boolean paused = false;
   private long pauseStartTime;
   
   // working buffer so we don't have to create a new one each time the time is shown.
   private StringBuffer textBuffer;

   protected Sound sfxCollect;
   protected Sound sfxWin;
   
   // menu labels and their key mappings
   private char[] quitLabel;
   private int quitAction;
   private int quitLabelX;
   private int quitLabelY;
   private int quitLabelWidth;
   private int quitLabelHeight;
   
   private char[] switchLabel;
   private int switchAction;
   private int switchLabelX;
   private int switchLabelY;
   private int switchLabelWidth;
   private int switchLabelHeight;
   
   private char[] menuLabel;
   private int menuAction;
   private int menuLabelX;
   private int menuLabelY;
   private int menuLabelWidth;
   private int menuLabelHeight;
   
   private char[] resumeLabel;
   private int resumeAction;
   private int resumeLabelX;
   private int resumeLabelY;
   private int resumeLabelWidth;
   private int resumeLabelHeight;
   
   private Font textFont;
   private int textColor;
   private int hintBackColor;
   
   private boolean debugLog = false;
   
   protected byte sfxWinData[] = {2,74,58,64,4,0,29,32,-125,84,49,67,-112,73,56,32,-27,13,81,36,96,86,6,16,0};
   protected byte sfxCollectData[] = {2,74,58,64,4,0,13,28,-59,17,-127,56,21,-128,0};
   
   
   /**
    * GameScreen - the constructor
    * 
    * @param midlet the owning midlet
    *
    */
   public GameScreen(BearMIDlet midlet) {

      this.paused = false;
      this.midlet = midlet;
      screenWidth = this.getWidth();
      screenHeight = this.getHeight();

      // clear the keys
      this.pendingKey = 0;
      
      // State 4 has no case in updateFrame. If the loop ticks before initLevel or showObjective
      // sets a state, the first tick logs it and switches to play.
      gameState = 4;
      
      // 20x20 tiles each 16 pixels square
      mapPixelWidth = 320;
      mapPixelHeight = 320;
  
      // for the in-memory map - copy of the static map
      mapBuffer = Image.createImage(mapPixelWidth, mapPixelHeight);
      mapGraphics = mapBuffer.getGraphics();
      
      // how far can we scroll the level
      maxCameraX = mapPixelWidth - screenWidth;
      maxCameraY = mapPixelHeight - screenHeight;
      
      // buildLevel clears and fills only these 10 slots. A level with more than 10 rocks, or more
      // than 10 fish, throws ArrayIndexOutOfBoundsException.
      sprites = new Sprite[10];
      spriteOverlap = new boolean[10];
      players = new AnimatedSprite[2];
      fishes = new AnimatedSprite[10];
      
      // working buffer
      textBuffer = new StringBuffer();
      
      // load the images we always need
      try {
         // An IOException skips the remaining loads and leaves those fields null. salmonImage must
         // load for the fishIconX line below. A missing sound only means silence, because both
         // play calls catch any Exception.
         blocksImage    = Image.createImage("/blocks03.png");
         rockImage      = Image.createImage("/16rock.png");
         rockBrownImage = Image.createImage("/16rockbrown.png");
         welldoneImage	= Image.createImage("/bb_welldone.png");
         objectiveImage	= Image.createImage("/objective.png");
         backgroundImage = Image.createImage("/back32_03.png");
         salmonImage    = Image.createImage("/salmon.png");

         sfxCollect     = new Sound(sfxCollectData, Sound.FORMAT_TONE);
         sfxWin	        = new Sound(sfxWinData, Sound.FORMAT_TONE);
      } catch (IOException e) {
         // drop through
      }

      // get the players set up ready for action
      loadPlayers();
      
      int setting;
      
      try {
         // A missing or non-numeric property makes parseInt throw, which keeps the default.
         sleepMs = Integer.parseInt(this.midlet.getAppProperty("game.sleeper"));
      } catch (Exception e) {
         // ignore (use default)
      }
      
      try {
         setting = Integer.parseInt(this.midlet.getAppProperty("debug.cheat"));
         cheatMode = (setting == 1);
      } catch (Exception e) {
         // ignore (use default)
      }
      
      try {
         setting = Integer.parseInt(this.midlet.getAppProperty("debug.showname"));
         showName = (setting == 1);
      } catch (Exception e) {
         // ignore (use default)
      }
      
      // it must spin a bit!
      if (sleepMs < 1) {
         sleepMs = 1;
      }
      
      // space next to the fish icon
      fishIconX = salmonImage.getWidth() + 2;
      
      smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
      
      cameraX = 0;
      cameraY = 0;
      
      textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      textColor = 0xffffff;
      hintBackColor = 0x000000;
      
      // get the menu title heights
      quitLabelHeight = textFont.getHeight();
      switchLabelHeight = textFont.getHeight();
      menuLabelHeight = textFont.getHeight();
      resumeLabelHeight = textFont.getHeight();
      
      // put them at the bottom of the screen
      quitLabelY = screenHeight - quitLabelHeight;
      switchLabelY = screenHeight - switchLabelHeight;
      menuLabelY = screenHeight - menuLabelHeight;
      resumeLabelY = screenHeight - resumeLabelHeight;
      
      quitLabel = StringTable.getString(28).toCharArray();
      quitLabelWidth = textFont.charsWidth(quitLabel, 0, quitLabel.length);
      quitLabelX = screenWidth - quitLabelWidth;
      
      // These codes are passed to midlet.runAction when a soft key is released. The pairing with
      // paused in keyReleased must match what paint shows.
      quitAction = 107;
      
      switchLabel = StringTable.getString(30).toCharArray();
      switchLabelWidth = textFont.charsWidth(switchLabel, 0, switchLabel.length);
      // switchLabel is right-aligned as well. paint shows switchLabel or quitLabel in the same
      // right-hand slot, and menuLabel or resumeLabel at the left edge, depending on paused.
      switchLabelX = screenWidth - switchLabelWidth;
      
      switchAction = 110;
      
      menuLabel = StringTable.getString(26).toCharArray();
      menuLabelWidth = textFont.charsWidth(menuLabel, 0, menuLabel.length);
      menuLabelX = 0;
      
      menuAction = 108;

      resumeLabel = StringTable.getString(27).toCharArray();
      resumeLabelWidth = textFont.charsWidth(resumeLabel, 0, resumeLabel.length);
      resumeLabelX = 0;
      
      resumeAction = 109;

      // leave room for the menu bar at the bottom
      maxCameraY += textFont.getHeight();

   } // end of constructor
   
   /**
    *
    * A tick of the main game loop
    * 
    */
   public final void updateFrame(long now) {
      switch (gameState) {
      case 0:
         // process keys
         if (pendingKey != 0) {
            // pendingKey is only cleared by a key release or by FIRE, so a held direction key
            // repeats its move on every tick.
            handleKey(pendingKey);
         }
         
         // update the active sprite
         players[activePlayer].update(now);
         
         // check which tile they are on
         checkClimbing();
         
         // drop either player that needs it down a bit
         moveSprite(players[0], false);
         moveSprite(players[1], false);
         
         // and any other sprites
         for (int i = 0; i < spriteCount; i++) {
            // Rocks pass ignoreSprites as true, so they fall through each other here.
            // separateSprites then stacks any that overlap, which is why it must run after this
            // loop.
            moveSprite(sprites[i], true);
         }
         
         // Sorted with the largest y first, so paint draws lower sprites before higher ones.
         sortSprites();
         
         // if we've landed in the same place combine the characters
         if ((activePlayer == 0) && players[0].collidesWith(players[1]) && (partnerActive == false)) {
            placePartner();
         }
         
         // rest sprites on top of each other
         separateSprites();

         // collect fishes
         collectFish(players[activePlayer]);
         
         lastFrameTime = now;
         
         // did we get all the fish yet?
         if (fishCollected == fishCount) {
            gameState = 1;
         }
         break;
         
      case 1:
         // just do the following once!
         if (levelFinished == false) {
            levelFinished = true;
               
            // record the furthest level reached
            if (levelIndex + 1 > midlet.maxLevel) {
               midlet.maxLevel = levelIndex + 1;
            }
            midlet.saveScores();
   
            // how long it took (in seconds)
            timeTaken = (int)((now - levelStartTime) / 1000L);
            textBuffer.setLength(0);
            
            textBuffer.append(StringTable.getString(4));
            textBuffer.append(timeTaken);
            textBuffer.append(" ");
            textBuffer.append(StringTable.getString(5));
            
            // Only a strictly lower time counts as a new record. scores must have an entry for
            // levelIndex.
            if (timeTaken < midlet.scores[levelIndex]) {
               // a new score!
               textBuffer.append(StringTable.getString(7));
               midlet.recordPending = true;
            }
            else {
               textBuffer.append(StringTable.getString(6));
            }

            // now build the information message
            midlet.messageScreen.clearItems();
            midlet.messageScreen.hasBackground = false;
            midlet.messageScreen.backgroundColor = 0x8BD32E;

            midlet.messageScreen.addImage(welldoneImage, 64, 2, true);
            midlet.messageScreen.addText(textBuffer.toString(), 64, 2, 1, 0, true);
                        
            if (midlet.soundOn) {
               try {
                  sfxWin.play(1);
               } catch (Exception ex) {
                  // any problems with the sound then we don't mind
               }
            }

            midlet.messageScreen.setSoftKeys(0, null, 100, StringTable.getString(22));

            midlet.display.setCurrent(midlet.messageScreen);

            // Clears running, so run exits after this tick's repaint.
            stopLoop();
         }
         break;
         
      case 6:         // show the objective of the level
         
         if (levelFinished == false) {
            levelFinished = true;

            midlet.messageScreen.clearItems();
            midlet.messageScreen.hasBackground = false;
            midlet.messageScreen.backgroundColor = 0x8BD32E;
            midlet.messageScreen.addImage(objectiveImage, 64, 2, true);
            textBuffer.setLength(0);
            textBuffer.append(StringTable.getString(40));
            textBuffer.append(StringTable.getString(41));
            // Each level needs its own string. Level 3 reads entry 45.
            textBuffer.append(StringTable.getString(42 + levelIndex));
            
            midlet.messageScreen.addText(textBuffer.toString(), 64, 2, 1, 0, true);
            
            // the soft keys
            midlet.messageScreen.setSoftKeys(0, null, 111, StringTable.getString(22));

            midlet.display.setCurrent(midlet.messageScreen);

            stopLoop();
         }
         break;
            
      default: 
         // this state is not yet handled
         System.out.println("Unhandled game state: " + gameState);
         gameState = 0;
         break;
            
      } // end of switch
      
      // keep the camera within the level
      clampCamera();
   }
   
   /**
    *
    * Draw the current screen
    * 
    * @param g the graphics object we are to draw to
    * 
    */
   public final void paint(Graphics g) {
      
      // make the whole area available for drawing
      g.setClip(0, 0, screenWidth, screenHeight);
      
      // Sets the absolute translation to (-cameraX, -cameraY). Everything after this is drawn in
      // map coordinates, so the on-screen text and bar add cameraX and cameraY to stay fixed. With
      // the camera at (100, 40), map point (100, 40) lands at screen (0, 0).
      g.translate(0 - cameraX - g.getTranslateX(), 0 - cameraY - g.getTranslateY());
      
      // copy from a memory image is faster than drawing the tiles each time
      g.drawImage(mapBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
      g.drawImage(salmonImage, cameraX, cameraY-5, Graphics.LEFT|Graphics.TOP);
      
      // show fish score
      g.setColor(0x000000);
      g.setFont(smallFont);
      g.drawString(fishCollected + "/" + fishCount, cameraX + fishIconX, cameraY + 1, Graphics.TOP | Graphics.LEFT);
      
      // draw rocks etc
      for (int i = 0; i < spriteCount; i++) {
         sprites[i].drawClipped(g, sprites[i].x, sprites[i].y + 5);
      }
      
      // Player 1 is drawn first, so a carried player 0 appears on top.
      players[1].draw(g);
      players[0].draw(g);
      
      for (int i = 0; i < fishCount; i++) {
         if (fishes[i] != null) {
            fishes[i].draw(g);
         }
      }
      
      // background of the bottom bar
      g.setClip(cameraX, cameraY + menuLabelY - 1, screenWidth+2, screenHeight+2);
      g.setColor(0x73DEE7);
      
      g.fillRect(cameraX, cameraY + menuLabelY - 1, screenWidth+2, screenHeight+2);
      char name[] = players[activePlayer].label.toCharArray();
      // center the name.
      int nameW = textFont.charsWidth(name, 0, name.length);
      // For example, a 40-pixel name on a 176-pixel screen starts at 68.
      int nameX = (screenWidth-nameW) >> 1;
      
      g.setClip(cameraX + nameX - 1, cameraY + menuLabelY - 1, nameX+2, textFont.getHeight()+2);
      drawText(g, cameraX + nameX, cameraY + menuLabelY, name, name.length, textFont, 0);

      // draw the menu bar
      if (paused == false) {
         // display the left label on its blank background
         g.setColor(hintBackColor);
         g.setClip(cameraX + menuLabelX - 1, cameraY + menuLabelY - 1, menuLabelWidth+2, menuLabelHeight+2);
         g.fillRect(cameraX + menuLabelX - 1, cameraY + menuLabelY - 1, menuLabelWidth+2, menuLabelHeight+2);
         
         drawText(g, cameraX + menuLabelX, cameraY + menuLabelY, menuLabel, menuLabel.length, textFont, textColor);
         
         // now the right label
         g.setColor(hintBackColor);
         g.setClip(cameraX + switchLabelX - 1, cameraY + switchLabelY - 1, switchLabelWidth+2, switchLabelHeight+2);
         g.fillRect(cameraX + switchLabelX - 1, cameraY + switchLabelY - 1, switchLabelWidth+2, switchLabelHeight+2);
         
         drawText(g, cameraX + switchLabelX, cameraY + switchLabelY, switchLabel, switchLabel.length, textFont, textColor);
      }
      else {
         
         // display the left label on its blank background
         g.setColor(hintBackColor);
         g.setClip(cameraX + resumeLabelX - 1, cameraY + resumeLabelY - 1, resumeLabelWidth+2, resumeLabelHeight+2);
         g.fillRect(cameraX + resumeLabelX - 1, cameraY + resumeLabelY - 1, resumeLabelWidth+2, resumeLabelHeight+2);
         
         drawText(g, cameraX + resumeLabelX, cameraY + resumeLabelY, resumeLabel, resumeLabel.length, textFont, textColor);
         
         // now the right label
         g.setColor(hintBackColor);
         g.setClip(cameraX + quitLabelX - 1, cameraY + quitLabelY - 1, quitLabelWidth+2, quitLabelHeight+2);
         g.fillRect(cameraX + quitLabelX - 1, cameraY + quitLabelY - 1, quitLabelWidth+2, quitLabelHeight+2);
         
         drawText(g, cameraX + quitLabelX, cameraY + quitLabelY, quitLabel, quitLabel.length, textFont, textColor);
      }
   }
   
   /*
    * the thread's loop
    * @see java.lang.Runnable#run()
    */
   public final void run() {
      long now = 0L;
      
      // keep looping within this thread as long as this flag is true
      while (running == true) {
         now = System.currentTimeMillis();
         
         // update the level and all the sprites
         updateFrame(now);
         
         repaint();
         
         try { 
             Thread.sleep(sleepMs);
         } catch (InterruptedException e) {
            // just ignore if the sleep failed
         }
      }
   }
   
   /**
    * Start the animation loop
    */
   public final void startLoop() {
      pendingKey = 0;      
      running = true;
      // If stopLoop and startLoop happen before the old thread exits, setting running keeps that
      // loop alive and no second thread starts.
      if (gameThread == null || gameThread.isAlive() == false) {
         gameThread = new Thread(this);
         gameThread.setPriority(Thread.NORM_PRIORITY);
         gameThread.start();
      }
   }
   
   /**
    * Stop the animation loop
    */
   public final void stopLoop() {        
      running = false;        
   }
   
   protected void onUpdate() {
   }
   
   /**
    * Pause the game
    */
   public final void pauseGame() {
      // Clearing running ends the loop. The start time is kept so resumeGame can shift the clock.
      if (running == true && paused == false) {
         paused = true;
         running = false;
         pauseStartTime = System.currentTimeMillis();
      }
   }
   
   /**
    * Resume the game
    */
   public final void resumeGame() {
      if (paused == true) {
         // work out how long we were paused for
         long pauseTime = System.currentTimeMillis() - pauseStartTime;
         paused = false;
         // Pushes the start time later by the pause length. A 12,000 ms pause adds 12 seconds.
         levelStartTime += pauseTime;
         startLoop();
      }
   }

   /**
    * Reset all the level related data for the current level.
    */
   public void initLevel() {
      // The level is read as 20 rows of 20 tiles, row-major.
      tileMap = LevelData.levels[levelIndex];
      
      fishCollected = 0;
      partnerActive = false;
      activePlayer = 0;
      lives = 2;
      
      // position the level camera on the starting character
      centerCamera(players[activePlayer]);
      
      levelFinished = false;
      
      gameState = 0;   
   }
   
   /**
    * Reset all the progress data.
    */
   public void resetProgress() {
      pendingKey = 0;
      levelIndex = 0;
      timeTaken = 0;
      resultCode = 2;
      fishCollected = 0;
   }

   /**
    * Build the level and show its objective screen.
    */
   protected void showObjective() {
      // Set before the loop starts, so its first tick shows the objective screen, provided
      // levelFinished is still false.
      gameState = 6;
      
      buildLevel();

      startLoop();
   }
   
   /**
    * Start playing the current level and reset the clock.
    */
   protected void restartLevel() {
      midlet.recordPending = false;
      sortSprites();
      pendingKey = 0;
      
      gameState = 0;
      startLoop();

      centerCamera(players[activePlayer]);
      // The clock starts here, so time on the objective screen does not count.
      levelStartTime = System.currentTimeMillis();
      levelFinished = false;
      
      players[0].direction = 0;
      players[1].direction = 0;
   }
   
   public void switchPlayer() {
      
      if (this.partnerActive == true) {
         return;
      }
      
      // current player
      int newPlayer = activePlayer;
      
      // keep going around the players until a visible one is found
      do {
         if (newPlayer == 0) {
            newPlayer = 1;
         }
         else {
            newPlayer = 0;
         }
      } while (players[newPlayer].visible == false);
      
      centerCamera(players[newPlayer]);
      activePlayer = newPlayer;
   }
   
   /*
    * @see javax.microedition.lcdui.Canvas#keyPressed(int)
    */
   protected void keyPressed(int keyCode) {
      if (paused == false) {
         switch (keyCode) {
         case -7:
         case -6:
            // soft keys are handled in keyReleased, which in play acts only on a press seen here
            softKeyDown = keyCode;
            break;
            
         case Canvas.KEY_NUM1:
         case Canvas.KEY_NUM3:
         case Canvas.KEY_NUM7:
            // ignored
            break;
            
         case Canvas.KEY_NUM0:
            if (cheatMode == true) {
               gameState = 1;
            }
            break;
            
         // MIDP game action codes such as LEFT and FIRE are small integers, while KEY_NUM codes
         // are the character codes of the digits. Both can therefore share pendingKey, and
         // handleKey accepts either form.
         case Canvas.KEY_NUM2:
         case Canvas.KEY_NUM4:
         case Canvas.KEY_NUM5:
         case Canvas.KEY_NUM6:
         case Canvas.KEY_NUM8:
            // keep the last key press - process it at the next game loop tick.
            pendingKey = keyCode;
            break;
            
         default:
            // A key with no game action maps to 0, which clears any pending move.
            pendingKey = this.getGameAction(keyCode);
            break;
         }
      }
   }
   
   /*
    * keyReleased
    * 
    * @see javax.microedition.lcdui.Canvas#keyReleased(int)
    */
   protected void keyReleased(int keyCode) {
      
      switch (keyCode) {
         
      // In play a soft key acts only if its press came here: MicroEmulator fires the pause list's
      // Resume as the key goes down, and the release then reaches this screen.
      case -7:
         if (paused) {
            midlet.runAction(quitAction);
         }
         else if (softKeyDown == keyCode) {
            midlet.runAction(switchAction);
         }
         softKeyDown = 0;
         break;
         
      case -6:
         if (paused == false) {
            if (softKeyDown == keyCode) {
               midlet.runAction(menuAction);
            }
         }
         else {
            midlet.runAction(resumeAction);                    
         }
         softKeyDown = 0;
         break;
         
      // Any release other than a soft key stops the active player, even if another direction key
      // is still held.
      default:
         // when a key is released stop the player
         pendingKey = 0;
         
         players[activePlayer].direction = 0;
         break;
      }
   }
   
   /**
    * Is the given sprite free of other sprites touching it?
    * 
    * @param sprite - the sprite to test
    * 
    * @return true if no other sprite collides with it
    */
   private boolean isClear(Sprite sprite) {
      boolean clear = true;
      
      for (int i = 0; i < spriteCount; i++) {
         if (sprite != sprites[i]) {
            if (sprite.collidesWith(sprites[i])) {
               clear = false;
               if ((sprite.y + sprite.height) <= sprites[i].y) {
                  clear = false;
               }
            }
         }
      }
      
      return clear;
   }
   
   /**
    * Stop climbing if the active player has left the climbable tiles.
    */
   private void checkClimbing() {
      
      if (players[activePlayer].climbing == false) {
         return;
      }
      
      int tile = tileAt((players[activePlayer].x + players[activePlayer].halfWidth) / 16,
            (players[activePlayer].y + players[activePlayer].halfHeight) / 16);
      
      // Only tile codes 12 to 15 under the centre of the active player keep it climbing. The
      // centre is used, so x + halfWidth of 40 reads column 2.
      if ((tile < 12) || (tile >= 16)) {
         players[activePlayer].climbing = false;
         
         players[activePlayer].currentFrame = 0;
         
         players[activePlayer].inset = 2;
         
         // facing 1 means the player faces left (set by the left move) and takes the first left frame.
         // Facing right takes frame 0.
         if (players[activePlayer].facing == 1) {
            players[activePlayer].currentFrame = players[activePlayer].leftFrame;
         }
      }
   }
   
   /**
    * Process a key press for the active player.
    * 
    * @param keyCode the key or game action that the game has received
    * 
    */
   private final void handleKey(int keyCode) {
      int target = -1;
      // the second character also checks the tile one row lower
      boolean tall = (activePlayer == 1);
      
      switch (keyCode) {
         
      case Canvas.LEFT:
      case Canvas.KEY_NUM4:  // move left
         
         target = findSpriteAt(players[activePlayer], players[activePlayer].x, players[activePlayer].y,
               players[activePlayer].width, players[activePlayer].height - 1);
         
         if (target == -1) {
            // nothing beside the player
            int y = players[activePlayer].y;
            int height = players[activePlayer].height - 1;
            
            // the first player only checks near the feet
            if (activePlayer == 0) {
               // Player 0 only tests a band near its feet. With height 32 and halfHeight 16, the
               // band starts 17 pixels below the top and is 7 pixels tall.
               y = players[activePlayer].y + players[activePlayer].height - 15;
               height = (players[activePlayer].halfHeight >> 1) - 1;
            }
            if (debugLog == true) { System.out.println("moving left - 5");}
            
            if (this.isBlocked(players[activePlayer].x, y, -2, height, tall) == false
                  && players[activePlayer].x >= 2) {
               players[activePlayer].x -= 2;
               // Keeps x even so the 2-pixel steps stay on a 2-pixel grid. For example, x of 7
               // becomes 5 and then 4. On the right, 7 becomes 9 and then 10.
               players[activePlayer].x -= players[activePlayer].x % 2;
               
               // the carried partner moves too
               if (partnerActive) {
                  players[0].x -= 2;
                  players[0].y = players[activePlayer].y - 1;
               }
               
               if (players[activePlayer].x < (screenWidth >> 1)) {
                  cameraX -= 2;
                  cameraX -= cameraX % 2;
               }
            }
         }
         else if (players[activePlayer].facing != 2) {
            if (isClear(sprites[target]) == true || activePlayer != 1) {
               if (isBlocked(players[activePlayer].x, players[activePlayer].y, -2,
                     players[activePlayer].height - 1, tall) == false
                     && players[activePlayer].y + players[activePlayer].height < sprites[target].y
                           + sprites[target].height) {
                  players[activePlayer].x -= 2;
                  players[activePlayer].x -= players[activePlayer].x % 2;
                  
                  if (players[activePlayer].x < (screenWidth >> 1)) {
                     cameraX -= 2;
                     cameraX -= cameraX % 2;
                  }
               }
               else if ((isBlockedRect(sprites[target].x, sprites[target].y, -2,
                     sprites[target].height - 1) == false)
                     && (isClear(sprites[target]) == true)
                     && activePlayer == 1
                     && isBlocked(players[activePlayer].x, players[activePlayer].y, -2,
                           players[activePlayer].height - 1, tall) == false) {
                  // push the rock in front of the player
                  sprites[target].x -= 2;
                  
                  if (sprites[target].x < (screenWidth >> 1)) {
                     cameraX -= 2;
                  }
                  players[activePlayer].x = sprites[target].x + sprites[target].width;
               }
            }
         }
         else if (players[activePlayer].falling == true) {
            if (debugLog == true) { System.out.println("moving left - 2");}
         }
         else if (isBlocked(players[activePlayer].x, players[activePlayer].y, -2,
               players[activePlayer].height - 1, tall) == false) {
            if (debugLog == true) { System.out.println("moving left - 3");}
            players[activePlayer].x -= 2;
            players[activePlayer].x -= players[activePlayer].x % 2;
            
            if (players[activePlayer].x < (screenWidth >> 1)) {
               cameraX -= 2;
               cameraX -= cameraX % 2;
            }
         }
         else {
            if (debugLog == true) { System.out.println("moving left - 4");}
            if (isBlocked(players[activePlayer].x, players[activePlayer].y, -2,
                  players[activePlayer].height - 1, tall) == false) {
               players[activePlayer].x -= 2;
               players[activePlayer].x -= players[activePlayer].x % 2;

               if (players[activePlayer].x < (screenWidth >> 1)) {
                  cameraX -= 2;
                  cameraX -= cameraX % 2;
               }
            }
         }
         
         // turning round
         if (players[activePlayer].facing == 2) {
            players[activePlayer].currentFrame = players[activePlayer].leftFrame;
            if (partnerActive) {
               players[0].currentFrame = 19;
               players[0].x = players[activePlayer].x + players[activePlayer].width - players[0].width - 5;
            }
         }
         
         // direction is 1 left, 2 right, 3 up, 4 down or 0 still. facing is 1 left or 2 right.
         players[activePlayer].direction = 1;
         players[activePlayer].facing = 1;
         break;
         
      case Canvas.RIGHT:
      case Canvas.KEY_NUM6: // move right
         
         target = findSpriteAt(players[activePlayer], players[activePlayer].x, players[activePlayer].y,
               players[activePlayer].width, players[activePlayer].height - 1);
         
         if (target == -1) {

            int y = players[activePlayer].y;
            int height = players[activePlayer].height - 1;
            int width = players[activePlayer].width;
            
            // the first player only checks near the feet
            if (activePlayer == 0) {
               y = players[activePlayer].y + players[activePlayer].height - 15;
               height = (players[activePlayer].halfHeight >> 1) - 1;
            }

            if (isBlocked(players[activePlayer].x, y, width, height, tall) == false
                  && players[activePlayer].x < mapPixelWidth - players[activePlayer].width - 2) {
               players[activePlayer].x += 2;
               players[activePlayer].x += players[activePlayer].x % 2;
               
               if (partnerActive) {
                  players[0].x += 2;
                  players[0].y = players[activePlayer].y - 1;
               }
               
               if (players[activePlayer].x > (screenWidth >> 1)) {
                  cameraX += 2;
                  cameraX += cameraX % 2;
               }
            }
            else if (players[activePlayer].falling == true && debugLog == true) {
               System.out.println("### crikey");
            }
         }
         // there's something in front of us
         else if (players[activePlayer].facing != 1) {
            int y = players[activePlayer].y;
            int height = players[activePlayer].height - 1;
            
            if (isClear(sprites[target]) == true || activePlayer != 1) {
               if (isBlocked(players[activePlayer].x, y, players[activePlayer].width,
                     height, tall) == false
                     && players[activePlayer].y + players[activePlayer].height < sprites[target].y
                           + sprites[target].height) {
                  players[activePlayer].x += 2;
                  players[activePlayer].x += players[activePlayer].x % 2;
                  
                  if (players[activePlayer].x > (screenWidth >> 1)) {
                     cameraX += 2;
                     cameraX += cameraX % 2;
                  }
               }
               else if (isBlockedRect(sprites[target].x, sprites[target].y, sprites[target].width,
                     sprites[target].height - 1) == false
                     && isClear(sprites[target]) == true
                     && activePlayer == 1
                     && isBlocked(players[activePlayer].x, y, players[activePlayer].width,
                           height, tall) == false) {
                  if (debugLog == true) {
                     System.out.println("** uhoh " + y + "  " + height);
                  }
                  // push the rock in front of the player
                  sprites[target].x += 2;
                  
                  if (sprites[target].x > (screenWidth >> 1)) {
                     cameraX += 2;
                  }
                  players[activePlayer].x = sprites[target].x - players[activePlayer].width;
               }
            }
         }
         else if (players[activePlayer].falling == true) {
            players[activePlayer].x = sprites[target].x + sprites[target].width;
            if (debugLog == true) {
               System.out.println("+++ crikey");
            }
         }
         else if (isBlocked(players[activePlayer].x, players[activePlayer].y, players[activePlayer].width,
               players[activePlayer].height - 1, tall) == false) {
            players[activePlayer].x += 2;
            players[activePlayer].x += players[activePlayer].x % 2;
            
            if (players[activePlayer].x > (screenWidth >> 1)) {
               cameraX += 2;
               cameraX += cameraX % 2;
            }
         }
         
         // turning round
         if ((players[activePlayer].facing == 1) && (players[activePlayer].climbing == false)) {
            players[activePlayer].currentFrame = 0;
            if (partnerActive) {
               players[0].currentFrame = 7;
               players[0].x = players[activePlayer].x + 5;
            }
         }
         
         players[activePlayer].direction = 2;
         players[activePlayer].facing = 2;
         
         break;
         
      case Canvas.DOWN:
      case Canvas.KEY_NUM8:  // climb down
         {
            int tile = tileAt((players[activePlayer].x + players[activePlayer].halfWidth) / 16,
                  (players[activePlayer].y + players[activePlayer].halfHeight) / 16);
            
            if (partnerActive == false && (tile >= 12 && tile <= 16)) {
               
               // Climbing cycles through climbFrame to climbFrame + 2. Any frame outside that
               // range restarts at climbFrame. For player 1 (climbFrame 11), frames 11, 12 and 13
               // play, and 14 or anything below 11 jumps back to 11.
               if (players[activePlayer].currentFrame >= players[activePlayer].climbFrame) {
                  if (players[activePlayer].currentFrame >= (players[activePlayer].climbFrame + 3)) {
                     players[activePlayer].currentFrame = players[activePlayer].climbFrame;
                  }
               }
               else {
                  players[activePlayer].currentFrame = players[activePlayer].climbFrame;
               }
               
               int up = tileAt((players[activePlayer].x + players[activePlayer].halfWidth) / 16,
                     (players[activePlayer].y - 2 + players[activePlayer].halfHeight) / 16);
               
               if (isFloorBelow(players[activePlayer]) == false) {
                  if (up <= 12 && up > 16) {
                     players[activePlayer].direction = 0;
                  }
                  else {
                     players[activePlayer].y += 2;
                     players[activePlayer].direction = 4;
                  }
               }
               else {
                  // on the floor - can't go further down
                  players[activePlayer].direction = 0;
               }
               // climbing is set while the player climbs. moveSprite skips gravity for it, and
               // checkClimbing clears it once the player's centre leaves the climbable tiles.
               players[activePlayer].climbing = true;
               
               players[activePlayer].inset = 4;
               players[activePlayer].landed = false;
            }
         }
         break;
         
      default:
         break;
      } // end of direction key switch
      
      // Outside the switch because UP has no case there. This climbs while the tile 2 pixels above
      // the centre is non-zero.
      if (keyCode == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
         
         int tile = tileAt((players[activePlayer].x + players[activePlayer].halfWidth) / 16,
               (players[activePlayer].y + players[activePlayer].halfHeight) / 16);
         
         if ((partnerActive == false) && (tile >= 12 && tile <= 16)) {
            
            if (players[activePlayer].currentFrame >= players[activePlayer].climbFrame) {
               if (players[activePlayer].currentFrame >= (players[activePlayer].climbFrame + 3)) {
                  players[activePlayer].currentFrame = players[activePlayer].climbFrame;
               }
            }
            else {
               players[activePlayer].currentFrame = players[activePlayer].climbFrame;
            }
            
            // is there anything above to climb on?
            if (tileAt((players[activePlayer].x + players[activePlayer].halfWidth) / 16,
                  (players[activePlayer].y + players[activePlayer].halfHeight - 2) / 16) != 0) {
               players[activePlayer].y -= 2;
               players[activePlayer].direction = 3;
            }
            else {
               players[activePlayer].direction = 0;
            }
            
            players[activePlayer].climbing = true;
            
            players[activePlayer].inset = 4;
            players[activePlayer].landed = false;
         }                  
      }

      if (keyCode == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
         if (activePlayer == 1) { 
            if (partnerActive == false) {
               
               players[1].holdTicks = 10;
               
               shootTarget();
            }
            
            else {
               // put the carried partner down beside the other player
               if (players[1].facing == 2) {
                  // The dropped partner goes beside player 1 on the side it faces, clamped inside
                  // the map, then raised by its own height plus 4. moveSprite lets it fall from
                  // there.
                  players[0].x =  players[1].x + players[1].width + 2;
                  if (players[0].x >= mapPixelWidth - players[activePlayer].width - 2) {
                     players[0].x = mapPixelWidth - players[activePlayer].width - 2;
                  }
                  players[0].currentFrame = 0;
                  players[0].facing = 2;
               }
               else {
                  players[0].x =  players[1].x - players[0].width - 2;
                  if (players[0].x < 0) {
                     players[0].x = 0;
                  }
                  players[0].currentFrame = players[0].leftFrame;
                  players[0].facing = 1;
               }
               
               players[0].y  -= players[0].height + 4;
               if (players[0].y < 0) {
                  players[0].y = 0;
               }
               
               // This must be cleared before switchPlayer, which does nothing while a partner is
               // carried.
               partnerActive = false;
               switchPlayer();
            }
         }
         // Cleared so a held FIRE acts once rather than every tick.
         this.pendingKey = 0;
      }
                  
      // don't let the camera fall off the edge
      clampCamera();

   } // end of key handling
   
   
   // knock over a rock beside the second player
   private void shootTarget() {
      
      int target;
      
      if (players[1].facing == 2) {
         // Facing right probes only the lower half of player 1. Facing left probes a 2-pixel strip
         // at its left edge. Only sprites of kind 22, the rocks from tile code 17, are hidden.
         target = findSpriteAt(players[1], players[1].x, players[1].y + (players[1].height >> 1),
               players[1].width, (players[1].height >> 1) - 1);
         
         if (target != -1) {
            if (sprites[target].kind == 22) {
               sprites[target].visible = false;
            }
         }
         
         if (players[1].facing == 1) {
            players[1].currentFrame = 22;
         }
         else {
            players[1].currentFrame = 9;
         }
      }
      else {
         target = findSpriteAt(players[1], players[1].x, players[1].y, -2, players[1].height - 1);
         if (target != -1) {               
            if (sprites[target].kind == 22) {
               sprites[target].visible = false;
            }         
         }
         
         if (players[1].facing == 1) {
            players[1].currentFrame = 22;
         }
         else {
            players[1].currentFrame = 9;
         }
      }
      
   } // end of shoot method   
   
   /**
    * Checks to see if the location is blocked by a solid tile in the level map.
    * 
    * @param x
    * @param y
    * @param w
    * @param h
    * @param tall also check the tile one row below the top
    * 
    * @return are we blocked
    */
   private boolean isBlocked(int x, int y, int w, int h, boolean tall) {
      boolean blockedH = false;
      
      // Samples the top and bottom of the column at x + w and the bottom of the column at x.
      // Moving right passes the width, which tests the column just past the right edge. Moving
      // left passes -2, which tests the column two pixels to the left. Only tile codes 1 to 5
      // block.
      int tileT = tileAt((x + w) / 16, y / 16);
      int tileTD = tileAt((x + w) / 16, (y + 16) / 16);
      int tileTDD = tileAt((x + w) / 16, (y + h) / 16);
      int tileTL = tileAt(x / 16, (y + h) / 16);
      
      if (((tileT != 0) && (tileT < 6)) || ((tileTDD != 0) && (tileTDD < 6))
            || ((tileTL != 0) && (tileTL < 6))) {
         blockedH = true;
      }
      
      // Also samples the tile one row below the top, so a character taller than one tile cannot
      // slip under a one-tile ledge.
      if (tall == true) {
         if ((tileTD != 0) && (tileTD < 6)) {
            blockedH = true;
         }
      }
      
      return blockedH;
   }
   
   /**
    * do we have a solid tile below the character?
    *
    * @param sprite The sprite whose feet we are testing
    * 
    * @return true if standing on a solid tile
    */
   private boolean isFloorBelow(AnimatedSprite sprite) {
      boolean blockedH = false;
      int offset = 1;
      
      int tile = tileAt((sprite.x + sprite.halfWidth) / 16, (sprite.y + sprite.height + offset) / 16);
      
      if ((tile != 0) && (tile < 6)) {
         blockedH = true;
      }     
      return blockedH;            
   }
   
   /**
    * Do we have a solid tile in the rectangle at the given location?
    * 
    * @param x
    * @param y
    * @param w
    * @param h
    *           
    * @return true if blocked
    */
   private boolean isBlockedRect(int x, int y, int w, int h) {
      boolean blockedH = false;                  
      int tileT = tileAt((x + w) / 16, y / 16);
      int tileTDD = tileAt((x + w) / 16, (y + h) / 16);
      int tileTL = tileAt(x / 16, (y + h) / 16);
      
      if (((tileT != 0) && (tileT < 6)) || ((tileTDD != 0) && (tileTDD < 6))
            || ((tileTL != 0) && (tileTL < 6))) {
         blockedH = true;
      }
      
      return blockedH;      
   }
   
   
   /**
    * Rest overlapping sprites on top of the lower one.
    */
   private void separateSprites() {
      for (int i = 0; i < spriteCount; i++) {
         for (int j = 0; j < spriteCount; j++) {
            
            if (sprites[i] != sprites[j]) {
               if (sprites[i].collidesWith(sprites[j])) {
                  if (sprites[i].y < sprites[j].y) {
                     // The upper sprite rests on the lower one. With the lower at y 160 and the
                     // upper 16 tall, the upper moves to 144 and is marked landed.
                     sprites[i].y = sprites[j].y - sprites[i].height; // rests on the other one

                     sprites[i].blocking = false;
                     sprites[i].landed = true;
                     sprites[i].falling = false;
                     sprites[i].fallSpeed = 0;
                  }
               }
            }
         }
      }
   } // end of separateSprites   
      
   /**
    * Collect any fish the sprite touches.
    * @param sprite - the sprite being checked.
    * 
    */
   private void collectFish(Sprite sprite) {
      
      if (!sprite.visible) {
         return;
      }
            
      for (int i = 0; i < fishCount; i++) {
         if (sprite.collidesWith(fishes[i]) == true) {
            if (midlet.soundOn == true) {
               try {
                  sfxCollect.play(1);
               } 
               catch (Exception e) {
                  // any problems with the sound then we don't mind
               }
            }
            fishes[i].visible = false;
            fishCollected++;
         }
      }
   } // end of collectFish method   
   
   /***********************************************************************
    * 
    * @param: sprite
    *          The sprite making the request.
    * @param: x
    *          The x position of the area
    * @param: y
    *          The y position of the area
    * @param: w
    *          The width of the area
    * @param: h
    *          The height of the area
    * 
    * @return: The last sprite number found in the area, or -1 for none.
    **********************************************************************/
   private int findSpriteAt(Sprite sprite, int x, int y, int w, int h) {
      int found = -1;
      for (int i = 0; i < spriteCount; i++) {
         // Returns the last match. After sortSprites that is the highest match on screen.
         if (sprite != sprites[i] && sprites[i].falling == false) {
            if (sprites[i].intersectsRect(x, y, w, h) == true) {
               found = i;
            }
         }
      }
      return found;
   }   
   
   /***********************************************************************
    * moveSprite
    * 
    * Let a sprite fall under gravity until it hits a tile or another sprite.
    * 
    * @param sprite
    *           The sprite being moved
    * 
    * @param ignoreSprites
    *           If true, other sprites do not stop the fall
    * 
    **********************************************************************/
   private void moveSprite(Sprite sprite, boolean ignoreSprites) {
      
      if (sprite.visible == false) {
         return;
      }
      
      // a climbing or carried player doesn't fall
      if ((sprite.climbing == true || (partnerActive == true && sprite == players[0]))) {
         return;
      }
      
      int move = 0;
      boolean blocked;
      
      // Set before probing and cleared only on landing, so falling stays true for as long as the
      // sprite is falling. findSpriteAt and the left and right moves rely on that.
      sprite.falling = true;
      int y = sprite.y;
      int height = sprite.height;
      
      // the first player only checks near the feet
      if (sprite == players[0]) {
         y = players[0].y + players[0].height - 15;
         height = 15;
      }
      
      blocked = false;
      
      // look upwards from the sprite for the nearest obstacle
      while (blocked == false) {
         // The probe rectangle grows by one pixel per pass, starting at y, and stops at the first
         // depth that reaches a solid tile or, unless ignoreSprites is set, another sprite. After
         // 101 passes the search gives up.
         move--;
         
         for (int i = 0; i < spriteCount; i++) {
            // Sprites whose bottom is level with the probe's bottom are ignored, so two objects
            // standing side by side on the same floor do not stop each other. Sprites with
            // falling set are never obstacles.
            spriteOverlap[i] = sprite != sprites[i] && sprites[i].falling == false
                  && sprites[i].intersectsRect((sprite.x) + 2, y, sprite.width - 4, Math.abs(move))
                  && y + height != sprites[i].y + sprites[i].height;
         }
         
         boolean tall = (sprite == players[1]);
         blocked = isBlocked(sprite.x, y, sprite.width - 1, Math.abs(move), tall);

         // See if any sprites are in the way.
         if (ignoreSprites == false) {
            for (int i = 0; i < spriteCount; i++) {
               if (spriteOverlap[i] == true) {
                  blocked = true;
                  break;
               }
            }
         }
         
         // don't search too far
         if (move < -(100)) {
            blocked = true;
         }
      }

      // The probe stops at depth -move, so move + height is the gap between the sprite's bottom
      // and the obstacle. The sprite lands once the size of fallSpeed covers that
      // gap. For example, with height 16 and the probe blocked at 20 pixels, the gap is 4: once
      // fallSpeed reaches -4 the sprite snaps 4 pixels down, and fallSpeed is reset to 0. A sprite
      // already resting has a gap of 0, so it lands again every tick without moving.
      if (Math.abs(sprite.fallSpeed) - Math.abs(move + height) >= 0) {
         // it has landed
         sprite.y = Math.abs(sprite.y + Math.abs(move + height));
         
         sprite.blocking = false;
         
         sprite.landed = true;
         
         sprite.falling = false;
         
         sprite.fallSpeed = 0;
      }
      else {
         sprite.blocking = true;
      }
      
      // still falling - accelerate
      if (sprite.falling == true && sprite.fallSpeed > -40) {
         sprite.fallSpeed--;

         sprite.y -= sprite.fallSpeed;

         // keep the carried partner with the other player
         if (partnerActive) {
            players[0].y = players[1].y - 1;
         }
      }
      
      // Re-centres on the active player every time a fall check gets this far.
      centerCamera(players[activePlayer]);
   } // end of moveSprite      

   
   /**
    * Center the given sprite in the drawable region of the level.
    * 
    * @param: sprite
    *          The sprite to follow
    * 
    **********************************************************************/
   private final void centerCamera(Sprite sprite) {
      // For example, a sprite at x 200 that is 32 wide, on a 176-pixel screen, gives cameraX = 128
      // before clamping.
      cameraX = sprite.x + (sprite.width >> 1) - (screenWidth >> 1);
      cameraY = sprite.y + (sprite.height >> 1) - (screenHeight >> 1);
      
      clampCamera();
   }

   /**
    * Keep the camera within the level.
    * 
    */
   private final void clampCamera() {
      if (cameraX < 0) {
         cameraX = 0;
      }
      else if (cameraX > maxCameraX) {
         cameraX = maxCameraX;
      }
      
      if (cameraY < 0) {
         cameraY = 0;
      }
      else if (cameraY > maxCameraY) {
         cameraY = maxCameraY;
      }
   }
   
   /**
    * Place the partner on top of the other player.
    * 
    */
   private void placePartner() {
      // Called only while player 0 is active and partnerActive is still false, so this always
      // hands control to player 1.
      switchPlayer();            // toggle the current player
      partnerActive = true;
      
      if (players[1].facing == 2) {
         players[0].x = players[1].x + 3;
         
         players[0].y  = players[1].y - 1;
         
         players[0].currentFrame = 7;
      }
      else {
         players[0].x = players[1].x + players[1].width - 3 - players[0].width;
         
         players[0].y  = players[1].y - 1;
         
         players[0].currentFrame = 19;
      }   
   } // end of placePartner   
  
   /**
    * Build the current level.
    * <p>
    * The static tiles are drawn into a buffer so they can be displayed later.
    */
   private void buildLevel() {
      
      int tile = 0;
      
      // reset the list of sprites
      spriteCount = 0;
      
      fishCount = 0;
      
      int i, j, k;
      
      i = j = k = 0;

      // clear the whole level map
      mapGraphics.translate(0 - mapGraphics.getTranslateX(), 0 - mapGraphics.getTranslateY());
      mapGraphics.setClip(0, 0, mapPixelWidth, mapPixelHeight);
      mapGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT); // a background
      
      for (i = 0; i < 10; i++) {
         sprites[i] = null;
         fishes[i] = null;
      }
      System.gc();
      
      // go through each tile in the map
      for (j = 0; j < 20; j++) {
         for (i = 0; i < 20; i++) {
            tile = tileAt(i, j);
            
            if (tile == 20) {
               // the first player stands on the tile
               players[0].x = i * 16;
               players[0].y = j * 16;
               
               // Bottom-aligns the player with its tile. With height 32 at row 9, y = 144 - 16 =
               // 128.
               players[0].y -= players[0].height - 16;
               players[0].landed = false;
               players[0].falling = true;
               players[0].visible = true;
            }
            
            else if (tile == 19) {
               // the second player stands on the tile
               players[1].x = i * 16;
               players[1].y = j * 16;
               
               players[1].y -= players[1].height - 16;
               players[1].landed = false;
               players[1].falling = true;
               players[1].visible = true;
            }
            
            // rock that can be knocked away
            else if (tile == 17) {
               sprites[spriteCount] = new Sprite(i * 16, j * 16, rockImage);
               sprites[spriteCount].visible = true;
               sprites[spriteCount].kind = 22;
               spriteCount++;
            }
            
            else if (tile == 18) {
               sprites[spriteCount] = new Sprite(i * 16, j * 16, rockBrownImage);
               sprites[spriteCount].visible = true;
               spriteCount++;
            }            
            
            // fish
            else if (tile == 21) {
               fishes[fishCount] = new AnimatedSprite(i * 16, j * 16 - 4, salmonImage, 1, 0, 30);
               fishes[fishCount].visible = true;
               fishCount++;               
            }            
               
            // a static tile from the tile sheet
            else if (tile != 0) {
               // Tile n is the 16-pixel column at (n - 1) * 16 in the sheet. Tile 3 shifts the
               // sheet 32 pixels left, and the clip shows just that column.
               k = 0 - 16 * (tile - 1);
               
               mapGraphics.translate((i * 16) - mapGraphics.getTranslateX(), (j * 16) - mapGraphics.getTranslateY());
               mapGraphics.setClip(0, 0, 16, 16);
               mapGraphics.drawImage(blocksImage, k, 0, Graphics.TOP | Graphics.LEFT);                  
            }
         }
      }
   }
   
   /**
    * Find the tile at the given tile position.
    * 
    * @param tileX  The x position in tile space of the map
    * @param tileY  The y position in tile space of the map
    * 
    * @return the tile code from the level data
    **********************************************************************/
   private final int tileAt(int tileX, int tileY) {
      int tile = 0;
      try {
         // Only the flat index is bounds-checked. A column of 20 reads the first tile of the next
         // row, and only an index outside the array throws. The exception is logged and rethrown.
         tile = tileMap[tileY * 20 + tileX];
      }
      catch (ArrayIndexOutOfBoundsException e) {
         System.err.println("Error trying to get map tile at (" + tileX + ", " + tileY + ")");
         throw e;
      }
      return tile;
   }   
   
   /***********************************************************************
    * 
    * loadPlayers
    * loads the graphics for both characters and sets them up
    * 
    **********************************************************************/
   private final void loadPlayers() {
      
      try {
         
         Image kodaImage = Image.createImage("/koda03.png");
         players[0] = new AnimatedSprite(16, 160, kodaImage, 21, 0, 25);
         players[0].y -= players[0].height >> 1;
         players[0].landed = false;
         players[0].falling = true;
         players[0].facing = 2;
         players[0].direction = 0;
         players[0].currentFrame = 0;
         players[0].label = StringTable.getString(32);
         players[0].inset = 2;
         
         Image kenaiImage = Image.createImage("/kenai03.png");

         players[1] = new AnimatedSprite(144, 64, kenaiImage, 24, 0, 60);
         players[1].y -= players[1].height >> 1;
         players[1].landed = false;
         players[1].falling = true;
         players[1].facing = 2;
         players[1].direction = 0;
         players[1].currentFrame = 0;
         players[1].label = StringTable.getString(31);
         
         // Player 0 keeps the AnimatedSprite defaults for these fields.
         players[1].leftFrame = 14; 
         players[1].cycleLength = 6; 
         players[1].climbFrame = 11;
         
         players[1].inset = 2;
         
         System.gc();

      }
      catch (NullPointerException ee) {
         ee.printStackTrace();
      } 
      catch (IOException ee) {
         ee.printStackTrace();
      }      
   }
   
   /**
    * draw text one character at a time
    * 
    * @param g     The graphics object
    * @param x     The x position of the text.
    * @param y     The y position of the top of the text.
    * @param s     The characters to draw
    * @param len   How many characters to draw
    * @param fontA The font to be used
    * @param col   The colour of the text
    * 
    **********************************************************************/
   protected void drawText(Graphics g, int x, int y, char[] s, int len, Font fontA, int col) {
      // no string
      if (s == null) {
         return;
      }
      
      int i = 0;
      
      // len must not exceed s.length. The clip is left at the text bounds, and the font and colour
      // stay set afterwards.
      int w = fontA.charsWidth(s, 0, len);
      
      g.setFont(fontA);
      
      g.setColor(col);
      
      g.setClip(x, y, w, fontA.getHeight());
      for (i = 0; i < len; i++) {            
         // individual width
         w = fontA.charWidth(s[i]);
         g.drawChar(s[i], x, y, Graphics.TOP | Graphics.LEFT);         
         x += w;
      }      
   } // end of drawText
   
   /***********************************************************************
    * sorts the sprite array with the lowest on screen first
    * 
    **********************************************************************/
   private final void sortSprites() {
      int j;
      
      if (spriteCount == 0) {
         return;
      }
      
      boolean sorted = false;
      Sprite dummy;
      
      while (sorted == false) {
         // sorted until a swap proves otherwise
         sorted = true;
         // Repeats full passes until one makes no swap. With at most 10 sprites, this stays cheap.
         for (j = 0; j < spriteCount - 1; j++) {
            if (sprites[j].y < sprites[j + 1].y) {
               dummy = sprites[j];
               sprites[j] = sprites[j + 1];
               sprites[j + 1] = dummy;
               sorted = false;
            }
         }
      }
   } // end of sortSprites     
   
} // end of class
