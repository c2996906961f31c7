/*
 * Starts the MIDlet, presses Back on the main menu and checks that the emulator no longer runs
 * this MIDlet.
 */
package com.nokia.mid.appl.bckg;

import static org.junit.Assert.assertNotSame;

import javax.microedition.lcdui.Command;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

	@Test
	public void backOnTheMainMenuEndsTheProgram() throws Exception {
		Main main = Phone.start();
		Phone.press(Phone.current(BackgroundMenu.class), Command.BACK);
		assertNotSame(main, MIDletBridge.getCurrentMIDlet());
	}
}
