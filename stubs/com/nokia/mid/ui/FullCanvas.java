// Stand-in for the phone's Nokia UI class com.nokia.mid.ui.FullCanvas, which no registry serves.
// Under MicroEmulator it is a Canvas in MIDP 2 full-screen mode, so getWidth() and getHeight()
// give the whole display and the soft keys reach keyPressed and keyReleased as -6 and -7.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Commands can be added, unlike Nokia's FullCanvas, whose addCommand throws IllegalStateException.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
