/*
 * Starts the game. The first startApp() builds the controller and the main menu, links them both
 * ways and shows the menu; exit() ends the MIDlet through the stored instance.
 */
package com.nokia.mid.appl.bckg;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: joins the game controller and the main menu, and shows the menu.
 */
public class Main extends MIDlet {

	private static Main instance;

	private BackgroundMenu menu;

	protected void startApp() {
		// startApp() runs again after a pause, and this check keeps the first menu and game.
		if (menu == null) {
			instance = this;
			Display display = Display.getDisplay(this);
			GameController controller = new GameController(display);
			menu = new BackgroundMenu(this, controller);
			controller.menu = menu;
			display.setCurrent(menu);
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public static void exit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}
}
