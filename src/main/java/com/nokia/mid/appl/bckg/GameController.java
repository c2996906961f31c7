/*
 * Runs a backgammon game between two Stage players on its own thread. start() or restoreState()
 * fills in the board, players, side, stake and cube, and run() then calls playTurn() until a
 * winner is set or leave() marks the game as left. Each turn may begin with a double; the dice
 * then go into a Track, and the side's Stage gives moves that applyMove() plays on the cells array
 * that GameView paints. A left game is saved through BackgroundSoundManager; a won one is scored
 * and its save deleted.
 */
package com.nokia.mid.appl.bckg;

import com.nokia.mid.appl.bckg.s.BackgammonPlayer;
import com.nokia.mid.appl.bckg.s.BlockingPrompt;
import com.nokia.mid.appl.bckg.stages.BasicStage;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Plays a game on the board screen: set up by start or restoreState, played by run on its own
 * thread, turn by turn, until a side has borne off all its checkers or the game is left.
 */
public class GameController implements Runnable {

	/**
	 * Sound indices passed to BackgroundSoundManager.playSound().
	 */
	private static final byte SOUND_ROLL = 1, SOUND_MOVE = 0, SOUND_HIT = 2, SOUND_END = 5;

	/**
	 * The main menu, shown when a game ends or is left.
	 */
	Displayable menu;

	private Display display;

	private Random random = new Random();

	GameView view;

	/**
	 * The live board: 28 rows of {count, colour}, as MoveAnalyzer.defaultBoard() lays it out.
	 */
	byte[][] cells;

	/**
	 * The players by colour: 0 moves up, 1 moves down.
	 */
	Stage[] stages = new Stage[2];

	/**
	 * The dice of the turn in progress, null before the roll.
	 */
	Track track;

	/**
	 * Colour to move and index into stages; it flips only after a turn is completed.
	 */
	byte side;

	/**
	 * Value of the cube: it starts at 1 and doubles with each double that is taken.
	 */
	int stake;

	/**
	 * The colour that holds the cube, -1 while it is in the middle.
	 */
	byte cubeOwner;

	/**
	 * -1 while the game goes on; otherwise the colour that won.
	 */
	byte winner;

	/**
	 * 1, 2 or 3 for a single game, gammon or backgammon; 0 for a refused double.
	 */
	byte result;

	/**
	 * The saved game's record, or -1 when there is none; replaced by the id that saveRecord
	 * returns.
	 */
	private int recordId;

	/**
	 * Set by leave() on the event thread and read by the game thread, which then stops waiting and
	 * saves.
	 */
	boolean leaving;

	/**
	 * Milliseconds that the phone's moves and a passed roll stay on the screen.
	 */
	int delay = 700;

	public GameController(Display display) {
		this.display = display;
	}

	/**
	 * Types: 0 a person, 1 the phone, with misc[0] its level as a Byte. The phone plays colour 0,
	 * the only colour BackgammonPlayer moves.
	 */
	public void start(int recordId, byte first, Object unused1, Object unused2, byte type1,
			byte type2, Object unused3, Object[] misc) {
		this.recordId = recordId;
		// The board must exist before the view, because GameView builds its ScrollRing over this
		// same array.
		cells = MoveAnalyzer.defaultBoard();
		view = new GameView(this);
		// Colour 0 comes from type2 and colour 1 from type1; the side that moves first is drawn at
		// random.
		stages[0] = createStage(type2, (byte) 0, misc);
		stages[1] = createStage(type1, (byte) 1, misc);
		side = (byte) random.nextInt(2);
		track = null;
		stake = 1;
		cubeOwner = -1;
	}

	private Stage createStage(byte type, byte colour, Object[] misc) {
		// A phone player takes its level from misc[0] and then gets all of misc through setup().
		if (type == 1) {
			Stage stage = new BackgammonPlayer(view, ((Byte) misc[0]).byteValue());
			stage.setup(misc);
			return stage;
		}
		return new BlockingPrompt(view, display, colour);
	}

