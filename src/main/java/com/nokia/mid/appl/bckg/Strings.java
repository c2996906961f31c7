/*
 * Serves the game's texts from a table by index; getStringWithArgs() also fills in placeholders.
 */
package com.nokia.mid.appl.bckg;

/**
 * The texts of the game, by number. {0}, {1} and so on stand for arguments.
 */
public class Strings {

	/**
	 * The table is sparse: indices with no text stay null, and getString() returns null for them.
	 */
	private static final String[] TEXTS = new String[65];

	static {
		TEXTS[0] = "Bear off all fifteen of your checkers before your opponent does. Black's home is"
				+ " the top left quarter of the board, White's the bottom left.";
		TEXTS[1] = "Press fire to roll. Left and right choose a checker, fire picks it; left and"
				+ " right choose where it goes, fire moves it. Fire on its own point puts it back."
				+ " Before your roll, Double offers your opponent twice the stake.";
		TEXTS[3] = "Yes";
		TEXTS[4] = "Backgammon";
		TEXTS[8] = "Continue";
		TEXTS[9] = "Hard";
		TEXTS[13] = "Black, your opponent doubles to {0}. Accept?";
		TEXTS[16] = "White, your opponent doubles to {0}. Accept?";
		TEXTS[17] = "Sounds";
		TEXTS[18] = "Easy";
		TEXTS[22] = "Help";
		TEXTS[24] = "Level";
		TEXTS[26] = "A new game replaces the saved game.";
		TEXTS[27] = "Normal";
		TEXTS[30] = "New game";
		TEXTS[32] = "Off";
		TEXTS[33] = "On";
		TEXTS[36] = "Against the phone";
		TEXTS[41] = "No";
		TEXTS[47] = "Sound";
		TEXTS[51] = "Two players";
		TEXTS[53] = "Saved game";
		TEXTS[54] = "{0} wins: {1}. Points: {2}";
		TEXTS[55] = "Black";
		TEXTS[56] = "White";
		TEXTS[57] = "single game";
		TEXTS[58] = "gammon";
		TEXTS[59] = "backgammon";
		TEXTS[60] = "double refused";
		TEXTS[61] = "Menu";
		TEXTS[62] = "Double";
		TEXTS[63] = "Fire: roll";
		TEXTS[64] = "Stake {0}";
	}

	public static String getString(int index) {
		// An index past 64 throws ArrayIndexOutOfBoundsException.
		return TEXTS[index];
	}

	public static String getStringWithArgs(int index, String[] args) {
		String text = TEXTS[index];
		// Each argument replaces only the first {i}, and a mark missing from the text changes
		// nothing. Example: 54 with White, backgammon and 6 gives "White wins: backgammon. Points:
		// 6".
		for (int i = 0; i < args.length; i++) {
			String mark = "{" + i + "}";
			int at = text.indexOf(mark);
			if (at > -1) {
				text = text.substring(0, at) + args[i] + text.substring(at + mark.length());
			}
		}
		return text;
	}
}
