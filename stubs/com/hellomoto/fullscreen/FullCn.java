// Stand-in for the phone maker's com.hellomoto.fullscreen.FullCn, which no registry serves: a
// Canvas whose commands stay on the soft keys. Full-screen mode is left off, since a canvas in
// full-screen mode shows no commands in MicroEmulator.
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn
extends Canvas {
}
