/*
 * Base class for the player of one colour. GameController calls nextMove() for each die, accepts()
 * when the other side doubles, offersDouble() before a phone roll when it may double, reset() on
 * leaving, and setup() once after building a phone player.
 */
package com.nokia.mid.appl.bckg;

/**
 * A player: gives the moves of its side and answers doubles.
 */
public abstract class Stage {

	protected GameView owner;

	protected byte kind;

	public Stage(GameView owner, byte kind) {
		this.owner = owner;
		this.kind = kind;
	}

	/**
	 * One move as {flag, from, to, die slot} inside a byte[1][]; null when the player left the
	 * game, and {null} when no move was found.
	 */
	public abstract byte[][] nextMove(byte[][] cells, Track track);

	/**
	 * True when this player takes a double to number.
	 */
	public abstract boolean accepts(byte[][] cells, int number);

	/**
	 * True when this player offers a double at the given cube.
	 */
	public boolean offersDouble(byte[][] cells, int cube) {
		return false;
	}

	/**
	 * Ends a waiting nextMove.
	 */
	public void reset() {
	}

	public void setup(Object[] params) {
	}
}
