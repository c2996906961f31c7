/*
 * Tests GameController against the rules of play: whole games to the end, key-driven moves through
 * GameView and BlockingPrompt, hits, entering from the bar, doubles, passed turns, and bearing off
 * with scoring. Boards are set row by row with setBoard(). The phone plays colour 0 at a chosen
 * level, and colour 1 is either the person or the FirstMove player.
 */
package com.nokia.mid.appl.bckg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.appl.bckg.s.BackgammonPlayer;
import com.nokia.mid.appl.bckg.s.BlockingPrompt;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class GameTest {

	private GameController controller;

	/**
	 * Plays colour 1 with the first move of the table, checking fifteen checkers a side on each of
	 * its turns.
	 */
	static class FirstMove extends Stage {

		FirstMove() {
			// Built without a board screen.
			super(null, (byte) 1);
		}

		public byte[][] nextMove(byte[][] cells, Track track) {
			// Checking the counts on every move shows that applyMove neither loses nor copies a
			// checker, hits and bar included.
			assertEquals(15, count(cells, 0));
			assertEquals(15, count(cells, 1));
			byte[][][] table = track.getMoveTable();
			// Scans rows 0 to 25, the points and the bars, and slots 0 to 4. It returns the first
			// slot with a destination, or {null} when there is none, which ends the turn.
			for (byte row = 0; row < 26; row++) {
				for (byte slot = 0; slot < 5; slot++) {
					if (table[row][slot][0] > -1) {
						// Flag 1, then from, the table's destination and the slot, as
						// Stage.nextMove describes.
						return new byte[][] { { 1, row, table[row][slot][0], slot } };
					}
				}
			}
			return new byte[][] { null };
		}

		public boolean accepts(byte[][] cells, int number) {
			return true;
		}
	}

	static int count(byte[][] cells, int colour) {
		int n = 0;
		// Counts the bars and borne-off rows too; empty rows have colour -1 and never match.
		for (int i = 0; i < 28; i++) {
			if (cells[i][1] == colour) {
				n += cells[i][0];
			}
		}
		return n;
	}

	@Before
	public void setUp() throws Exception {
		controller = new GameController(Phone.display());
		controller.menu = Phone.menu();
		controller.delay = 0;
	}

	static void startAgainstThePhone(GameController controller, int level) {
		// recordId -1 leaves nothing to delete at the end. type1 0 makes colour 1 the person, and
		// type2 1 makes colour 0 the phone at the given level.
		controller.start(-1, (byte) 1, null, null, (byte) 0, (byte) 1, null,
				new Object[] { new Byte((byte) level) });
	}

	/**
	 * An empty board with the given rows set as {row, count, colour}.
	 */
	static void setBoard(GameController controller, int[][] rows) {
		// First clears all 28 rows, bars and borne-off rows included, to count 0 and colour -1.
		for (int i = 0; i < 28; i++) {
			controller.cells[i][0] = 0;
			controller.cells[i][1] = -1;
		}
		for (int i = 0; i < rows.length; i++) {
			controller.cells[rows[i][0]][0] = (byte) rows[i][1];
			controller.cells[rows[i][0]][1] = (byte) rows[i][2];
		}
	}

	@Test(timeout = 60000)
	public void wholeGamesAgainstThePhoneEndAtEveryLevel() throws Exception {
		for (int level = 0; level < 3; level++) {
			startAgainstThePhone(controller, level);
			assertTrue(controller.stages[0] instanceof BackgammonPlayer);
			// White plays its first legal move every turn, so at every level the game must reach
			// its end.
			controller.stages[1] = new FirstMove();
			controller.run();
			// The winner's borne-off row, 26 plus its colour, holds all fifteen checkers.
			assertTrue(controller.cells[26 + controller.winner][0] == 15);
			assertEquals(15, count(controller.cells, 0));
			assertEquals(15, count(controller.cells, 1));
			// The result alert from finish() must be shown.
			Phone.alert(controller.winner == 0 ? "Black wins" : "White wins");
		}
	}

	@Test(timeout = 20000)
	public void personMovesWithTheKeysThroughBlockingPrompt() throws Exception {
		startAgainstThePhone(controller, 1);
		controller.side = 1;
		// A preset roll of 6 and 3 skips the roll prompt, since playTurn rolls only when track is
		// null.
		controller.track = new Route2(controller.cells, (byte) 1, (byte) 6, (byte) 3);
		Thread game = new Thread(controller);
		game.start();
		GameView view = controller.view;
		// Waits for the cursor to come up before pressing keys.
		while (!view.selecting) {
			Thread.sleep(20);
		}
		int fire = view.getKeyCode(Canvas.FIRE), right = view.getKeyCode(Canvas.RIGHT);
		// Picked and put back on its own point: nothing moves.
		view.keyPressed(fire);
		view.keyPressed(fire);
		// Point 5 still holds its five White checkers.
		assertEquals(5, controller.cells[5][0]);
		// Picked again, moved with the 3 from point 5 to point 2.
		view.keyPressed(fire);
		view.keyPressed(right);
		view.keyPressed(fire);
		// The move is made on the game thread, so the test waits for point 2 to fill.
		while (controller.cells[2][0] == 0) {
			Thread.sleep(20);
		}
		assertEquals(4, controller.cells[5][0]);
		assertEquals(1, controller.cells[2][1]);
		// The 3 was the second die, so its value drops to 0 while the 6 stays at 1.
		assertEquals(0, ((Route2) controller.track).getSecondRemaining());
		assertEquals(1, ((Route2) controller.track).getRemaining());
		while (!view.selecting) {
			Thread.sleep(20);
		}
		// Leaving in the middle of the turn saves the game and brings back the menu.
		Phone.press(view, javax.microedition.lcdui.Command.BACK);
		game.join();
		assertEquals(Phone.menu(), Phone.current(BackgroundMenu.class));
	}

	@Test(timeout = 10000)
	public void selectionOrLeaveBeforeThePromptWaitsIsKept() {
		startAgainstThePhone(controller, 0);
		controller.track = new Route2(controller.cells, (byte) 1, (byte) 6, (byte) 3);
		BlockingPrompt prompt = (BlockingPrompt) controller.stages[1];
		// A move confirmed before nextMove waits is returned by it: from 5 to 2 with slot 2, the
		// 3.
		prompt.update((byte) 5, (byte) 2, (byte) 2, true);
		byte[] move = prompt.nextMove(controller.cells, controller.track)[0];
		assertEquals(5, move[1]);
		assertEquals(2, move[2]);
		// A reset with no call waiting still makes the next nextMove return null, as it does when
		// the person leaves.
		prompt.reset();
		assertNull(prompt.nextMove(controller.cells, controller.track));
	}

	@Test
	public void cursorStaysWhenNoPointHasAMove() {
		startAgainstThePhone(controller, 0);
		// White is on its bar, row 25, and Black holds points 18 to 23 with two each; White enters
		// counting down from 24, so the 4 lands on 20 and the 2 on 22, both closed.
		setBoard(controller, new int[][] { { 25, 1, 1 }, { 18, 2, 0 }, { 19, 2, 0 }, { 20, 2, 0 },
				{ 21, 2, 0 }, { 22, 2, 0 }, { 23, 2, 0 } });
		ScrollRing ring = new ScrollRing(controller.cells);
		ring.setSlots(new Route2(controller.cells, (byte) 1, (byte) 4, (byte) 2).getMoveTable());
		ring.jumpTo((byte) 0);
		ring.moveNext();
		ring.movePrevious();
		// With no row to step to, both moves keep the cursor at 0.
		assertEquals(0, ring.getCurrentRow());
		// Drawing the cursor with no rows must not throw.
		ring.draw(Image.createImage(176, 176).getGraphics());
	}

	@Test
	public void phoneHitsABlotInItsFirstQuarter() {
		startAgainstThePhone(controller, 0);
		// The blot on 2 is behind Black's rearmost checkers; the one on 4 is hit from 1 with the 3.
		setBoard(controller, new int[][] { { 1, 2, 0 }, { 18, 13, 0 }, { 2, 1, 1 }, { 4, 1, 1 },
				{ 10, 13, 1 } });
		Track track = new Route2(controller.cells, (byte) 0, (byte) 3, (byte) 5);
		byte[] move = controller.stages[0].nextMove(controller.cells, track)[0];
		assertEquals(1, move[1]);
		assertEquals(4, move[2]);
	}

	@Test
	public void hitGoesToTheBarAndEntersAgain() {
		startAgainstThePhone(controller, 0);
		// Black on point 0 and a White blot on point 3; slot 1 is the first die, the 3, so the
		// checker goes from 0 to 3.
		setBoard(controller, new int[][] { { 0, 1, 0 }, { 3, 1, 1 } });
		controller.side = 0;
		controller.track = new Route2(controller.cells, (byte) 0, (byte) 3, (byte) 5);
		assertTrue(controller.applyMove((byte) 0, (byte) 1));
		// The blot is now on colour 1's bar, row 25, and the emptied point 0 has colour -1.
		assertEquals(0, controller.cells[3][1]);
		assertEquals(1, controller.cells[25][0]);
		assertEquals(1, controller.cells[25][1]);
		assertEquals(-1, controller.cells[0][1]);

		controller.side = 1;
		controller.track = new Route2(controller.cells, (byte) 1, (byte) 4, (byte) 2);
		// White enters from row 25 with the 4 onto point 20, which uses up the first die.
		assertTrue(controller.applyMove((byte) 25, (byte) 1));
		assertEquals(1, controller.cells[20][0]);
		assertEquals(1, controller.cells[20][1]);
		assertEquals(0, controller.cells[25][0]);
		assertEquals(0, ((Route2) controller.track).getRemaining());
	}

	@Test
	public void equalDiceGiveFourMoves() {
		startAgainstThePhone(controller, 0);
		controller.side = 1;
		// A double of 2 for White; slot 0 takes each of the four uses, every one from 12 to 10.
		AltRoute four = new AltRoute(controller.cells, (byte) 1, (byte) 2, (byte) 4);
		controller.track = four;
		for (int i = 0; i < 4; i++) {
			assertFalse(four.isFinished());
			assertTrue(controller.applyMove((byte) 12, (byte) 0));
		}
		assertTrue(four.isFinished());
		// Point 12 started with five checkers, so one is left and four stand on 10.
		assertEquals(1, controller.cells[12][0]);
		assertEquals(4, controller.cells[10][0]);
	}

	@Test
	public void turnPassesWhenNoCheckerCanEnter() {
		startAgainstThePhone(controller, 0);
		setBoard(controller, new int[][] { { 25, 1, 1 }, { 18, 2, 0 }, { 19, 2, 0 }, { 20, 2, 0 },
				{ 21, 2, 0 }, { 22, 2, 0 }, { 23, 2, 0 } });
		controller.side = 1;
		controller.track = new Route2(controller.cells, (byte) 1, (byte) 4, (byte) 2);
		// The 4 and the 2 both land on points Black holds, so there is no move.
		assertFalse(controller.track.hasMove());
		// delay is 0, so the pause for the passed roll returns at once; the turn still passes.
		controller.playTurn();
		assertEquals(0, controller.side);
		assertNull(controller.track);
		assertEquals(1, controller.cells[25][0]);
	}

	@Test(timeout = 10000)
	public void bearingOffTheLastCheckerWinsAndScores() throws Exception {
		startAgainstThePhone(controller, 0);
		// White has one checker on point 0 and fourteen borne off; all fifteen Black checkers sit
		// on point 2, in White's home.
		setBoard(controller, new int[][] { { 0, 1, 1 }, { 27, 14, 1 }, { 2, 15, 0 } });
		controller.stages[1] = new FirstMove() {
			public byte[][] nextMove(byte[][] cells, Track track) {
				// Bears off from 0 with slot 1, the die of 1; the move table gives row 27 as the
				// destination.
				return new byte[][] { { 1, 0, 27, 1 } };
			}
		};
		controller.side = 1;
		// Preset dice let run() play White's turn without a roll prompt.
		controller.track = new Route2(controller.cells, (byte) 1, (byte) 1, (byte) 2);
		controller.stake = 2;
		controller.run();
		assertEquals(15, controller.cells[27][0]);
		// White's win ends run() through finish().
		assertEquals(1, controller.winner);
		// Black still has checkers in White's home: a backgammon, three times the stake.
		Phone.alert("White wins: backgammon. Points: 6");
	}
}
