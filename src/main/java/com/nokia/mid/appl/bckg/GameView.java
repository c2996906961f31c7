/*
 * Paints the board from the controller's cells and track, and turns keys and commands into game
 * input. The game thread blocks in awaitRoll() until fire, the Double command or leaving ends the
 * wait. For moves, enableSelection() loads the move table into a ScrollRing cursor; the keys move
 * it and fire() passes the confirmed move to the StateListener. The rolling, mayDouble and
 * doubling flags are shared between the game thread and the event thread under this object's
 * monitor.
 */
package com.nokia.mid.appl.bckg;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The board screen. Points 0-11 run along the bottom from the left, 12-23 along the top from the
 * right; the bars stand in the middle column and the borne-off checkers at the left edge. The
 * cursor is a ScrollRing over the rows that have a move.
 */
public class GameView extends Canvas implements CommandListener {

	private GameController controller;

	private BackgroundSoundManager manager;

	/**
	 * The layout metrics of res.dat, the same ones ScrollRing reads.
	 */
	private int[] metrics;

	private ScrollRing ring;

	/**
	 * Receives each confirmed move as from, to and slot.
	 */
	private StateListener listener;

	/**
	 * selecting lets the arrow keys move the cursor, rolling marks a waiting awaitRoll(), and
	 * doubling carries that call's answer.
	 */
	boolean selecting, rolling, mayDouble, doubling;

	private Command leaveCommand, doubleCommand;

	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public GameView(GameController controller) {
		this.controller = controller;
		manager = BackgroundSoundManager.getInstance();
		metrics = manager.getIndexTable();
		// The ring is built over the array the controller changes, so controller.cells must
		// already be set.
		ring = new ScrollRing(controller.cells);
		leaveCommand = new Command(Strings.getString(61), Command.BACK, 1);
		doubleCommand = new Command(Strings.getString(62), Command.SCREEN, 1);
		addCommand(leaveCommand);
		addCommand(doubleCommand);
		setCommandListener(this);
	}

	public void setStateListener(StateListener listener) {
		this.listener = listener;
	}

	/**
	 * Puts the cursor on the rows that have a move with the dice of the turn.
	 */
	public void enableSelection() {
		// Needs a rolled track; the cursor starts at position 0.
		ring.setSlots(controller.track.getMoveTable());
		ring.jumpTo((byte) 0);
		selecting = true;
		repaint();
	}

	public void disableSelection() {
		selecting = false;
		ring.clearState();
	}

	public void refresh() {
		repaint();
	}

	/**
	 * Blocks the game thread until the person rolls with fire, or offers a double with its command
	 * where mayDouble allows it, or leaves the game. True when a double is offered.
	 */
	synchronized boolean awaitRoll(boolean mayDouble) {
		this.mayDouble = mayDouble;
		doubling = false;
		rolling = true;
		repaint();
		// The wait also ends when leave() sets leaving and wake() notifies, or when the thread is
		// interrupted.
		while (rolling && !controller.leaving) {
			try {
				wait();
			} catch (InterruptedException e) {
				break;
			}
		}
		// Cleared here as well, because a leave ends the wait with rolling still true.
		rolling = false;
		repaint();
		// False unless the Double command ended the wait.
		return doubling;
	}

	synchronized void wake() {
		notify();
	}

	public void commandAction(Command c, Displayable d) {
		if (c == leaveCommand) {
			// Runs on the event thread; the game thread then sees leaving and saves.
			controller.leave();
		} else if (c == doubleCommand) {
			synchronized (this) {
				// A Double pressed outside the roll prompt, or while the cube is the other side's,
				// is ignored.
				if (rolling && mayDouble) {
					doubling = true;
					rolling = false;
					notify();
				}
			}
		}
	}

	protected void keyPressed(int keyCode) {
		int action = getGameAction(keyCode);
		synchronized (this) {
			// While the roll prompt waits, every key except fire is ignored.
			if (rolling) {
				if (action == FIRE) {
					rolling = false;
					notify();
				}
				return;
			}
		}
		if (!selecting) {
			return;
		}
		// Right and down step the cursor forward; left and up step it back.
		if (action == RIGHT || action == DOWN) {
			ring.moveNext();
		} else if (action == LEFT || action == UP) {
			ring.movePrevious();
		} else if (action == FIRE) {
			fire();
		}
		repaint();
	}

	/**
	 * Fire picks the checker under the cursor, puts it back when the cursor is on its own row, or
	 * moves it to the row the cursor is on.
	 */
	private void fire() {
		if (!ring.isActive()) {
			ring.activate();
		} else if (ring.getPending() == -1) {
			// With nothing pending, the move table is reloaded and the saved row is selected as
			// both ends, which undoes the pick.
			byte row = ring.saveState()[0];
			ring.setSlots(controller.track.getMoveTable());
			ring.selectRow(row, row);
		} else {
			byte[] state = ring.saveState();
			// The saved state gives from, to and slot, in that order.
			listener.update(state[0], state[1], state[2], true);
		}
	}

