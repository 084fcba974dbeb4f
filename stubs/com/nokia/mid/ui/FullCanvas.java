// Stand-in for the phone maker's com.nokia.mid.ui.FullCanvas, which no registry serves: a Canvas
// that takes the whole screen, so that the soft keys reach keyPressed as key codes -6 and -7.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * No addCommand override, so commands are accepted, unlike Nokia's FullCanvas, which throws
 * IllegalStateException.
 */
public abstract class FullCanvas
extends Canvas {
	protected FullCanvas() {
		this.setFullScreenMode(true);
	}
}
