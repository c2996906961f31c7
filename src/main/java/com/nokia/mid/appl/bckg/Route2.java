package com.nokia.mid.appl.bckg;

/**
 * Turn state for two dice: the board, the side to move, both die values and
 * flags telling which of the two dice are still unused.
 * 
 */public class Route2 extends Track {

	private byte[][] board;
	private byte side;
	private byte first;
	private byte second;
	/**
	 * remaining flags the first die and secondRemaining the second: 1 means unused, 0 means used.
	 */
	private byte remaining;
	private byte secondRemaining;

	public Route2(byte[][] cells, byte side, byte first, byte second,
			byte remaining, byte secondRemaining) {

		this.board = cells;
		this.side = side;
		this.first = first;
		this.second = second;
		this.remaining = remaining;
		this.secondRemaining = secondRemaining;
	}

	public Route2(byte[][] cells, byte side, byte first, byte second) {

		this(cells, side, first, second, (byte) 1, (byte) 1);
	}

	public byte getRemaining() {
		return this.remaining;
	}

	public void setRemaining(byte remain) {
		this.remaining = remain;
	}

	public byte getSecondRemaining() {
		return this.secondRemaining;
	}

	public void setSecondRemaining(byte remaining) {
		this.secondRemaining = remaining;
	}

	public byte getSide() {
		return this.side;
	}

	public byte[][] getCells() {
		return this.board;
	}

	public byte getFirst() {
		return this.first;
	}

	public byte getSecond() {
		return this.second;
	}

	public boolean isFinished() {
		// True once both dice are used; this holds only while both flags stay 0 or 1.
		return (remaining + secondRemaining) == 0;
	}
}
