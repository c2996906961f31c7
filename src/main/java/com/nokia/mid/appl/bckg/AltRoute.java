/*
 * Holds a double roll: one die value that may be used up to four times on the shared board array.
 * GameController creates it with a count of 4 and lowers the count from the move table after each
 * move. The turn is finished when the count reaches zero.
 */
package com.nokia.mid.appl.bckg;

/**
 * Turn state for a double roll: the board, the side to move, the die and how many times it may
 * still be used.
 */
public class AltRoute extends Track {

	private byte[][] board;
	private byte side;
	private byte die;
	private byte remaining;

	public AltRoute(byte[][] cells, byte side, byte die, byte remaining) {
		this.board = cells;
		this.side = side;
		this.die = die;
		this.remaining = remaining;
	}

	public byte[][] getCells() {
		return board;
	}

	public byte getSide() {
		return side;
	}

	public byte getFirst() {
		return die;
	}

	public byte getRemaining() {
		return remaining;
	}

	public void setRemaining(byte remaining) {
		this.remaining = remaining;
	}

	public boolean isFinished() {
		return remaining == 0;
	}
}
