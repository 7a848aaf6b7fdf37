/*
 * Plays the levels through the game screen, with the test driving each frame itself. Setup lets
 * the game loop's thread tick once and then park, and tick calls updateFrame with the real clock.
 * hold presses a key, ticks and releases it. finish replays a level's PRESSES until the Well-done
 * message, and objective gets past the level's opening message. The tests cover a new game, the
 * level menu, records and the name form, the win screen, rocks, carrying a bear and the pause
 * list. Each test starts a fresh MIDlet on an emptied record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

/** Playing the levels: jobs 3, 4 and 10 to 15. */
public class PlayTest {
    /**
     * Key presses that finish each level from its start: a key (Left, Right, Up, Down, Fire, S the
     * switch soft key) and how many ticks it is held.
     */
    static final String[] PRESSES = {
        "R200 U200 L200",
        "R200 S L200 U200 R200",
        "R200 F R200",
        "R200 S R200 F R200 U200 L200",
        "R200 S R200",
        "R200 F R200 U200 L200",
    };

    private BearMIDlet midlet;
    private GameScreen game;

    @Before
    public void start() {
        midlet = Phone.start();
        game = midlet.gameScreen;
        // The test owns the ticks: the loop's thread ticks once (state 4 turns to play) and then
        // sleeps for an hour, so later startLoop calls find it alive and start no other.
        game.sleepMs = 3600000;
        game.startLoop();
        // gameState is static, so it is read from the class; it reaches 0 after the loop's single
        // tick.
        Phone.waitFor(() -> GameScreen.gameState == 0);
        game.stopLoop();
    }

    private void tick() {
        // Passing the wall clock means timeTaken measures real time between ticks, so a fast
        // replay finishes in 0 seconds.
        game.updateFrame(System.currentTimeMillis());
    }

    private int key(char name) {
        // Keys 4, 6, 2, 8 and 5 are the number-pad directions and Fire; any other letter, which is
        // S in PRESSES, gives the right soft key that switches bears.
        switch (name) {
            case 'L': return Canvas.KEY_NUM4;
            case 'R': return Canvas.KEY_NUM6;
            case 'U': return Canvas.KEY_NUM2;
            case 'D': return Canvas.KEY_NUM8;
            case 'F': return Canvas.KEY_NUM5;
            default: return Phone.SOFT_RIGHT;
        }
    }

    /** Shows the objective of the level the game has built and presses its Continue. */
    private void objective() {
        // State 6 means the level is built and waiting to show its objective; the next tick puts
        // it on the message screen.
        assertEquals(6, GameScreen.gameState);
        tick();
        Phone.waitShown(midlet, midlet.messageScreen);
        // The objective texts are strings 42 onwards, one per level index, and they close the
        // message's first text.
        assertTrue(midlet.messageScreen.texts[0].endsWith(StringTable.getString(42 + game.levelIndex)));
        Phone.press(midlet.messageScreen, Phone.SOFT_RIGHT);
        Phone.waitShown(midlet, game);
        assertEquals(0, GameScreen.gameState);
    }

    /** Holds the key down for the ticks, or until the level ends, then lets it go for one more. */
    private void hold(int key, int ticks) {
        game.keyPressed(key);
        // Stops early once gameState leaves 0, so a level that ends partway through R200 gets no
        // further ticks.
        for (int i = 0; i < ticks && GameScreen.gameState == 0; i++) {
            tick();
        }
        game.keyReleased(key);
        // The extra tick lets the release take effect before the next key is pressed.
        tick();
    }

    /** Plays the level's presses through to the Well-done screen and returns its text. */
    private String finish() {
        for (String press : PRESSES[game.levelIndex].split(" ")) {
            // A bare letter such as S or F is held for one tick, while "R200" holds KEY_NUM6 for
            // 200 ticks.
            hold(key(press.charAt(0)), press.length() > 1 ? Integer.parseInt(press.substring(1)) : 1);
        }
        assertEquals(1, GameScreen.gameState);
        Phone.waitShown(midlet, midlet.messageScreen);
        String text = midlet.messageScreen.texts[0];
        // The text is also the failure message, so a wrong time or text shows in the report.
        assertTrue(text, text.startsWith("Time: " + game.timeTaken + " seconds"));
        return text;
    }

