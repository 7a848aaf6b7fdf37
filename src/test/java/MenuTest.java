/*
 * Drives the main menu canvas with key presses and checks its rows, the screens they open and the
 * options menu. One MIDlet serves every test. Before each test, showMainMenu resets the menu and
 * the test waits for the slide-in to end, because the menu only takes keys in state 0. The screens
 * it opens are the shared MenuCanvas2 message screen, whose texts array holds the title first. The
 * options and level menus reuse the same canvas and are told apart by getMenuId. Private fields
 * are read through Phone.field.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu and the screens it opens: jobs 2, 5, 6, 7 and 8. */
public class MenuTest {
    /**
     * Static because one started MIDlet is shared by every test, so changes a test makes to names,
     * scores or sound stay for the next one.
     */
    private static BearMIDlet midlet;
    private MenuCanvas menu;

    @BeforeClass
    public static void start() {
        midlet = Phone.start();
    }

    @Before
    public void mainMenu() {
        midlet.showMainMenu();
        menu = midlet.menuScreen;
        Phone.waitIdle(menu);
    }

    /**
     * Reads the private highlight index; row 0 is the heading, so a fresh main menu starts at 1.
     */
    private int selected() {
        return (Integer) Phone.field(menu, "selectedIndex");
    }

    /** Moves the highlight down to the row and opens it with the key. */
    private void open(int row, int key) {
        // The row must be selectable, as this loop has no timeout; DOWN wraps, so any selectable
        // row is reached from any start.
        while (selected() != row) {
            Phone.press(menu, Phone.DOWN);
        }
        Phone.press(menu, key);
    }

    private MenuCanvas2 openScreen(int row, int key, String title) {
        open(row, key);
        MenuCanvas2 screen = midlet.messageScreen;
        Phone.waitShown(midlet, screen);
        assertEquals(title, screen.texts[0]);
        return screen;
    }

    private void backToMainMenu(MenuCanvas2 screen) {
        Phone.press(screen, Phone.SOFT_RIGHT);
        Phone.waitShown(midlet, menu);
        Phone.waitIdle(menu);
        // Menu id 0 is the main menu; the options menu is 1 and the level menu 2.
        assertEquals(0, menu.getMenuId());
    }

    private void openOptions() {
        // Row 5 is Options, and key 5 selects as Fire does.
        open(5, Canvas.KEY_NUM5);
        // The menu swaps its rows in place, so the wait is first on its id and then on the new
        // slide-in ending.
        Phone.waitFor(() -> menu.getMenuId() == 1);
        Phone.waitIdle(menu);
    }

    private String soundValue() {
        // itemValues holds each row's value text; in the options menu row 1 is Sound.
        return ((String[]) Phone.field(menu, "itemValues"))[1];
    }

    @Test
    public void upAndDownMoveTheHighlightPastTheHeading() {
        assertEquals(1, selected());
        // UP from row 1 skips the heading and wraps to row 6, DOWN from 6 wraps back to 1, and key
        // 8 moves down like DOWN.
        Phone.press(menu, Phone.UP);
        assertEquals(6, selected());
        Phone.press(menu, Phone.DOWN);
        assertEquals(1, selected());
        Phone.press(menu, Canvas.KEY_NUM8);
        assertEquals(2, selected());
    }

    @Test
    public void selectSoftKeyOpensTheInstructionsWhichScrollWhenTallerThanTheScreen() {
        MenuCanvas2 screen = openScreen(2, Phone.SOFT_LEFT, "Instructions");
        assertEquals(StringTable.getString(9), screen.texts[1]);

        // The key is held rather than tapped, so the screen keeps scrolling while it is down;
        // scrollOffset goes negative as the text moves up, and key 2 brings it back to 0.
        screen.keyPressed(Phone.DOWN);
        Phone.waitFor(() -> (Integer) Phone.field(screen, "scrollOffset") < 0);
        screen.keyReleased(Phone.DOWN);
        screen.keyPressed(Canvas.KEY_NUM2);
        Phone.waitFor(() -> (Integer) Phone.field(screen, "scrollOffset") == 0);
        screen.keyReleased(Canvas.KEY_NUM2);

        backToMainMenu(screen);
    }