	/**
	 * Reads back what leaving a game saved through BackgroundSoundManager.saveRecord.
	 */
	public void restoreState(int recordId, byte[] record) {
		this.recordId = recordId;
		byte[] types = new byte[2], levels = new byte[2], dice = new byte[4];
		byte first = 0, second = 0, rolled = 0;
		cells = new byte[28][2];
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
			// Reads in the order the save writes: one leading byte skipped, both player types, a
			// level byte for each type below 2, stake as a long, cube owner as a short, side, both
			// dice, the rolled flag, four die counts, then each row's colour before its count.
			in.readByte();
			in.readFully(types);
			for (int i = 0; i < 2; i++) {
				if (types[i] < 2) {
					levels[i] = in.readByte();
				}
			}
			stake = (int) in.readLong();
			cubeOwner = (byte) in.readShort();
			side = in.readByte();
			first = in.readByte();
			second = in.readByte();
			rolled = in.readByte();
			in.readFully(dice);
			for (int i = 0; i < 28; i++) {
				cells[i][1] = in.readByte();
				cells[i][0] = in.readByte();
			}
		} catch (IOException e) {
		}
		// The view is built only after cells hold the restored board.
		view = new GameView(this);
		for (byte i = 0; i < 2; i++) {
			stages[i] = createStage(types[i], i, new Object[] { new Byte(levels[i]) });
		}
		// Rebuilds the turn in progress: no roll yet, a double with dice[0] uses left, or two dice
		// whose remaining values are in dice[0] and dice[1].
		if (rolled == 0) {
			track = null;
		} else if (first == second) {
			track = new AltRoute(cells, side, first, dice[0]);
		} else {
			track = new Route2(cells, side, first, second, dice[0], dice[1]);
		}
	}

	public void run() {
		// Both are reset so that the same controller can play again after a finished or left game.
		leaving = false;
		winner = -1;
		display.setCurrent(view);
		while (winner < 0 && !leaving) {
			playTurn();
		}
		// A left game keeps its state for resuming; only a won game reaches finish().
		if (leaving) {
			save();
			display.setCurrent(menu);
		} else {
			finish();
		}
	}

	/**
	 * Called from the board screen: the game thread saves the game and shows the menu.
	 */
	void leave() {
		// leaving is set before the waits are released, so a woken nextMove or awaitRoll sees it
		// and returns.
		leaving = true;
		stages[0].reset();
		stages[1].reset();
		view.wake();
	}

	void playTurn() {
		Stage stage = stages[side];
		if (track == null) {
			// While the cube is in the middle either side may double; after that only its owner
			// may.
			boolean mayDouble = cubeOwner == -1 || cubeOwner == side;
			boolean offered;
			// A person answers through the roll prompt on the board; the phone decides from the
			// position.
			if (stage instanceof BasicStage) {
				offered = view.awaitRoll(mayDouble);
			} else {
				offered = mayDouble && stage.offersDouble(cells, stake);
			}
			// On a refused double, doubleTaken() has already set winner, so run() ends. A left
			// game returns with track still null, so no roll is saved.
			if (leaving || offered && !doubleTaken()) {
				return;
			}
			roll();
		}
		view.refresh();
		boolean moved = false;
		// Each pass plays one die. The loop ends when the dice are used up or no legal move
		// remains, for example when a checker on the bar faces a closed entry.
		while (!track.isFinished() && track.hasMove()) {
			pause(stage);
			byte[][] move = stage.nextMove(cells, track);
			// Returning here keeps track, so save() records which dice are still unused.
			if (move == null || leaving) {
				return;
			}
			// Only from and slot are used, and the destination comes from the move table. When
			// there is no move, or the slot has no destination, the turn ends with dice left.
			if (move[0] == null || !applyMove(move[0][1], move[0][3])) {
				break;
			}
			moved = true;
			view.refresh();
			// After either goal check holds, the mover is the winner and gameResult is given the
			// loser's colour. side is not flipped.
			if (MoveAnalyzer.hasFirstGoal(cells) || MoveAnalyzer.hasSecondGoal(cells)) {
				winner = side;
				result = MoveAnalyzer.gameResult(cells, (byte) (1 - side));
				return;
			}
		}
		// A turn with no move still waits, so the passed roll stays on screen; pause(null) sleeps
		// because null is not a BasicStage.
		if (!moved) {
			pause(null);
		}
		track = null;
		side = (byte) (1 - side);
	}

	/**
	 * Waits so that the person sees the phone's moves and a roll that passes; a person's own moves
	 * need no wait.
	 */
	private void pause(Stage stage) {
		if (!(stage instanceof BasicStage)) {
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * The side to move offers a double. Taken: the stake doubles and the cube passes to the one
	 * who took it. Refused: the side to move wins at the stake before the double.
	 */
	private boolean doubleTaken() {
		// Example: at stake 2 the other side is asked to take 4; if it takes, the stake becomes 4
		// and that side owns the cube.
		byte other = (byte) (1 - side);
		if (stages[other].accepts(cells, stake * 2)) {
			stake *= 2;
			cubeOwner = other;
			view.refresh();
			return true;
		}
		// result 0 makes finish() score the stake before the double, for example 1 point at stake
		// 1.
		winner = side;
		result = 0;
		return false;
	}

	private void roll() {
		byte first = (byte) (random.nextInt(6) + 1);
		byte second = (byte) (random.nextInt(6) + 1);
		// Equal dice give one die with four uses; for example, 3 and 3 becomes an AltRoute of 3
		// with a count of 4.
		if (first == second) {
			track = new AltRoute(cells, side, first, (byte) 4);
		} else {
			track = new Route2(cells, side, first, second);
		}
		playSound(SOUND_ROLL);
	}

	/**
	 * Applies the move in row from, slot of the move table to the live board: a lone opposing
	 * checker on the destination goes to its bar, and the dice take the flags of the table.
	 */
	boolean applyMove(byte from, byte slot) {
		// entry[0] is the destination row, negative when this from and slot have no move; entry[1]
		// and entry[2] are the new remaining values of the dice.
		byte[] entry = track.getMoveTable()[from][slot];
		byte to = entry[0];
		if (to < 0) {
			return false;
		}
		byte other = (byte) (1 - side);
		// Rows 24 and up are the bars and the borne-off rows, where no hit is made; a hit checker
		// goes to row 24 plus its colour.
		if (to < 24 && cells[to][1] == other) {
			cells[to][0] = 0;
			cells[24 + other][0]++;
			cells[24 + other][1] = other;
			playSound(SOUND_HIT);
		}
		cells[from][0]--;
		// An emptied row loses its colour, so a later move of either side can land there.
		if (cells[from][0] == 0) {
			cells[from][1] = -1;
		}
		cells[to][0]++;
		cells[to][1] = side;
		// A Route2 takes both remaining values; a double takes only the count in entry[1].
		if (track instanceof Route2) {
			((Route2) track).setRemaining(entry[1]);
			((Route2) track).setSecondRemaining(entry[2]);
		} else {
			((AltRoute) track).setRemaining(entry[1]);
		}
		playSound(SOUND_MOVE);
		return true;
	}

	/**
	 * Shows the winner and the score, then the menu. A finished game leaves no save.
	 */
	private void finish() {
		// A game started with recordId -1 has no save to delete.
		if (recordId > -1) {
			BackgroundSoundManager.getInstance().deleteRecord(recordId);
			recordId = -1;
		}
		playSound(SOUND_END);
		// Example: stake 2 with a backgammon (result 3) gives 6 points; a refused double at stake
		// 1 gives 1 point.
		int points = result == 0 ? stake : stake * result;
		// 56 plus result picks single game, gammon or backgammon for results 1 to 3, and 60 picks
		// the refused double; 55 plus winner picks Black or White.
		String how = Strings.getString(result == 0 ? 60 : 56 + result);
		final Alert alert = new Alert(Strings.getString(4), Strings.getStringWithArgs(54,
				new String[] { Strings.getString(55 + winner), how, Integer.toString(points) }),
				null, AlertType.INFO);
		alert.setTimeout(Alert.FOREVER);
		// Queued behind the screens already asked for, such as the one a dialog gives back.
		display.callSerially(new Runnable() {
			public void run() {
				display.setCurrent(alert, menu);
			}
		});
	}

	/**
	 * Writes the board, the side to move, the dice and which are used, the stake, the cube's owner
	 * and the players into the record of this kind of game.
	 */
	private void save() {
		byte first = 0, second = 0, rolled = 0;
		byte[] dice = new byte[4];
		// For two dice, dice[0] and dice[1] take each die's remaining value; for a double, dice[0]
		// takes the uses left. A null track is saved with rolled 0.
		if (track instanceof Route2) {
			Route2 route = (Route2) track;
			first = route.getFirst();
			second = route.getSecond();
			dice[0] = route.getRemaining();
			dice[1] = route.getSecondRemaining();
			rolled = 1;
		} else if (track instanceof AltRoute) {
			first = ((AltRoute) track).getFirst();
			second = first;
			dice[0] = ((AltRoute) track).getRemaining();
			rolled = 1;
		}
		// The returned id is kept for the next save, or for finish() to delete.
		recordId = BackgroundSoundManager.getInstance().saveRecord(recordId, stages[0], stages[1],
				stake, cubeOwner, side, first, second, rolled, dice, cells);
	}

	private void playSound(byte index) {
		BackgroundSoundManager manager = BackgroundSoundManager.getInstance();
		// Sounds play only while the manager has them enabled.
		if (manager.isEnabled()) {
			manager.playSound(index);
		}
	}
}