    private void newGame() {
        // With maxLevel 0, Fire on New game goes straight to the game; with levels unlocked it
        // opens the level menu (id 2) instead.
        Phone.press(midlet.menuScreen, Phone.FIRE);
        Phone.waitShown(midlet, game);
    }

    private void startLevel(int levelIndex) {
        // levelIndex is set before startGame, which builds that level and leaves it in state 6.
        game.levelIndex = levelIndex;
        midlet.startGame();
        objective();
    }

    private void continueToNameForm() {
        Phone.press(midlet.messageScreen, Phone.SOFT_RIGHT);
        // A new record brings a Form asking for the name before the game goes on.
        Phone.waitFor(() -> Phone.current(midlet) instanceof Form);
    }

    private void assertWinScreenLeadsToTheMainMenu() {
        Phone.waitShown(midlet, midlet.messageScreen);
        // The win screen is the message screen with a yellow background and no first text.
        assertEquals(0xffff00, midlet.messageScreen.backgroundColor);
        assertNull(midlet.messageScreen.texts[0]);
        Phone.press(midlet.messageScreen, Phone.SOFT_RIGHT);
        Phone.waitShown(midlet, midlet.menuScreen);
        Phone.waitIdle(midlet.menuScreen);
        assertEquals(0, midlet.menuScreen.getMenuId());
    }

    private int activePlayer() {
        return (Integer) Phone.field(game, "activePlayer");
    }

    private List pause() {
        Phone.press(game, Phone.SOFT_LEFT);
        Phone.waitFor(() -> Phone.current(midlet) instanceof List);
        return (List) Phone.current(midlet);
    }

    private void pick(List list, int item) {
        list.setSelectedIndex(item, true);
        midlet.commandAction(List.SELECT_COMMAND, list);
    }

    @Test
    public void newGameWithNoLevelFinishedStartsLevelOneAtItsObjective() {
        newGame();
        assertEquals(0, game.levelIndex);
        objective();
        assertTrue(game.running);
    }

    @Test
    public void everyLevelCanBeFinishedWithItsRecordedPresses() {
        // Each level is started directly, so no unlocking is involved; finish fails if a level's
        // presses don't end it.
        for (int level = 0; level < 6; level++) {
            startLevel(level);
            finish();
        }
    }

    @Test
    public void allFishGiveTheWellDoneScreenWithARecordSoundsAndTheNextLevelUnlocked() {
        // With soundOn set, the Sound stub prints one line per play, which is captured here from
        // System.out.
        midlet.soundOn = true;
        newGame();
        objective();
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        String text;
        try {
            text = finish();
        } finally {
            System.setOut(console);
        }
        assertTrue(text.endsWith(StringTable.getString(7)));
        // Two fish collected, then the Well-done tune.
        assertEquals("Sound: 15 byte tone, 1 loop(s)\nSound: 15 byte tone, 1 loop(s)\n"
                + "Sound: 25 byte tone, 1 loop(s)\n", printed.toString().replace("\r", ""));
        // maxLevel counts finished levels and is 1 after the first; zeroing it and reloading shows
        // that it was saved.
        assertEquals(1, midlet.maxLevel);
        midlet.maxLevel = 0;
        midlet.loadScores();
        assertEquals(1, midlet.maxLevel);
    }

    @Test
    public void aNewRecordTakesTheNameStoresItAndGoesOnToTheNextLevel() {
        newGame();
        objective();
        finish();
        continueToNameForm();
        // Item 1 of the form is the name field, preset to Player with room for 10 characters.
        TextField name = (TextField) ((Form) Phone.current(midlet)).get(1);
        assertEquals("Player", name.getString());
        assertEquals(10, name.getMaxSize());
        name.setString("Ann");
        Phone.choose(midlet, "OK");

        assertEquals("Ann", midlet.names[0]);
        // The level's time becomes its score, replacing the default 100 s.
        assertEquals(game.timeTaken, midlet.scores[0]);
        midlet.names[0] = null;
        midlet.loadScores();
        assertEquals("Ann", midlet.names[0]);
        // After OK the game is on level index 1 in state 6, and one tick shows its objective.
        assertEquals(1, game.levelIndex);
        tick();
        Phone.waitShown(midlet, midlet.messageScreen);
        // The emulator fires OK as its key goes down; the key's release must not pass the objective.
        midlet.messageScreen.keyReleased(Phone.SOFT_RIGHT);
        // The state still being 6 shows the release was ignored.
        assertEquals(6, GameScreen.gameState);
        objective();
    }

