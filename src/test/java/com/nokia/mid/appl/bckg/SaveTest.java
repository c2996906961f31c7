/*
 * Checks that a game left with Back is saved to the record store and comes back whole, and that
 * the game's end removes the save. The first test builds a game against the phone by hand and runs
 * its loop on a second thread until the player is asked to act. It then leaves and restores the
 * saved record into a new controller. The second test works only the menus, with a two-player
 * game. leave waits without a limit, so each test carries a timeout.
 */
package com.nokia.mid.appl.bckg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.appl.bckg.s.BackgammonPlayer;
import com.nokia.mid.appl.bckg.s.BlockingPrompt;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class SaveTest {

	/**
	 * Backs out only once the view waits for the player, rolling or choosing a move, so the game
	 * is left where it stops for input.
	 */
	private static void leave(GameView view) throws Exception {
		while (!view.rolling && !view.selecting) {
			Thread.sleep(20);
		}
		Phone.press(view, Command.BACK);
	}

	@Test(timeout = 20000)
	public void leftGameContinuesWithEverythingAndItsEndRemovesTheSave() throws Exception {
		BackgroundSoundManager manager = BackgroundSoundManager.getInstance();
		// The restored phone player's kind is checked against this level 2 below.
		manager.setLevel((byte) 2);
		GameController controller = new GameController(Phone.display());
		controller.menu = Phone.menu();
		GameTest.startAgainstThePhone(controller, 2);
		controller.side = 1;
		controller.stake = 2;
		controller.cubeOwner = 1;
		// Dice 6 and 3. The move from 5 to 2 below spends the 3, which is why, after restoring,
		// getRemaining is 1 and getSecondRemaining is 0.
		controller.track = new Route2(controller.cells, (byte) 1, (byte) 6, (byte) 3);
		controller.applyMove((byte) 5, (byte) 2);
		Thread game = new Thread(controller);
		game.start();
		leave(controller.view);
		// join returns once the game loop has ended after the Back, so the record is looked for
		// only after the game thread is done.
		game.join();

		// Against the phone the game is kept under key (0, 1); the two-player test below uses (0,
		// 0). A result of -1 means no record.
		int id = manager.findRecordId((byte) 0, (byte) 1);
		assertTrue(id > -1);
		GameController restored = new GameController(Phone.display());
		restored.menu = Phone.menu();
		restored.restoreState(id, manager.readRecord(id));
		// All 28 cells must come back as they were.
		for (int i = 0; i < 28; i++) {
			assertArrayEquals(controller.cells[i], restored.cells[i]);
		}
		assertEquals(1, restored.side);
		assertEquals(2, restored.stake);
		assertEquals(1, restored.cubeOwner);
		Route2 dice = (Route2) restored.track;
		assertEquals(6, dice.getFirst());
		assertEquals(3, dice.getSecond());
		assertEquals(1, dice.getRemaining());
		assertEquals(0, dice.getSecondRemaining());
		assertTrue(restored.stages[0] instanceof BackgammonPlayer);
		assertEquals(2, restored.stages[0].kind);
		assertTrue(restored.stages[1] instanceof BlockingPrompt);

		// A new position and dice 1 and 2 are set, and stage 1's prompt is replaced, so run can
		// finish the game on this thread with no waits.
		GameTest.setBoard(restored, new int[][] { { 0, 1, 1 }, { 27, 14, 1 }, { 18, 15, 0 } });
		restored.track = new Route2(restored.cells, (byte) 1, (byte) 1, (byte) 2);
		restored.stages[1] = new GameTest.FirstMove();
		restored.delay = 0;
		restored.run();
		// The finished game has removed its save.
		assertEquals(-1, manager.findRecordId((byte) 0, (byte) 1));
		// The end alert is dismissed with OK so the menu comes back, leaving the phone on it for
		// the next test.
		Phone.press(Phone.alert("White wins"), Command.OK);
		Phone.current(BackgroundMenu.class);
	}

	@Test(timeout = 30000)
	public void menuOffersContinueAndNotesBeforeANewGameReplacesTheSave() throws Exception {
		BackgroundMenu menu = (BackgroundMenu) Phone.current(BackgroundMenu.class);
		Phone.select(menu, 1);
		List games = (List) Phone.after(menu, List.class);
		// With no saved two-player game, the list holds a single entry.
		assertEquals(1, games.size());
		Phone.select(games, 0);
		leave((GameView) Phone.current(GameView.class));
		Phone.current(BackgroundMenu.class);
		int saved = BackgroundSoundManager.getInstance().findRecordId((byte) 0, (byte) 0);
		assertTrue(saved > -1);

		Phone.select(menu, 1);
		games = (List) Phone.after(menu, List.class);
		// Now Continue comes first and a new game is the second entry.
		assertEquals("Continue", games.getString(0));
		Phone.select(games, 1);
		Form note = (Form) Phone.current(Form.class);
		// Starting a new game over a save first shows this note. Back returns to the list and
		// leaves the save untouched.
		assertEquals("Saved game", note.getTitle());
		Phone.press(note, Command.BACK);
		assertEquals(games, Phone.after(note, List.class));
		assertEquals(saved, BackgroundSoundManager.getInstance().findRecordId((byte) 0, (byte) 0));

		Phone.select(games, 1);
		// OK on the note starts the new game. Leaving it saves again under the same record id.
		Phone.press(Phone.current(Form.class), Command.OK);
		leave((GameView) Phone.current(GameView.class));
		Phone.current(BackgroundMenu.class);
		assertEquals(saved, BackgroundSoundManager.getInstance().findRecordId((byte) 0, (byte) 0));

		// Continue is chosen and left once more, so the phone ends on the menu.
		Phone.select(menu, 1);
		games = (List) Phone.after(menu, List.class);
		Phone.select(games, 0);
		leave((GameView) Phone.current(GameView.class));
		Phone.current(BackgroundMenu.class);
	}
}
