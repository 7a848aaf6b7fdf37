/*
 * Watches the splash from a fresh launch: its progress field reaching 120 - 44, its second image,
 * and then the main menu, idle with Main menu as row 0. The second test checks only that start,
 * which presses Fire on the splash, reaches the menu in under four seconds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the two splash images, then the main menu. */
public class StartTest {

    @Test
    public void theSplashGrowsItsBarShowsBothImagesAndGivesWayToTheMainMenu() {
        long started = System.currentTimeMillis();
        BearMIDlet midlet = Phone.launch();
        Phone.waitFor(() -> Phone.current(midlet) instanceof SplashCanvas);
        SplashCanvas splash = (SplashCanvas) Phone.current(midlet);
        Phone.waitFor(() -> (Integer) Phone.field(splash, "progress") == 120 - 44);
        Phone.waitFor(() -> (Integer) Phone.field(splash, "frameIndex") == 1);
        // menuScreen stays null until the MIDlet builds it, so it is checked first.
        Phone.waitFor(() -> midlet.menuScreen != null && Phone.current(midlet) == midlet.menuScreen);

        // Each image waits two seconds when no key is pressed.
        assertTrue(System.currentTimeMillis() - started >= 4000);
        Phone.waitIdle(midlet.menuScreen);
        assertEquals(0, midlet.menuScreen.getMenuId());
        assertEquals("Main menu", ((String[]) Phone.field(midlet.menuScreen, "itemLabels"))[0]);
    }

    @Test
    public void aKeySkipsTheWait() {
        long started = System.currentTimeMillis();
        Phone.start();
        assertTrue(System.currentTimeMillis() - started < 4000);
    }
}
