import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class BearMIDlet extends MIDlet implements CommandListener {
	/**
	 * Version and device info string, built at startup.
	 */
	protected static String deviceInfo = null;
	
	/**
	 * String names of the highscore winners.
	 */
	protected String[] names;
	
	/**
	 * Scores for the different levels. Note: the value is the time taken to
	 * finish the level, the lower the better.
	 */
	protected int[] scores;
	
	/**
	 * Maximum level obtained by the player. The value creates the list of levels
	 * for the player to choose from in the menu
	 */
	protected int maxLevel;
	
	/**
	 * When set, the next continue action shows the name input.
	 */
	protected boolean recordPending;
	
	/**
	 * MIDP Display object
	 */
	Display display = null;
	
	/**
	 * The game canvas.
	 */
	GameScreen gameScreen = null;
	
	/**
	 * MenuCanvas class.
	 */
	MenuCanvas menuScreen = null;
	
	/**
	 * Screen for showing messages and static info.
	 */
	MenuCanvas2 messageScreen = null;
	
	/**
	 * Pause menu list.
	 */
	private List pauseList;
	
	private Command okCommand;
	private Command backCommand;
	
	/**
	 * Name input form.
	 */
	private Form nameForm;
	
	/**
	 * Text field for the player to input his/her name.
	 */
	private TextField nameField;
	
	/**
	 * Play time waiting to be stored in the highscore list.
	 */
	protected int pendingTime;
	
	/**
	 * Is sound ON/OFF ? Value loaded/saved to/from the highscore record store.
	 */
	protected boolean soundOn = false;
	
	/**
	 * Is the application paused? (menu system)
	 */
	protected boolean paused = false;
	
	/**
	 * Set when the system pauses the application.
	 */
	protected boolean pauseRequested = false;
	
	/**
	 * Back buffer for the canvases, made by the splash screen when the platform does not
	 * double-buffer.
	 */
	protected Image backBuffer;
	
	/**
	 * Menu image
	 */
	protected Image menuImage = null;
	
	/**
	 * Win image
	 */
	private Image winImage = null;
	
	/**
	 * Bar divider image
	 */
	protected Image dividerImage = null;

	public BearMIDlet() {
		//Load the string table
		StringTable.loadStrings(this, "strings.sam");
		
		paused = false;
		pauseRequested = false;
	}
	
	/**
	 * Loads the resources and builds the screens.
	 */
	public void initialize() {
		Image wallp = null;
		Image icon = null;
		StringBuffer sb = new StringBuffer();
		
		paused = false;
		recordPending = false;
		
		//Trapping and ignoring exceptions while initializing wallpapers
		try {
			menuImage = Image.createImage("/bb_menu.png");
			winImage = Image.createImage("/bb_youwin_au.png");
			icon = Image.createImage("/icon16.png");
			wallp = Image.createImage("/bb_wallpaper.png");
			
			dividerImage = Image.createImage("/bb_divider.png");			
		}
		catch (Exception e) {
		}
		
		//Get a reference to the Display class.
		this.display = Display.getDisplay(this);
		
		gameScreen = new GameScreen(this);
		
		okCommand = new Command(StringTable.getString(22), Command.OK, 1);
		// Both commands use type OK, and the priority decides their order on the softkeys.
		backCommand = new Command(StringTable.getString(27), Command.OK, 2);
		
		// Names are limited to 10 characters.
		nameField = new TextField(StringTable.getString(25), null, 10, TextField.ANY);
		
		sb.append(StringTable.getString(0));
		// getAppProperty gives null for a missing attribute, which StringBuffer appends as the
		// text "null".
		sb.append(getAppProperty("MIDlet-Version"));
		sb.append('(');
		sb.append(getAppProperty("Device-id"));
		sb.append(')');
		sb.append(StringTable.getString(1));
		
		deviceInfo = sb.toString();
		sb = null;
		
		System.gc();
		
		nameForm = new Form(StringTable.getString(23));
		nameForm.append(StringTable.getString(24));
		nameForm.append(nameField);
		nameForm.addCommand(okCommand);
		nameForm.setCommandListener(this);
		
		menuScreen =
			new MenuCanvas(
				this,
				7,
				null,
				null,
				0,
				0xfff21d,
				0xc0c0c0,
				0x7d4e1c,
				wallp, //Background image
				0xffffff,
				icon,
				backBuffer);
		
		//Message screen is for showing messages and static info to the
		//player (Not a menu)
		messageScreen =
			new MenuCanvas2(
				21,
				6,
				3,
				null,
				wallp,
				0xffffff,
				backBuffer,
				this);
		
		wallp = null;
		icon = null;
		
		loadScores();
		
		System.gc();
	}
	
	public void loadScores() {
		RecordStore rs = null;
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		int i = 0;
		
		// Six slots, one per level: the best time and its holder's name.
		names = new String[6];
		scores = new int[6];
		
		//Marks that nothing has been loaded yet
		names[0] = null;
		// Stays 0 when no record exists, so only the first level is offered.
		maxLevel = 0;
		
		//Load the scores array
		try {
			rs = RecordStore.openRecordStore("BearHighscores", true);
			
			if (rs.getNumRecords() > 0) {
				byte[] rec = rs.getRecord(1);
				
				if (rec != null) {
					bais = new ByteArrayInputStream(rec);
					dis = new DataInputStream(bais);
					
					//Load the six highscores
					for (i = 0; i < 6; i++) {
						// Record layout: six pairs of UTF name and int score, then maxLevel, then
						// the sound flag (1 on, anything else off). saveScores must write the same
						// order.
						names[i] = dis.readUTF();
						scores[i] = dis.readInt();
					}
					
					maxLevel = dis.readInt();
					
					//Load sound ON flag
					switch (dis.readInt()) {
						case 1:
							soundOn = true;
							break;
							
						default:
							soundOn = false;
					}
				}
			}
		}
		catch (Exception e) {
			// A failure part way through the read clears names[0] so every name and score falls
			// back to the defaults below.
			names[0] = null;
		}
		finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				}
				catch (Exception e) {
				}
			}
			
			rs = null;
			
			if (dis != null) {
				try {
					dis.close();
				}
				catch (Exception f) {
				}
			}
			
			dis = null;
			
			if (bais != null) {
				try {
					bais.close();
				}
				catch (Exception f) {
				}
			}
			
			bais = null;
		}
		
		//Create the defaults if no proper scores were loaded!
		if (names[0] == null) {
			for (i = 0; i < 6; i++) {
				names[i] = StringTable.getString(2);
				// Scores are times where lower is better, so any finishing time under 100 beats a
				// default entry.
				scores[i] = 100;
			}
		}
	}
	
	public void saveScores() {
		RecordStore rs = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		int i = 0;
		
		//Save the scores array
		try {
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			
			for (i = 0; i < 6; i++) {
				dos.writeUTF(names[i]);
				dos.writeInt(scores[i]);
			}
			
			dos.writeInt(maxLevel);
			dos.writeInt(soundOn ? 1 : 0);
			
			dos.flush();
			
			byte[] rec = baos.toByteArray();
			
			//Save it
			rs = RecordStore.openRecordStore("BearHighscores", true);
			
			if (rs.getNumRecords() > 0) {
				// Only record id 1 is used. It is overwritten once any record exists, otherwise it
				// is created.
				rs.setRecord(1, rec, 0, rec.length);
			}
			else {
				rs.addRecord(rec, 0, rec.length);
			}
			
			rec = null;
		}
		catch (Exception e) {
		}
		finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				}
				catch (Exception e) {
				}
			}
			
			rs = null;
			
			if (dos != null) {
				try {
					dos.close();
				}
				catch (Exception f) {
				}
			}
			
			dos = null;
			
			if (baos != null) {
				try {
					baos.close();
				}
				catch (Exception f) {
				}
			}
			
			baos = null;
		}
	}
	
	private void insertScore(int playtime, String name, int level) {
		// Strict less-than, so a tie keeps the earlier holder. level must be 0 to 5.
		if (playtime < scores[level]) {
			scores[level] = playtime;
			names[level] = name;
		}
	}
	
	public void showMainMenu() {
		showMenu(0);
	}
	
	public void startGame() {
		if (gameScreen.running) {
			gameScreen.running = false;
		}
		
		System.gc();
		
		gameScreen.initLevel();
		
		display.setCurrent(gameScreen);
		gameScreen.showObjective();
	}
	
	public void showNameInput(int playtime) {
		nameField.setString(StringTable.getString(2));
		pendingTime = playtime;
		
		display.setCurrent(nameForm);
	}
	
	public void showWinScreen() {
		// maxLevel is raised before saving so the unlocked level survives a restart.
		if (gameScreen.levelIndex > maxLevel) {
			maxLevel = gameScreen.levelIndex;
		}
		
		saveScores();
		
		//Show the winning image on the message screen
		messageScreen.clearItems();
		messageScreen.hasBackground = false;
		messageScreen.backgroundColor = 0xffff00;
		messageScreen.addImage(winImage, 64, 2, false);
		
		//Set softkeys
		messageScreen.setSoftKeys(0, null, 103, StringTable.getString(22));
		
		display.setCurrent(messageScreen);
	}
	
	public void returnToMenu() {
		if (gameScreen != null) {
			gameScreen.running = false;
		}
		
		//Show the menu screen
		showMenu(0);
	}
	
	public void commandAction(Command c, Displayable d) {
		if (c == okCommand) {
			//Set name
			insertScore(pendingTime, nameField.getString(), gameScreen.levelIndex);
			saveScores();
			
			//Show the win screen after the last level, else go on
			if (gameScreen.levelIndex == 5) {
				showWinScreen();
			}
			else {
				if (GameScreen.gameState == 1) {
					//Init next level
					gameScreen.levelIndex++;
					gameScreen.initLevel();
					gameScreen.showObjective();
				}
			}
			
			System.gc();
		}
		else if (c == backCommand) {
			resumeGame();
		}
		
		// This is not chained to the okCommand branch. SELECT_COMMAND only comes from pauseList,
		// so the cast holds.
		if (c == List.SELECT_COMMAND) {
			switch (((List)d).getSelectedIndex()) {
				// Cases follow the order of the items appended in showPauseList.
				case 0:
					resumeGame();
					break;
					
				case 1:
					gameScreen.initLevel();
					System.gc();
					resumeGame();
					gameScreen.showObjective();
					break;
					
				case 2:
					// Clearing paused first lets a later suspendGame pause again, since it does
					// nothing while paused is set.
					resumeGame();
					returnToMenu();
					break;
					
				case 3:
					resumeGame();
					notifyDestroyed();
					break;
			}
		}
	}
	
	public void destroyApp(boolean unconditional) {
		// Saved before the screens are torn down and the fields cleared.
		saveScores();
		gameScreen.stopLoop();
		menuScreen.finish();
		display.setCurrent(null);
		
		gameScreen.onUpdate();
		menuScreen.release();
		
		gameScreen = null;
		menuScreen = null;
	}
	
	public void pauseApp() {
		pauseRequested = true;
		
		suspendGame();
	}
	
	public void startApp() {
		if (!paused) {
			// Shows the splash on every start while not paused. A paused app is left on its pause
			// screen and is resumed through the menus.
			Display.getDisplay(this).setCurrent(new SplashCanvas(this));
		}
		else {
			if (!pauseRequested) {
				pauseRequested = false;
			}
		}
	}
	
	public void suspendGame() {
		// Repeated calls do nothing until resumeGame clears paused.
		if (!paused) {
			paused = true;
			
			//If is playing, pause it
			if (gameScreen != null && gameScreen.running) {
				// A running game gets the pause list. Otherwise only the menu canvas is paused.
				gameScreen.pauseGame();
				
				showPauseList();
			}
			else {
				if (menuScreen != null) {
					menuScreen.pause();
				}
			}
		}
	}
	
	public void resumeGame() {
		// Mirrors suspendGame: only a paused game gets the display back, otherwise the menu
		// resumes.
		if (paused) {
			paused = false;
			
			//If is paused, resume it
			if (gameScreen != null && gameScreen.paused) {
				gameScreen.resumeGame();
				display.setCurrent(gameScreen);
			}
			else {
				if (menuScreen != null) {
					menuScreen.resumeIfPaused();
				}
			}
		}
	}
	
	private final void buildMenu(int menuId) {
		menuScreen.clearItems();
		
		switch (menuId) {
			//Options menu with the sound toggle
			case 1:
				menuScreen.addItem(StringTable.getString(16), 64, 2, -2, null, 1, null, 1, 7, 0, 0, 0);
				menuScreen.addItem(StringTable.getString(38), 64, 2, 0, soundOn ? StringTable.getString(18) : StringTable.getString(19), 4, null, 1, -7, 0, 0, 0);
				menuScreen.addItem(StringTable.getString(21), 64, 2, 0, null, 1, null, 1, -7, 0, 0, 0);
				break;
			
			//Select level
			case 2:
				menuScreen.addItem(StringTable.getString(34), 64, 2, -2, null, 1, null, 1, 7, 0, 0, 0);
			{
				// Listed level items alternate between offsets -7 and 7.
				int off = -7;
				
				//Add all available levels
				for (int i = 5; i >= 0; i--) {
					// Only levels up to maxLevel are offered, so with maxLevel 0 just level 1
					// appears.
					if (i <= maxLevel) {
						menuScreen.addItem(StringTable.getString(33) + " " + (i + 1), 64, 2, 0, null, 1, null, 1, off, 0, 0, 0);
						
						off = (off == 7 ? -7 : 7);
					}
				}
			}
				break;
			
			//Main menu
			default:
				menuScreen.addItem(StringTable.getString(11), 64, 2, -2, null, 1, null, 1, 7, 0, 0, 0);
				menuScreen.addItem(StringTable.getString(12), 64, 2, 0, null, 1, null, 1, -7, 0, 0, 0);
				menuScreen.addItem(StringTable.getString(13), 64, 2, 0, null, 1, null, 1, 7, 0, 0, 0);
				menuScreen.addItem(StringTable.getString(14), 64, 2, 0, null, 1, null, 1, -7, 0, 0, 0);
				menuScreen.addItem(StringTable.getString(15), 64, 2, 0, null, 1, null, 1, 7, 0, 0, 0);
				menuScreen.addItem(StringTable.getString(16), 64, 2, 0, null, 1, null, 1, -7, 0, 0, 0);
				menuScreen.addItem(StringTable.getString(17), 64, 2, 0, null, 1, null, 1, -7, 0, 0, 0);
				break;
		}
	}
	
	private final void showMenu(int menuId) {
		buildMenu(menuId);
		menuScreen.resetSelection();
		
		//Softkey actions are handled by runAction
		switch (menuId) {
			case 0:
				menuScreen.setHeaderFooter(menuId, true, 106, StringTable.getString(20), 105, StringTable.getString(17));
				break;
				
			case 1:
				menuScreen.setHeaderFooter(menuId, true, 106, StringTable.getString(20), 104, StringTable.getString(21));
				break;
				
			case 2:
				menuScreen.setHeaderFooter(menuId, true, 106, StringTable.getString(20), 104, StringTable.getString(21));
				break;
		}
		
		// Set again while shown, MicroEmulator's late hideNotify would pause the menu.
		if (display.getCurrent() != menuScreen) {
			display.setCurrent(menuScreen);
		}
		
		//Started after the menu has become the current screen
		menuScreen.start();
	}
	
	public void menuItemChanged(int menuId, int itemId, String text, String value, Image icon) {
		switch (menuId) {
			case 0:
				switch (itemId) {
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
						menuScreen.beginCollapse();
						break;
				}
				break;
				
			case 1:
				switch (itemId) {
					//Toggle the sound
					case 1:
						// The new sound setting is saved at once rather than on exit.
						if (soundOn) {
							soundOn = false;
							menuScreen.setItemValue(itemId, StringTable.getString(19));
						}
						else {
							soundOn = true;
							menuScreen.setItemValue(itemId, StringTable.getString(18));
						}
						
						saveScores();
						break;
						
					case 2:
						menuScreen.beginCollapse();
						break;
				}
				break;
				
			case 2:
				switch (itemId) {
					case 0:
						break;
						
					default:
						menuScreen.beginCollapse();
						break;
				}
				break;
		}
	}
	
	public void menuItemCancelled(int menuId, int itemId, String text, String value, Image icon) {
		switch (menuId) {
			case 1:
				switch (itemId) {
					case 1:
						menuScreen.activateSelected();
						return;
						
					case 2:
						menuScreen.beginCollapse();
						return;
						
					default:
						return;
				}
				
			case 2:
				menuScreen.beginCollapse();
				return;
		}
	}
	
	public void menuItemFired(int menuId, int itemId, String text, String value, Image icon) {
		menuScreen.activateSelected();
	}
	
	public void menuItemSelected(int menuId, int itemId, String text, String value, Image icon) {
		switch (menuId) {
			//Main menu
			case 0:
				switch (itemId) {
					case 1:
						//Start from the first level until another one is reached
						if (maxLevel == 0) {
							gameScreen.resetProgress();
							gameScreen.levelIndex = 0;
							gameScreen.initLevel();
							startGame();
							break;
						}
						
						showMenu(2);
						break;
						
					case 2:
						messageScreen.clearItems();
						messageScreen.addImage(menuImage, 64, 2, true);
						messageScreen.addText(StringTable.getString(13), 64, 2, 2, 0xaa0000, true);
						messageScreen.addText(StringTable.getString(9), 0, 1, 0, 0, true);
						messageScreen.setSoftKeys(0, null, 103, StringTable.getString(21));
						display.setCurrent(messageScreen);
						break;
						
					case 3:
						//Highscore list
						messageScreen.clearItems();
						messageScreen.addImage(menuImage, 64, 2, true);
						messageScreen.addText(StringTable.getString(14), 64, 2, 2, 0xaa0000, true);
						
						for (int i = 0; i < 6; i++) {
							messageScreen.addText(StringTable.getString(33) + " " + (i + 1) + ":", 64, 2, 0, 0, true);
							messageScreen.addText(names[i], 2, 1, 0, 0, false);
							messageScreen.addText(scores[i] + StringTable.getString(8), 127, 4, 0, 0xaa0000, true);
							
							if (i != 5) {
								messageScreen.addImage(dividerImage, 64, 2, true);
							}
						}
						
						messageScreen.setSoftKeys(0, null, 103, StringTable.getString(21));
						display.setCurrent(messageScreen);
						break;
						
					case 4:
						messageScreen.clearItems();
						messageScreen.addImage(menuImage, 64, 2, true);
						messageScreen.addText(StringTable.getString(15), 64, 2, 2, 0xaa0000, true);
						messageScreen.addText(deviceInfo, 64, 2, 0, 0, true);
						messageScreen.setSoftKeys(0, null, 103, StringTable.getString(21));
						display.setCurrent(messageScreen);
						break;
						
					case 5:
						showMenu(1);
						break;
						
					case 6:
						notifyDestroyed();
						break;
				}
				break;
				
			case 1:
				switch (itemId) {
					case 2:
						showMenu(0);
						break;
				}
				break;
				
			//Level selection, the levels are listed from the highest down
			case 2:
				gameScreen.resetProgress();
				// Level items are listed from the highest level down after the title item 0, so
				// item 1 maps to maxLevel. With maxLevel 3, items 1 to 4 give level indices 3, 2,
				// 1, 0.
				gameScreen.levelIndex = maxLevel + 1 - itemId;
				
				// With maxLevel 6 all six levels (indices 5 to 0) are listed, so item 1 would give
				// 6. Stepping back one keeps item 1 on index 5.
				if (maxLevel == 6) {
					gameScreen.levelIndex--;
				}
				
				// Clamps to the last of the six levels (indices 0 to 5).
				if (gameScreen.levelIndex >= 6) {
					gameScreen.levelIndex = 5;
				}
				
				startGame();
				break;
		}
	}
	
	protected void runAction(int actionId) {
		switch (actionId) {
			//Continue game
			case 100:
				messageScreen.clearItems();
				messageScreen.hasBackground = true;
				messageScreen.backgroundColor = 0xffffff;
				
				// Set elsewhere. It routes this one continue to the name input and is then
				// cleared.
				if (recordPending) {
					showNameInput(gameScreen.timeTaken);
					
					recordPending = false;
				}
				else if (gameScreen.levelIndex == 5) {
					showWinScreen();
				}
				else {
					// gameState 1 advances to the next level. Otherwise the same level is
					// reinitialised from its current state.
					if (GameScreen.gameState == 1) {
						//Init next level
						gameScreen.levelIndex++;
						gameScreen.initLevel();
					}
					
					System.gc();
					
					display.setCurrent(gameScreen);
					gameScreen.showObjective();
				}
				
				break;
			
			case 101:
				if (gameScreen.timeTaken < scores[gameScreen.levelIndex]) {
					showNameInput(gameScreen.timeTaken);
				}
				else {
					returnToMenu();
				}
				
				System.gc();
				break;
			
			case 103:
				//Exit back to menu
				returnToMenu();
				break;
			
			case 104:
				switch (menuScreen.getMenuId()) {
					//Return to main menu
					case 1:
						// Item 2 of the options menu is its back entry, which menuItemSelected
						// turns into the main menu.
						menuScreen.setSelectedIndex(2);
						menuScreen.activateSelected();
						return;
					
					case 2:
						returnToMenu();
						return;
						
					default:
						return;
				}
			
			case 105:
				notifyDestroyed();
				break;
			
			case 106:
				menuScreen.activateSelected();
				break;
			
			case 107:
				resumeGame();
				returnToMenu();
				break;
			
			case 108:
				suspendGame();
				break;
			
			case 109:
				resumeGame();
				break;
			
			case 110:
				gameScreen.switchPlayer();
				break;
			
			case 111:
				display.setCurrent(gameScreen);
				gameScreen.restartLevel();
				break;
		}
	}
	
	public final void showPauseList() {
		// Built once on first pause and reused afterwards.
		if (pauseList == null) {
			pauseList = new List(StringTable.getString(37), List.IMPLICIT);
			pauseList.append(StringTable.getString(27), null);
			pauseList.append(StringTable.getString(36), null);
			pauseList.append(StringTable.getString(11), null);
			pauseList.append(StringTable.getString(17), null);
			
			pauseList.addCommand(backCommand);
			pauseList.setCommandListener(this);
		}
		
		pauseList.setSelectedIndex(pauseList.getSelectedIndex(), false);
		
		//Select first item
		pauseList.setSelectedIndex(0, true);
		
		display.setCurrent(pauseList);
	}
}
