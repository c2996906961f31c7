/*
 * GameView.fire() calls update() with the cursor's saved from, to and slot.
 */
package com.nokia.mid.appl.bckg;

/**
 * Told by the board screen when the person confirms a move.
 */
public interface StateListener {

	void update(byte from, byte to, byte slot, boolean selected);
}
