/*
 * Starts BearMIDlet in MicroEmulator's headless mode with the built descriptor's properties, then
 * lets tests read the shown Displayable, wait on conditions and send key codes straight to the
 * canvases. launch clears the record store that an earlier start left, relaunch keeps it, and
 * start also skips the splash and waits for the idle main menu. Screens change on the MIDlet's own
 * threads, so every wait polls every 5 ms and fails after 10 seconds. field reads private state
 * for assertions.
 */
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Runs BearMIDlet in MicroEmulator's headless mode and works its screens the way the phone does:
 * key codes go to the canvases' own handlers, commands to the MIDlet's listener.
 */
class Phone {
    /**
     * Raw key codes passed to keyPressed: the two soft keys, as the FullCanvas stub notes, then
     * the direction keys and Fire.
     */
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;

    /**
     * Starts the MIDlet with the built descriptor's properties on an empty record store; the
     * splash is showing or about to.
     */
    static BearMIDlet launch() {
        BearMIDlet midlet = relaunch();
        try {
            // The emulator's memory record stores outlive a MIDlet, and the one started before
            // saved into them as it was destroyed; the new one reads them after its splash.
            RecordStore.deleteRecordStore("BearHighscores");
        } catch (RecordStoreException e) {
            // none yet
        }
        return midlet;
    }

    /** Starts the MIDlet again on the record store the last one left, as the phone's next start does. */
    static BearMIDlet relaunch() {
        // --appclassloader system loads BearMIDlet from the test classpath, and --propertiesjad
        // takes the application properties from the built descriptor.
        Headless.main(new String[] {"--appclassloader", "system", "BearMIDlet", "--propertiesjad", "target/bears.jad"});
        return (BearMIDlet) MIDletBridge.getCurrentMIDlet();
    }

    /** Starts the MIDlet, skips the splash with a key, and waits for the idle main menu. */
    static BearMIDlet start() {
        BearMIDlet midlet = launch();
        skipSplash(midlet);
        return midlet;
    }

    static void skipSplash(BearMIDlet midlet) {
        // Presses Fire on the splash at every poll, because a second splash image follows the
        // first; the wait ends only when the main menu is shown.
        waitFor(() -> {
            Displayable shown = current(midlet);
            if (shown instanceof SplashCanvas) {
                ((SplashCanvas) shown).keyPressed(Phone.FIRE);
            }
            // Without the null check, nothing shown and no menu built yet would compare equal and
            // end the wait early.
            return shown != null && shown == midlet.menuScreen;
        });
        waitIdle(midlet.menuScreen);
    }

    static Displayable current(BearMIDlet midlet) {
        return Display.getDisplay(midlet).getCurrent();
    }

    static void waitShown(BearMIDlet midlet, Displayable screen) {
        waitFor(() -> current(midlet) == screen);
    }

    /** Waits until the menu's rows have slid in and it takes keys. */
    static void waitIdle(MenuCanvas menu) {
        // State 0 is the menu at rest after its rows stop sliding.
        waitFor(() -> (Integer) field(menu, "state") == 0);
    }

    static void waitFor(BooleanSupplier condition) {
        // The condition is checked before the first sleep, so one that is already true returns at
        // once.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of ending the wait early.
                throw new AssertionError(e);
            }
        }
    }

    static void press(MenuCanvas menu, int key) {
        // Both handlers run on the test thread, so whatever the canvas does in them is done when
        // press returns; work on its own threads may still be pending.
        menu.keyPressed(key);
        menu.keyReleased(key);
    }

    static void press(MenuCanvas2 screen, int key) {
        screen.keyPressed(key);
        screen.keyReleased(key);
    }

    static void press(GameScreen game, int key) {
        game.keyPressed(key);
        game.keyReleased(key);
    }

    /** Fires the shown screen's command with this label, as its soft key would. */
    static void choose(BearMIDlet midlet, String label) {
        Displayable shown = current(midlet);
        // The first command with an equal label is fired through the MIDlet's listener with the
        // shown screen as its source; if no label matches, the test fails.
        for (Object ui : MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getCurrentUI().getCommandsUI()) {
            Command command = ((CommandUI) ui).getCommand();
            if (command.getLabel().equals(label)) {
                midlet.commandAction(command, shown);
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    /** Reads a field the class keeps to itself. */
    static Object field(Object owner, String name) {
        // Walks up through the superclasses, so a field declared in a parent class is found; where
        // a name is declared twice, the lowest class's field wins.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }
}
