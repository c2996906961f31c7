/*
 * Drives the application's menus from an implicit List: the main menu opens two start menus, a
 * sound setting, a level choice and a help screen. Every sub-screen is shown through showScreen,
 * which stacks the screen it replaces. commandAction routes each command to a handler chosen by
 * its source screen, then pops back on the back command. Before a start menu is built, loadRecord
 * looks up a saved record so the menu can offer resuming. The GameController is then set up with
 * start or restoreState and run on a new thread.
 */
package com.nokia.mid.appl.bckg;

import java.util.Stack;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

/**
 * Main class for displaying the main menu.
 * 
 */class BackgroundMenu extends List implements CommandListener,
		Runnable {

	/**
	 * Both commands have empty labels, and the same two instances are added to every sub-screen,
	 * so the handlers recognise them by identity.
	 */
	private Command backCommand, doneCommand;

	private Form infoForm;

	private List difficultyList, optionsList, actionList, toggleMenuList,
			soundList;

	private TextBox nameBox;

	/**
	 * Holds the screens replaced by showScreen. Each showScreen must be matched by exactly one
	 * pop, from goBack or from the alert in applyToggle or handleLevelChoice, or the stack stops
	 * matching what is on screen.
	 */
	private Stack history;

	private Display display;

	/**
	 * Source screen of the last command that commandAction accepted.
	 */
	private Displayable lastDisplayable;

	private GameController worker;

	/**
	 * Set together by loadRecord. A null recordData means there is no saved game: the start menus
	 * then leave out their first entry, and their handlers shift the index to make up for it.
	 */
	private byte[] recordData;
	private int recordId;

	/**
	 * applyToggle changes a setting only when this is 0, its default value.
	 */
	private int mode;

	public BackgroundMenu(Main main, GameController worker) {

		super(Strings.getString(4), Choice.IMPLICIT);
		this.display = Display.getDisplay(main);
		this.history = new Stack();
		this.worker = worker;
		backCommand = new Command("", Command.BACK, 1);
		doneCommand = new Command("", Command.OK, 1);
		// Entry order must match cases 0 to 3 in handleMainMenu.
		append(Strings.getString(36), null);
		append(Strings.getString(51), null);
		append(Strings.getString(47), null);
		append(Strings.getString(22), null);
		setCommandListener(this);
		addCommand(this.backCommand);

	}

	/**
	 * CommandListener interface implementation.
	 */
	public void commandAction(Command c, Displayable d) {

		// A command from the same screen as the previous accepted command is ignored, which drops
		// a repeated press before the screen changes. The next accepted command must come from a
		// different screen.
		synchronized (this) {
			if (d == lastDisplayable) {
				return;
			} else {
				lastDisplayable = d;
			}

			if (d == this) {
				handleMainMenu(c, getSelectedIndex());

			} else if (d == soundList) {
				applyToggle(c, soundList.getSelectedIndex());

			} else if (d == optionsList) {
				handleSlotMenu(c, optionsList.getSelectedIndex());

			} else if (d == actionList) {
				handleActionMenu(c, actionList.getSelectedIndex());

			} else if (d == this.difficultyList) {
				handleLevelChoice(c, difficultyList.getSelectedIndex());

			} else if (d == this.infoForm) {
				handleInfoCommand(c);

			} else if (d == toggleMenuList) {
				showSoundOptions(c, this.toggleMenuList.getSelectedIndex());
			}

			// Back is handled after the dispatch. On the main menu nothing is popped, because
			// handleMainMenu exits there instead.
			if (c == backCommand && d != this) {
				goBack();
			}
		}
	}

	/**
	 * Hands the display and the text of nameBox to the worker, so nameBox must exist before this
	 * runs. The worker is configured before its thread starts.
	 */
	public void run() {

		Object[] misc = new Object[6];
		misc[0] = this.display;
		misc[1] = nameBox.getString();
		misc[2] = null;
		misc[5] = "";

		worker.start(recordId, (byte) 1, null, null, (byte) 0,
				(byte) 2, null, misc);
		startWorker();
	}

	public void showScreen(Displayable d) {

		history.push(this.display.getCurrent());
		display.setCurrent(d);
	}

	/**
	 * java.util.Stack.pop throws EmptyStackException on an empty stack, so this is only valid for
	 * screens reached through showScreen.
	 */
	public void goBack() {

		display.setCurrent((Displayable) history.pop());
	}

	private void showOptionsMenu() {

		// The optional saved-game entry goes first, so the handler's index shift lines up with it.
		optionsList = new List(Strings.getString(4), Choice.IMPLICIT);
		if (recordData != null) {
			optionsList.append(Strings.getString(8), null);
		}
		optionsList.append(Strings.getString(30), null);
		optionsList.append(Strings.getString(24), null);
		optionsList.setCommandListener(this);
		optionsList.addCommand(backCommand);
		showScreen(optionsList);
	}

	private void showActionMenu() {

		actionList = new List(Strings.getString(4), Choice.IMPLICIT);

		if (recordData != null) {
			actionList.append(Strings.getString(8), null);
		}

		actionList.append(Strings.getString(30), null);

		actionList.setCommandListener(this);
		actionList.addCommand(backCommand);

		showScreen(actionList);
	}

	public void showSoundMenu() {

		toggleMenuList = new List(Strings.getString(4), Choice.IMPLICIT);
		toggleMenuList.append(Strings.getString(17), null);
		toggleMenuList.setCommandListener(this);
		toggleMenuList.addCommand(backCommand);
		showScreen(toggleMenuList);
	}

	private void showLevelMenu() {

		difficultyList = new List(Strings.getString(4), Choice.IMPLICIT);
		difficultyList.append(Strings.getString(18), null);
		difficultyList.append(Strings.getString(27), null);
		difficultyList.append(Strings.getString(9), null);

		// Preselects the stored level, which relies on the entries being in level order 0, 1, 2.
		difficultyList.setSelectedIndex(BackgroundSoundManager.getInstance()
				.getLevel(), true);
		difficultyList.setCommandListener(this);
		difficultyList.addCommand(backCommand);
		showScreen(difficultyList);
	}

	private void applyToggle(Command c, int selectedIndex) {

		if (c == List.SELECT_COMMAND) {
			BackgroundSoundManager manager = BackgroundSoundManager
					.getInstance();

			// Index 0 is the "on" entry, because showSoundOptions appends the string shown for
			// "on" first.
			boolean state = selectedIndex == 0;

			String infoText = state ? Strings.getString(33) : Strings
					.getString(32);

			switch (mode) {
			case 0:
				manager.setEnabled(state);
				break;
			default:
				break;
			}

			manager.saveSettings();
			Alert info = new Alert(Strings.getString(17), infoText, null,
					AlertType.CONFIRMATION);
			info.setTimeout(1500);
			// The alert stays for 1500 ms, then the popped screen is shown. This pop takes the
			// place of goBack, so selecting an entry leaves the sound list exactly as Back would.
			display.setCurrent(info, (Displayable) history.pop());
		}
	}

	private void showSoundOptions(Command c, int selectedIndex) {

		if (c == List.SELECT_COMMAND) {

			soundList = new List(Strings.getString(17), Choice.IMPLICIT);

			soundList.append(Strings.getString(33), null);
			soundList.append(Strings.getString(32), null);

			if (BackgroundSoundManager.getInstance().isEnabled()) {
				soundList.setSelectedIndex(0, true);
			} else {
				soundList.setSelectedIndex(1, true);
			}
			soundList.setCommandListener(this);
			soundList.addCommand(backCommand);

			showScreen(soundList);
		}
	}

	private void handleMainMenu(Command c, int selectedIndex) {

		if (c == List.SELECT_COMMAND) {

			switch (selectedIndex) {
			case 0:
				// loadRecord must run before the menu is built, because the menu reads recordData.
				loadRecord((byte) 0, (byte) 1);
				showOptionsMenu();
				break;

			case 1:
				loadRecord((byte) 0, (byte) 0);
				showActionMenu();
				break;

			case 2:
				showSoundMenu();
				break;

			case 3:
				showHelp();
				break;

			default:
				break;
			}

		} else if (c == backCommand) {
			Main.exit();
		}
	}

	private void handleSlotMenu(Command c, int selectedIndex) {

		// without a saved game the first entry is missing
		if (recordData == null) {
			// With no save, the first visible entry (index 0) becomes case 1 and starts a new
			// game; with a save, index 0 resumes it.
			selectedIndex++;
		}

		if (c == List.SELECT_COMMAND) {
			switch (selectedIndex) {
			case 0:
				worker.restoreState(recordId, recordData);
				startWorker();
				break;

			case 1:
				Object[] misc = new Object[1];
				misc[0] = new Byte(BackgroundSoundManager.getInstance()
						.getLevel());
				// The worker is configured before the choice is confirmed. If there is a save, it
				// only starts when Done is pressed on the info form; Back leaves it configured but
				// not started.
				worker.start(recordId, (byte) 1, null, null, (byte) 0,
						(byte) 1, null, misc);

				if (recordData == null) {
					startWorker();
				} else {
					showInfoForm();
				}
				break;

			case 2:
				showLevelMenu();
				break;

			default:
				break;
			}
		}
	}

	private void handleActionMenu(Command c, int selectedIndex) {

		// without a saved game the first entry is missing
		if (recordData == null) {
			// Same shift as in handleSlotMenu: without a save, index 0 maps to case 1.
			selectedIndex++;
		}

		if (c == List.SELECT_COMMAND) {
			switch (selectedIndex) {
			case 0:
				worker.restoreState(recordId, recordData);
				startWorker();
				break;

			case 1:
				worker.start(recordId, (byte) 1, null, null, (byte) 0,
						(byte) 0, null, null);

				if (recordData == null) {
					startWorker();
				} else {
					showInfoForm();
				}
				break;

			default:
				break;
			}
		}
	}

	private void showHelp() {

		Form form = new Form(Strings.getString(4));
		form.append(Strings.getString(0) + " " + Strings.getString(1));
		form.addCommand(backCommand);
		form.setCommandListener(this);
		showScreen(form);
	}

	private void handleLevelChoice(Command c, int selectedIndex) {

		if (c == List.SELECT_COMMAND) {

			BackgroundSoundManager manager = BackgroundSoundManager
					.getInstance();
			String diff = null;

			switch (selectedIndex) {
			case 0:
				diff = Strings.getString(18);
				break;

			case 1:
				diff = Strings.getString(27);
				break;

			case 2:
				diff = Strings.getString(9);
				break;

			default:
				break;
			}

			// The list index is stored directly as the level. An index outside 0 to 2 would still
			// be stored, but with a null alert text.
			manager.setLevel((byte) selectedIndex);
			manager.saveSettings();

			Alert info = new Alert("", diff, null, AlertType.CONFIRMATION);

			info.setTimeout(1500);
			display.setCurrent(info, (Displayable) history.pop());
		}
	}

	private void handleInfoCommand(Command c) {

		if (c == this.doneCommand) {
			// Back on this form is handled by commandAction through goBack.
			startWorker();
		}
	}

	private void showInfoForm() {
		infoForm = new Form(Strings.getString(53));
		infoForm.append(Strings.getString(26));
		infoForm.setCommandListener(this);
		infoForm.addCommand(doneCommand);
		infoForm.addCommand(backCommand);
		showScreen(infoForm);
	}

	private void loadRecord(byte type1, byte type2) {
		BackgroundSoundManager manager = BackgroundSoundManager.getInstance();
		// A negative id means no record for these player types. recordData is then cleared so an
		// earlier save is not offered.
		recordId = manager.findRecordId(type1, type2);
		if (recordId > -1) {
			recordData = manager.readRecord(recordId);
		} else {
			recordData = null;
		}
	}

	private void startWorker() {
		// Each call starts a new thread on the same worker instance.
		new Thread(worker).start();
	}

}
