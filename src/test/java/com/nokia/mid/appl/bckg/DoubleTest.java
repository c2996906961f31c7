/*
 * Checks the doubling cube over whole turns. The phone plays colour 0 against a BlockingPrompt
 * person at colour 1, the controller runs on its own thread, and the tests answer dialogs and
 * press commands through Phone. Most tests end by pressing Back on the board, which leaves the
 * game, and then join the game thread.
 */
package com.nokia.mid.appl.bckg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;

import org.junit.Before;
import org.junit.Test;

public class DoubleTest {

	/**
	 * Black, the phone, is bearing off with fewer checkers left than White: the phone doubles.
	 */
	private static final int[][] PHONE_AHEAD = { { 18, 10, 0 }, { 26, 5, 0 }, { 5, 15, 1 } };

	/**
	 * Both sides home, Black far behind in the race: the phone at its hardest level refuses.
	 */
	private static final int[][] PHONE_BEHIND = { { 18, 15, 0 }, { 0, 15, 1 } };

	private GameController controller;

	@Before
	public void setUp() throws Exception {
		controller = new GameController(Phone.display());
		controller.menu = Phone.menu();
		// No pause, so the phone's moves don't slow the tests.
		controller.delay = 0;
	}

	private Thread begin(int level, int[][] board, int side, Runnable job) {
		GameTest.startAgainstThePhone(controller, level);
		GameTest.setBoard(controller, board);
		controller.side = (byte) side;
		Thread thread = new Thread(job);
		thread.start();
		return thread;
	}

	private Alert offer() throws Exception {
		// Text 16 filled in with 2: at stake 1 the offer doubles to 2.
		return Phone.alert("White, your opponent doubles to 2. Accept?");
	}

	@Test(timeout = 20000)
	public void phoneOffersAndThePersonTakesOnTheDialog() throws Exception {
		Thread game = begin(2, PHONE_AHEAD, 0, controller);
		Phone.press(offer(), Command.OK);
		// The board comes back, at the new stake, with the cube at the one who took it.
		assertEquals(controller.view, Phone.current(GameView.class));
		assertEquals(2, controller.stake);
		assertEquals(1, controller.cubeOwner);
		// Waits until the phone has moved and the person's roll prompt is up, then leaves.
		while (!controller.view.rolling) {
			Thread.sleep(20);
		}
		Phone.press(controller.view, Command.BACK);
		game.join();
	}

	@Test(timeout = 20000)
	public void refusedDoubleEndsTheGameAtTheStakeBefore() throws Exception {
		Thread game = begin(2, PHONE_AHEAD, 0, controller);
		// Cancel refuses the double, so the phone wins at the stake before it.
		Phone.press(offer(), Command.CANCEL);
		game.join();
		assertEquals(0, controller.winner);
		Phone.alert("Black wins: double refused. Points: 1");
	}

	@Test(timeout = 20000)
	public void phoneAnswersThePersonsDoubleByThePosition() throws Exception {
		Thread game = begin(2, PHONE_BEHIND, 1, controller);
		while (!controller.view.rolling) {
			Thread.sleep(20);
		}
		// SCREEN is the Double command; the hard phone refuses, so White wins and the stake stays
		// 1.
		Phone.press(controller.view, Command.SCREEN);
		game.join();
		assertEquals(1, controller.winner);
		assertEquals(1, controller.stake);

		// The easy phone takes any double, and the cube is its own.
		game = begin(0, PHONE_BEHIND, 1, controller);
		while (!controller.view.rolling) {
			Thread.sleep(20);
		}
		Phone.press(controller.view, Command.SCREEN);
		// selecting shows that the taken double led on to the person's roll and move.
		while (!controller.view.selecting) {
			Thread.sleep(20);
		}
		assertEquals(2, controller.stake);
		assertEquals(0, controller.cubeOwner);
		Phone.press(controller.view, Command.BACK);
		game.join();
	}

	@Test
	public void normalPhoneAtSixteenAnswersAsTheHardOne() {
		GameTest.startAgainstThePhone(controller, 1);
		// Even in the race of the opening, the hard phone takes a double.
		assertTrue(controller.stages[0].accepts(controller.cells, 16));
	}

	@Test(timeout = 20000)
	public void onlyTheCubesOwnerMayDoubleNext() throws Exception {
		Thread turn = begin(2, PHONE_AHEAD, 0, new Runnable() {
			public void run() {
				// With the cube at White, Black may not double, so the phone just rolls and plays;
				// the turn passes to White and the stake stays 1.
				controller.cubeOwner = 1;
				controller.playTurn();
			}
		});
		turn.join();
		assertEquals(1, controller.side);
		assertEquals(1, controller.stake);

		// Now the cube is Black's while White is to move, so the Double command is ignored and the
		// roll prompt stays up.
		controller.cubeOwner = 0;
		turn = new Thread(controller);
		turn.start();
		while (!controller.view.rolling) {
			Thread.sleep(20);
		}
		Phone.press(controller.view, Command.SCREEN);
		Thread.sleep(100);
		assertTrue(controller.view.rolling);
		assertEquals(1, controller.stake);
		Phone.press(controller.view, Command.BACK);
		turn.join();
	}
}
