// Stand-in for the phone maker's UI API, which no registry serves: only the member this MIDlet
// calls. It hands out a DirectGraphics that draws through the MIDP Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new DirectGraphics(g);
	}
}
