/*
 * Each test starts a fresh MIDlet and leaves it one way: through the main menu's last row, the
 * right soft key, or the fourth item of the in-game pause list. A quit counts once MIDletBridge no
 * longer reports this MIDlet as the current one.
 */
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

/** Job 9: the three ways out. */
public class ExitTest {
    private BearMIDlet midlet;

    @Before
    public void start() {
        midlet = Phone.start();
    }

    private void assertQuit() {
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    @Test
    public void theExitRowQuits() {
        // Up from the first selectable row wraps to row 6, the last one, and key 5 opens it as
        // Fire would.
        Phone.press(midlet.menuScreen, Phone.UP);
        Phone.press(midlet.menuScreen, Canvas.KEY_NUM5);
        assertQuit();
    }

    @Test
    public void theExitSoftKeyQuits() {
        Phone.press(midlet.menuScreen, Phone.SOFT_RIGHT);
        assertQuit();
    }

    @Test
    public void theExitItemOfThePauseListQuits() {
        Phone.press(midlet.menuScreen, Phone.FIRE);
        Phone.waitShown(midlet, midlet.messageScreen);
        Phone.press(midlet.messageScreen, Phone.SOFT_RIGHT);
        Phone.waitShown(midlet, midlet.gameScreen);
        Phone.press(midlet.gameScreen, Phone.SOFT_LEFT);
        Phone.waitFor(() -> Phone.current(midlet) instanceof List);
        List list = (List) Phone.current(midlet);
        // Setting the selection does not fire the list's command, so SELECT_COMMAND is handed to
        // the listener by hand.
        list.setSelectedIndex(3, true);
        midlet.commandAction(List.SELECT_COMMAND, list);
        assertQuit();
    }
}