    @Test
    public void fireOpensTheHighScoresOfAllSixLevels() {
        // Writes the third level's entry straight into the in-memory tables. After the title, each
        // level takes three texts (heading, name, time), so level 3 starts at 1 + 3·2 = 7 and
        // level 6 at 16, whose default time of 100 is at 18.
        midlet.names[2] = "Ann";
        midlet.scores[2] = 42;
        MenuCanvas2 screen = openScreen(3, Phone.FIRE, "High scores");
        assertEquals("Level 3:", screen.texts[7]);
        assertEquals("Ann", screen.texts[8]);
        assertEquals("42 s", screen.texts[9]);
        assertEquals("Level 6:", screen.texts[16]);
        assertEquals("100 s", screen.texts[18]);
        backToMainMenu(screen);
    }

    @Test
    public void rightOpensAboutWithTheVersionAndDeviceIdFromTheDescriptor() {
        MenuCanvas2 screen = openScreen(4, Phone.RIGHT, "About");
        // The text is passed as the failure message, so a failing run shows what was actually
        // drawn.
        assertTrue(screen.texts[1], screen.texts[1].contains("1.0.0(MicroEmulator)"));
        backToMainMenu(screen);
    }

    @Test
    public void fireLeftAndRightToggleTheSoundAndSaveItAtOnce() {
        openOptions();
        assertEquals(" Off", soundValue());

        // Fire flips the value and saves it at once: clearing soundOn and reloading reads On back
        // from the record store.
        Phone.press(menu, Phone.FIRE);
        assertEquals(" On", soundValue());
        midlet.soundOn = false;
        midlet.loadScores();
        assertTrue(midlet.soundOn);

        // Left and Right set the value too, and soundOn follows each press.
        Phone.press(menu, Phone.LEFT);
        assertEquals(" Off", soundValue());
        assertFalse(midlet.soundOn);
        Phone.press(menu, Phone.RIGHT);
        assertEquals(" On", soundValue());
        assertTrue(midlet.soundOn);
    }

    @Test
    public void theBackRowAndTheBackSoftKeyLeaveTheOptions() {
        openOptions();
        // First the right soft key goes back; the second way is DOWN to the Back row and then
        // Fire.
        Phone.press(menu, Phone.SOFT_RIGHT);
        Phone.waitFor(() -> menu.getMenuId() == 0);

        // Waits for the main menu's slide-in to end before reopening, or the keys that open
        // Options would be ignored.
        Phone.waitIdle(menu);
        openOptions();
        Phone.press(menu, Phone.DOWN);
        Phone.press(menu, Phone.FIRE);
        Phone.waitFor(() -> menu.getMenuId() == 0);
    }

    @Test
    public void aRowSlidingDownFromAboveOrStandingStillLetsTheMenuSlideOutAndReport() {
        // Rebuilds the options rows by hand with addItem, resetSelection and setHeaderFooter, and
        // start() runs the slide-in again; Fire on the Back row must still return the menu to id
        // 0.
        menu.clearItems();
        menu.addItem("Options", 64, 2, -2, null, 1, null, 1, 0, 3, 0, 0);
        menu.addItem("Sound", 64, 2, 0, " Off", 4, null, 1, 0, 0, 0, 0);
        menu.addItem("Back", 64, 2, 0, null, 1, null, 1, -7, 0, 0, 0);
        menu.resetSelection();
        menu.setHeaderFooter(1, true, 106, "Select", 104, "Back");
        menu.start();
        Phone.waitIdle(menu);

        Phone.press(menu, Phone.DOWN);
        Phone.press(menu, Phone.FIRE);
        Phone.waitFor(() -> menu.getMenuId() == 0);
    }

    @Test
    public void aValueBeforeTheLabelIsDrawnBesideItAsOneAfterTheIcon() {
        // Value origins 1 and 2 must paint identical pixels.
        assertArrayEquals(paintRow(1), paintRow(2));
    }

    /** Paints a one-row menu whose value stands at the given position, before the label. */
    private int[] paintRow(int valueOrigin) {
        menu.clearItems();
        menu.addItem("Sound", 64, 2, 0, " Off", valueOrigin, null, 1, 0, 0, 0, 0);
        menu.setHeaderFooter(1, false, 0, null, 0, null);
        menu.start();
        Phone.waitIdle(menu);
        int width = menu.getWidth();
        int height = menu.getHeight();
        // The canvas is painted into an off-screen image of its own size and read back as one ARGB
        // int per pixel, row by row.
        Image image = Image.createImage(width, height);
        menu.paint(image.getGraphics());
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        return pixels;
    }
}
