/*
 * Asks a yes or no question on a modal alert and hands the answer to a waiting thread. ask()
 * queues run() on the event thread, which remembers the current screen and shows the alert.
 * commandAction() records the pressed command and wakes ask(), which restores the remembered
 * screen. ask() must not run on the event thread, since run() and commandAction() both need that
 * thread while ask() waits.
 */
package com.nokia.mid.appl.bckg;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * A yes or no question. ask() blocks the calling thread until the person answers, then shows the
 * screen that was there before.
 */
public class AlertDialog implements CommandListener, Runnable {

	private Display display;

	private Alert alert;

	private Command yesCommand, noCommand;

	/**
	 * Null while ask() waits; commandAction() sets it to the pressed command.
	 */
	private Command answer;

	private Displayable previous;

	public AlertDialog(Display display, String title, String text, String yes, String no) {
		this.display = display;
		alert = new Alert(title, text, null, AlertType.CONFIRMATION);
		// The alert stays up until a command is pressed; OK answers yes and CANCEL answers no.
		alert.setTimeout(Alert.FOREVER);
		yesCommand = new Command(yes, Command.OK, 1);
		noCommand = new Command(no, Command.CANCEL, 1);
		alert.addCommand(yesCommand);
		alert.addCommand(noCommand);
		// A listener on an Alert replaces its default dismissal, so every press reaches
		// commandAction().
		alert.setCommandListener(this);
	}

	public synchronized boolean ask() {
		answer = null;
		// Queued behind the screens already asked for, so that the last of them is given back.
		display.callSerially(this);
		while (answer == null) {
			try {
				wait();
			} catch (InterruptedException e) {
				// An interrupt leaves answer null, so ask() still restores the screen and returns
				// false.
				break;
			}
		}
		display.setCurrent(previous);
		return answer == yesCommand;
	}

	public void run() {
		previous = display.getCurrent();
		display.setCurrent(alert);
	}

	public synchronized void commandAction(Command c, Displayable d) {
		answer = c;
		notify();
	}
}