    @Test
    public void withoutARecordContinueGoesStraightToTheNextLevel() {
        // A best time of 0 leaves no record to beat, so no form appears; the message then ends
        // with text 6, where a record gives text 7.
        midlet.scores[0] = 0;
        newGame();
        objective();
        assertTrue(finish().endsWith(StringTable.getString(6)));
        Phone.press(midlet.messageScreen, Phone.SOFT_RIGHT);
        assertEquals(1, game.levelIndex);
        objective();
        assertEquals("Player", midlet.names[0]);
    }

    @Test
    public void theLastLevelEndsOnTheWinScreenWithOrWithoutARecord() {
        // Last level, index 5: with no record, Continue leads straight to the win screen.
        midlet.scores[5] = 0;
        startLevel(5);
        finish();
        Phone.press(midlet.messageScreen, Phone.SOFT_RIGHT);
        assertWinScreenLeadsToTheMainMenu();

        // With the default 100 s a record is made, so the name form comes first, and maxLevel ends
        // at 6.
        midlet.scores[5] = 100;
        startLevel(5);
        finish();
        continueToNameForm();
        Phone.choose(midlet, "OK");
        assertWinScreenLeadsToTheMainMenu();
        assertEquals(6, midlet.maxLevel);
    }

    @Test
    public void theLevelMenuListsTheUnlockedLevelsHighestFirst() {
        // maxLevel 2 unlocks three levels, listed under the heading as rows 1 to 3 from level 3
        // down, with row 4 empty.
        midlet.maxLevel = 2;
        Phone.press(midlet.menuScreen, Phone.FIRE);
        MenuCanvas menu = midlet.menuScreen;
        Phone.waitFor(() -> menu.getMenuId() == 2);
        Phone.waitIdle(menu);
        String[] rows = (String[]) Phone.field(menu, "itemLabels");
        assertEquals("Level 3", rows[1]);
        assertEquals("Level 1", rows[3]);
        assertNull(rows[4]);

        // Back returns to the main menu; reopening the list and pressing DOWN then Fire picks row
        // 2, which is level 2, index 1.
        Phone.press(menu, Phone.SOFT_RIGHT);
        Phone.waitFor(() -> menu.getMenuId() == 0);
        Phone.waitIdle(menu);
        Phone.press(menu, Phone.FIRE);
        Phone.waitFor(() -> menu.getMenuId() == 2);
        Phone.waitIdle(menu);
        Phone.press(menu, Phone.DOWN);
        Phone.press(menu, Phone.FIRE);
        Phone.waitShown(midlet, game);
        assertEquals(1, game.levelIndex);
        objective();
    }

    @Test
    public void withAllSixLevelsFinishedTheTopRowIsTheSixthLevel() {
        // With all six finished the list tops out at level 6, not 7, and Fire on the top row
        // starts index 5.
        midlet.maxLevel = 6;
        Phone.press(midlet.menuScreen, Phone.FIRE);
        Phone.waitFor(() -> midlet.menuScreen.getMenuId() == 2);
        Phone.waitIdle(midlet.menuScreen);
        assertEquals("Level 6", ((String[]) Phone.field(midlet.menuScreen, "itemLabels"))[1]);
        Phone.press(midlet.menuScreen, Phone.FIRE);
        Phone.waitShown(midlet, game);
        assertEquals(5, game.levelIndex);
    }

