package com.nokia.mid.appl.bckg;

/**
 * Turn state for two dice: the board, the side to move, both die values and
 * flags telling which of the two dice are still unused.
 * 
 */public class Route2 extends Track {

	private byte[][] board;
	private byte side;
	private byte start;
	private byte target;
	/**
	 * remaining flags the first die and bonus the second: 1 means unused, 0 means used.
	 */
	private byte remaining;
	private byte bonus;

	/**
	 * The parameter named target is stored as the side to move, and secondMove as the second die
	 * value.
	 */
	public Route2(byte[][] cells, byte target, byte firstMove, byte secondMove,
			byte remaining, byte bonus) {

		this.board = cells;
		this.side = target;
		this.start = firstMove;
		this.target = secondMove;
		this.remaining = remaining;
		this.bonus = bonus;
	}

	public Route2(byte[][] cells, byte target, byte firstMove, byte secondMove) {

		this(cells, target, firstMove, secondMove, (byte) 1, (byte) 1);
	}

	public byte getRemaining() {
		return this.remaining;
	}

	public void setRemaining(byte remain) {
		this.remaining = remain;
	}

	public byte getBonus() {
		return this.bonus;
	}

	public void setBonus(byte v) {
		this.bonus = v;
	}

	public byte getSide() {
		return this.side;
	}

	public byte[][] getCells() {
		return this.board;
	}

	public byte getFirst() {
		return this.start;
	}

	public byte getSecond() {
		return this.target;
	}

	public boolean isFinished() {
		// True once both dice are used; this holds only while both flags stay 0 or 1.
		return (remaining + bonus) == 0;
	}
}
