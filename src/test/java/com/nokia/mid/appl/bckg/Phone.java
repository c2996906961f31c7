/*
 * Gives tests one MIDlet started in the MicroEmulator headless runner and reaches its private
 * state and screen listeners by reflection. start launches it once, and every other call goes
 * through start, so the first use from any test boots the phone. The waiting methods poll the
 * display every 50 ms for up to 100 tries, about five seconds, and fail the test when the wanted
 * screen does not come. select and press then call the screen's CommandListener directly on the
 * test thread.
 */
package com.nokia.mid.appl.bckg;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once in the headless emulator, with the record store in memory, and works
 * its screens as a person does: select an entry, press a command.
 */
class Phone {

	/**
	 * Set once the MIDlet has stored itself in Main.instance. It is null until then, which makes
	 * start boot the emulator.
	 */
	private static Main main;

	static synchronized Main start() throws Exception {
		if (main == null) {
			// Set before the emulator starts so that AWT never looks for a screen.
			System.setProperty("java.awt.headless", "true");
			// The system class loader is named so the MIDlet runs on the same Main and other
			// classes as the tests, whose static fields are read by reflection below.
			Headless.main(new String[] { "--appclassloader", "system", Main.class.getName() });
			Field instance = Main.class.getDeclaredField("instance");
			instance.setAccessible(true);
			// The MIDlet starts on another thread, so up to 100 tries 50 ms apart wait for it to
			// set instance. If it never does, null is returned and the next call boots again.
			for (int i = 0; i < 100 && main == null; i++) {
				Thread.sleep(50);
				main = (Main) instance.get(null);
			}
		}
		return main;
	}

	static Display display() throws Exception {
		return Display.getDisplay(start());
	}

	/**
	 * Reads the private menu field of the running Main, the list a test starts from.
	 */
	static BackgroundMenu menu() throws Exception {
		Field menu = Main.class.getDeclaredField("menu");
		menu.setAccessible(true);
		return (BackgroundMenu) menu.get(start());
	}

	/**
	 * As after a restart of the program: the settings are read again from the record store.
	 */
	static BackgroundSoundManager restartManager() throws Exception {
		Field instance = BackgroundSoundManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// A null singleton makes the next getInstance build the manager anew. Anyone holding the
		// old one keeps it.
		instance.set(null, null);
		return BackgroundSoundManager.getInstance();
	}

	/**
	 * Waits for a screen of the given type to be shown.
	 */
	static Displayable current(Class type) throws Exception {
		// A null previous matches no screen, so any current screen of the type is returned at
		// once.
		return after(null, type);
	}

	/**
	 * Waits for a screen of the given type, other than previous, to be shown.
	 */
	static Displayable after(Displayable previous, Class type) throws Exception {
		for (int i = 0; i < 100; i++) {
			Displayable d = display().getCurrent();
			if (type.isInstance(d) && d != previous) {
				return d;
			}
			Thread.sleep(50);
		}
		fail("no " + type.getName() + " shown but " + display().getCurrent());
		// fail throws, so this line is never reached; it is there because the method must return a
		// value.
		return null;
	}

	/**
	 * Waits for an alert whose text begins with the given words.
	 */
	static Alert alert(String words) throws Exception {
		for (int i = 0; i < 100; i++) {
			Displayable d = display().getCurrent();
			// Matching only the opening words lets a test ignore the rest of the text.
			if (d instanceof Alert && ((Alert) d).getString().startsWith(words)) {
				return (Alert) d;
			}
			Thread.sleep(50);
		}
		fail("no alert with " + words + " shown but " + display().getCurrent());
		return null;
	}

	static void select(List list, int index) throws Exception {
		// The selection is made first so that a listener reading getSelectedIndex sees the chosen
		// entry.
		list.setSelectedIndex(index, true);
		// The listener runs here on the test thread, not on the emulator's event thread, so its
		// screen changes may show a little later; the waiting methods cover that.
		listener(list).commandAction(List.SELECT_COMMAND, list);
	}

	/**
	 * Presses the first command of the given type on the screen.
	 */
	static void press(Displayable d, int commandType) throws Exception {
		// getCommands and getCommandListener are members of the emulator's Displayable that MIDP
		// does not make public, hence the reflection.
		Vector commands = (Vector) call(d, "getCommands");
		for (int i = 0; i < commands.size(); i++) {
			Command c = (Command) commands.elementAt(i);
			if (c.getCommandType() == commandType) {
				listener(d).commandAction(c, d);
				return;
			}
		}
		// When the screen has no command of the type, nothing is pressed and the test fails.
		fail("no command of type " + commandType);
	}

	private static CommandListener listener(Displayable d) throws Exception {
		return (CommandListener) call(d, "getCommandListener");
	}

	private static Object call(Displayable d, String name) throws Exception {
		// getDeclaredMethod looks only in Displayable itself, so the method must be declared there
		// and not in a subclass.
		Method method = Displayable.class.getDeclaredMethod(name);
		method.setAccessible(true);
		return method.invoke(d);
	}
}