    /** Switches to the big bear, walks it right into the level's first rock and fires at it. */
    private Sprite fireAtTheRock(int levelIndex, int ticks) {
        startLevel(levelIndex);
        // The first entry of the private sprites array is taken as the level's first rock.
        Sprite rock = ((Sprite[]) Phone.field(game, "sprites"))[0];
        // The right soft key switches to the big bear, which then walks right for the given ticks
        // and fires once.
        Phone.press(game, Phone.SOFT_RIGHT);
        hold(Canvas.KEY_NUM6, ticks);
        hold(Canvas.KEY_NUM5, 1);
        return rock;
    }

    @Test
    public void theBigBearKnocksAwayGreyRocksButNotBrownOnes() {
        // On level index 4 the brown rock is still visible after firing; on index 3, after 100
        // ticks of walking, the grey one is knocked away.
        assertTrue(fireAtTheRock(4, 20).visible);
        assertFalse(fireAtTheRock(3, 100).visible);
    }

    @Test
    public void aBearWhollyInsideTheOtherCollidesWithIt() {
        startLevel(0);
        AnimatedSprite[] bears = (AnimatedSprite[]) Phone.field(game, "players");
        // Centres bear 0 on bear 1 by offsetting it half the size difference each way, and the
        // collision must be reported in both directions.
        bears[0].x = bears[1].x + (bears[1].width - bears[0].width) / 2;
        bears[0].y = bears[1].y + (bears[1].height - bears[0].height) / 2;
        assertTrue(bears[0].collidesWith(bears[1]));
        assertTrue(bears[1].collidesWith(bears[0]));
    }

    @Test
    public void aCarriedBearCannotBeSwitchedToAndIsSetDownOnTheSideTheBigBearFaces() {
        startLevel(2);
        // After 40 ticks right on level index 2, bear 1 is active; the switch key leaves it active
        // because bear 0 is being carried.
        hold(Canvas.KEY_NUM6, 40);
        assertEquals(1, activePlayer());
        Phone.press(game, Phone.SOFT_RIGHT);
        assertEquals(1, activePlayer());

        // Left turns the big bear to face left and Fire sets bear 0 down, which then becomes
        // active and lies wholly left of bear 1.
        hold(Canvas.KEY_NUM4, 1);
        hold(Canvas.KEY_NUM5, 1);
        AnimatedSprite[] bears = (AnimatedSprite[]) Phone.field(game, "players");
        assertEquals(0, activePlayer());
        assertTrue(bears[0].x + bears[0].width < bears[1].x);
    }

    @Test
    public void pausedTimeDoesNotCountAndBothResumesReturnToPlay() throws InterruptedException {
        newGame();
        objective();
        List list = pause();
        assertEquals("Resume", list.getString(0));
        assertEquals("Restart level", list.getString(1));
        assertEquals("Main menu", list.getString(2));
        assertEquals("Exit", list.getString(3));
        // The 1.5 s spent paused must not count: finish below expects 0 seconds.
        Thread.sleep(1500);
        // The first resume fires the list's item 0 by hand; the second goes through the Resume
        // command.
        pick(list, 0);
        Phone.waitShown(midlet, game);
        assertFalse(game.paused);

        pause();
        int bear = activePlayer();
        Phone.choose(midlet, "Resume");
        Phone.waitShown(midlet, game);
        // The emulator fires Resume as its soft key goes down; the release must not switch bears.
        game.keyReleased(Phone.SOFT_RIGHT);
        assertEquals(bear, activePlayer());
        assertEquals(0, finish().indexOf("Time: 0 seconds"));
    }

    @Test
    public void thePauseListRestartsTheLevelOrReturnsToTheMenuAndTheSystemPauseOpensIt() {
        newGame();
        objective();
        // Item 1 restarts the same level from its objective.
        pick(pause(), 1);
        assertEquals(0, game.levelIndex);
        objective();

        // pauseApp, as the system would call it, opens the same pause list; item 2 then returns to
        // the main menu and stops the game.
        midlet.pauseApp();
        Phone.waitFor(() -> Phone.current(midlet) instanceof List);
        pick((List) Phone.current(midlet), 2);
        Phone.waitShown(midlet, midlet.menuScreen);
        assertFalse(game.running);
        assertEquals(0, midlet.menuScreen.getMenuId());
    }
}