	protected void paint(Graphics g) {
		int[] m = metrics;
		byte[][] cells = controller.cells;
		// Positions come from metrics. Frame indices pick images from the manager, and 3 plus a
		// colour is that colour's checker.
		g.setColor(0x006000);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setFont(font);
		manager.drawFrame(g, (byte) 2, m[1], m[2]);
		manager.drawFrame(g, (byte) 2, m[1], m[20] / 2);
		for (int row = 0; row < 24; row++) {
			int x = pointX(row);
			boolean top = row > 11;
			manager.drawFrame(g, (byte) (row % 2), x, top ? m[2] : m[20] - m[2] - m[7]);
			int y = 0;
			// At most five checkers are drawn on a point; y is left at the last one, so a larger
			// count is written over it.
			for (int k = 0; k < cells[row][0] && k < 5; k++) {
				y = top ? m[2] + k * (m[5] + m[23]) : m[20] - m[2] - (k + 1) * m[5] - k * m[23];
				manager.drawFrame(g, (byte) (3 + cells[row][1]), x + m[12], y);
			}
			if (cells[row][0] > 5) {
				// Count text is white on colour 0's checkers and black on colour 1's.
				drawNumber(g, cells[row][0], x + m[4] / 2, y, cells[row][1] == 0 ? 0xffffff : 0);
			}
		}
		// Row 25, colour 1's bar, is drawn at the top and row 24 at the bottom.
		drawStack(g, cells, 25, m[1] + (m[6] - m[5]) / 2, m[27] + m[25] + m[26]);
		drawStack(g, cells, 24, m[1] + (m[6] - m[5]) / 2, m[20] - m[27] - m[25] - m[26] - m[5]);
		manager.drawFrame(g, (byte) 6, 1, m[2]);
		manager.drawFrame(g, (byte) 6, 1, m[20] - m[2] - m[14]);
		// Rows 26 and 27 hold the borne-off counts of colours 0 and 1.
		drawNumber(g, cells[26][0], 7, m[2] + 2, 0xffffff);
		drawNumber(g, cells[27][0], 7, m[20] - m[2] - 14, 0xffffff);
		drawTurn(g);
		ring.draw(g);
	}

	private void drawTurn(Graphics g) {
		int[] m = metrics;
		Track track = controller.track;
		int x = m[13];
		manager.drawFrame(g, (byte) (3 + controller.side), x, m[8] + 1);
		x += m[9] + 4;
		if (track instanceof Route2) {
			Route2 route = (Route2) track;
			// A Route2 die is drawn while its remaining value is 1, and x moves on after each
			// drawn die.
			if (route.getRemaining() == 1) {
				x = drawDie(g, route.getFirst(), x);
			}
			if (route.getSecondRemaining() == 1) {
				drawDie(g, route.getSecond(), x);
			}
		} else if (track instanceof AltRoute) {
			AltRoute alt = (AltRoute) track;
			// A double draws its die once per use left, so four times just after the roll.
			for (int i = 0; i < alt.getRemaining(); i++) {
				x = drawDie(g, alt.getFirst(), x);
			}
		}
		g.setColor(0xffffff);
		g.drawString(Strings.getStringWithArgs(64, new String[] { Integer
				.toString(controller.stake) }), m[3], m[8] - 12, Graphics.TOP | Graphics.LEFT);
		if (rolling) {
			g.drawString(Strings.getString(63), m[3], m[8] + 4, Graphics.TOP | Graphics.LEFT);
		}
	}

	private int drawDie(Graphics g, int value, int x) {
		manager.drawFrame(g, (byte) 5, x, metrics[8]);
		drawNumber(g, value, x + metrics[9] / 2, metrics[8], 0);
		// Returns the x for the next die, two pixels past this one.
		return x + metrics[9] + 2;
	}

	private void drawStack(Graphics g, byte[][] cells, int row, int x, int y) {
		// An empty bar draws nothing.
		if (cells[row][0] > 0) {
			manager.drawFrame(g, (byte) (3 + cells[row][1]), x, y);
			drawNumber(g, cells[row][0], x + metrics[5] / 2, y, cells[row][1] == 0 ? 0xffffff : 0);
		}
	}

	private void drawNumber(Graphics g, int value, int x, int y, int colour) {
		g.setColor(colour);
		g.drawString(Integer.toString(value), x, y - 1, Graphics.TOP | Graphics.HCENTER);
	}

	private int pointX(int row) {
		// The top row runs right to left, so rows 11 and 12 share column 11 and row 23 takes
		// column 0; for example, row 13 is column 10.
		int column = row < 12 ? row : 23 - row;
		int x = metrics[3] + column * metrics[10];
		// Columns 6 to 11 are shifted right by metrics[6] to leave room for the middle column.
		if (column > 5) {
			x += metrics[6];
		}
		return x;
	}
}
