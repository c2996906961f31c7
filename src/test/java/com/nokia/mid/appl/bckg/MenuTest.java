/*
 * Drives the MIDlet's main menu through Phone as a user would: the entry names, the help screen
 * and its Back, the sound on/off choice and the level choice. Each choice is checked on its
 * confirmation alert and again after Phone.restartManager rereads the settings from the record
 * store. The one emulator and its in-memory store outlast each test, so settings chosen in one
 * test are still set in the next.
 */
package com.nokia.mid.appl.bckg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {

	private BackgroundMenu menu;

	/**
	 * Runs before every test and expects the menu to be on screen, so each test must leave the
	 * phone back on it.
	 */
	@Before
	public void showMenu() throws Exception {
		menu = Phone.menu();
		assertEquals(menu, Phone.current(BackgroundMenu.class));
	}

	@Test
	public void mainMenuListsItsFourEntries() {
		assertEquals(4, menu.size());
		assertEquals("Against the phone", menu.getString(0));
		assertEquals("Two players", menu.getString(1));
		assertEquals("Sound", menu.getString(2));
		assertEquals("Help", menu.getString(3));
	}

	@Test
	public void helpShowsTheTextAndBackReturns() throws Exception {
		Phone.select(menu, 3);
		Form help = (Form) Phone.current(Form.class);
		String text = ((StringItem) help.get(0)).getText();
		assertEquals(Strings.getString(0) + " " + Strings.getString(1), text);
		Phone.press(help, Command.BACK);
		assertEquals(menu, Phone.current(BackgroundMenu.class));
	}

	@Test
	public void soundChoiceIsConfirmedAndKeptAfterRestart() throws Exception {
		// Entry 0 is On and entry 1 is Off, so the loop turns sound on, then off, and leaves it
		// off.
		for (int entry = 0; entry < 2; entry++) {
			Phone.select(menu, 2);
			List sounds = (List) Phone.after(menu, List.class);
			assertEquals("Sounds", sounds.getString(0));
			Phone.select(sounds, 0);
			List onOff = (List) Phone.after(sounds, List.class);
			// The on/off list preselects the current setting: 0 when sound is on, 1 when it is
			// off.
			assertEquals(BackgroundSoundManager.getInstance().isEnabled() ? 0 : 1,
					onOff.getSelectedIndex());
			Phone.select(onOff, entry);
			Alert confirmation = (Alert) Phone.current(Alert.class);
			assertEquals(entry == 0 ? "On" : "Off", confirmation.getString());
			assertEquals(entry == 0, Phone.restartManager().isEnabled());
			// The confirmation goes back to the sound menu, whose Back returns to the main menu.
			Phone.press(Phone.after(menu, List.class), Command.BACK);
			assertEquals(menu, Phone.current(BackgroundMenu.class));
		}
	}

	@Test
	public void levelIsPreselectedConfirmedAndKeptAfterRestart() throws Exception {
		Phone.select(menu, 0);
		List game = (List) Phone.after(menu, List.class);
		// The last entry of the game list opens the level list.
		Phone.select(game, game.size() - 1);
		List levels = (List) Phone.after(game, List.class);
		assertEquals("Easy", levels.getString(0));
		assertEquals("Normal", levels.getString(1));
		assertEquals("Hard", levels.getString(2));
		assertEquals(BackgroundSoundManager.getInstance().getLevel(), levels.getSelectedIndex());
		Phone.select(levels, 2);
		assertEquals("Hard", ((Alert) Phone.current(Alert.class)).getString());
		BackgroundSoundManager restarted = Phone.restartManager();
		assertEquals(2, restarted.getLevel());
		assertFalse(restarted.isEnabled());
		// The confirmation alert returns to the game list by itself. Back is pressed only once
		// that list is current again, so the alert's return cannot come after the menu is shown
		// and hide it.
		while (Phone.display().getCurrent() != game) {
			Thread.sleep(50);
		}
		Phone.press(game, Command.BACK);
		assertTrue(Phone.current(BackgroundMenu.class) == menu);
	}
}
