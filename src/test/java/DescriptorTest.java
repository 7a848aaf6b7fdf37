/*
 * Checks that the game screen starts with the built-in settings (sleepMs 1, cheat off, names
 * shown) and that key 0 ends a level only in cheat mode. It goes from the menu through the
 * objective message to the game screen using Phone, then reads the static GameScreen.gameState,
 * which is 0 while playing and 1 once the level is finished.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Job 17: MicroEmulator reads the descriptor through java.util.jar.Manifest, which refuses names
 * with a dot, so game.sleeper, debug.cheat and debug.showname keep the code's defaults.
 */
public class DescriptorTest {

    @Test
    public void theSettingsKeepTheirDefaultsAndKeyZeroFinishesALevelOnlyWithTheCheat() throws InterruptedException {
        BearMIDlet midlet = Phone.start();
        GameScreen game = midlet.gameScreen;
        assertEquals(1, game.sleepMs);
        assertFalse(game.cheatMode);
        assertTrue(game.showName);

        Phone.press(midlet.menuScreen, Phone.FIRE);
        Phone.waitShown(midlet, midlet.messageScreen);
        Phone.press(midlet.messageScreen, Phone.SOFT_RIGHT);
        Phone.waitShown(midlet, game);
        Phone.press(game, Canvas.KEY_NUM0);
        // Without the cheat there is no screen change to wait for, so a fixed pause gives the key
        // time to act before the state is read.
        Thread.sleep(200);
        assertEquals(0, GameScreen.gameState);

        game.cheatMode = true;
        Phone.press(game, Canvas.KEY_NUM0);
        Phone.waitShown(midlet, midlet.messageScreen);
        assertEquals(1, GameScreen.gameState);
    }
}
