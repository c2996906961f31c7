/*
 * Base class for a turn's dice state. Subclasses keep the board, the side and how far the dice are
 * used, and MoveAnalyzer builds the move table from them each time one is asked for.
 */
package com.nokia.mid.appl.bckg;

/**
 * A turn in progress: the board, the side to move and the dice still to play.
 */
public abstract class Track {

	public abstract byte[][] getCells();

	public abstract byte getSide();

	public abstract boolean isFinished();

	/**
	 * The move table of the current cells and dice, built anew on each call.
	 */
	public byte[][][] getMoveTable() {
		return MoveAnalyzer.computeMoveTable(this);
	}

	/**
	 * True when the move table holds at least one move.
	 */
	public boolean hasMove() {
		byte[][][] table = getMoveTable();
		for (int row = 0; row < table.length; row++) {
			for (int slot = 0; slot < table[row].length; slot++) {
				// A destination of -1 or less marks an empty slot; the whole table is built even
				// to find one move.
				if (table[row][slot][0] > -1) {
					return true;
				}
			}
		}
		return false;
	}
}
