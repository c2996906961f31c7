package com.nokia.mid.appl.bckg;

/**
 * Reads a given track and returns all possible moves respecting the rules of
 * the game.
 * 
 */public class MoveAnalyzer {

	/**
	 * Rows 0-23 are points, 24 and 25 the bars of colors 0 and 1, and 26 and 27 their borne-off
	 * rows. Each row is {count, color}, with color -1 when empty. Returns true once all 15 color 0
	 * pieces are borne off.
	 */
	public static boolean hasFirstGoal(byte[][] cells) {

		boolean ok = false;
		if (cells[26][0] == 15) {
			ok = true;
		}
		return ok;
	}

	public static boolean hasSecondGoal(byte[][] cells) {

		boolean ok = false;
		if (cells[27][0] == 15) {
			ok = true;
		}
		return ok;
	}

	/**
	 * Indexed by source row 0-25. Each of the 5 slots is {destination, first-die flag after,
	 * second-die flag after}, with -1 when unused. For Route2, slot 1 uses the first die, slot 2
	 * the second and slot 4 both; for AltRoute, slots hold successive steps as {destination, steps
	 * left}.
	 */
	public static byte[][][] computeMoveTable(Track track) {

		byte[][][] pieceMoves = new byte[26][5][3];
		byte[][] cells = track.getCells();
		byte color = track.getSide();
		boolean isAlt = false;

		if (track instanceof AltRoute) {
			isAlt = true;
		}

		fillWithEmpty(pieceMoves);
		if (track.isFinished()) {
			return pieceMoves;
		}

		// Bar pieces are handled first; bearing off applies only when every piece is home.
		if (hasGoalPiece(track.getCells(), track.getSide())) {
			if (isAlt) {
				fillAltBackMoves(pieceMoves, (AltRoute) track);
			} else {
				fillRouteBackMoves(pieceMoves, (Route2) track);
			}
		} else if (isPathClear(cells, color)) {
			if (isAlt) {
				fillAltMoves(pieceMoves, (AltRoute) track);
			} else {
				fillRouteMoves(pieceMoves, (Route2) track);
			}
		} else {
			if (isAlt) {
				fillAltAllMoves(pieceMoves, (AltRoute) track);
			} else {
				fillRouteAllMoves(pieceMoves, (Route2) track);
			}
		}

		return pieceMoves;
	}

	private static void fillRouteMoves(byte[][][] pieces, Route2 track) {

		byte[][] cells = track.getCells();
		byte color = track.getSide();
		byte remaining = track.getRemaining();
		byte start = track.getFirst();
		byte bonus = track.getSecondRemaining();
		byte target = track.getSecond();
		// Bears off with the smaller unused die. With dice 5 and 3 both unused this gives 3; if
		// the 3 is used, it gives 5.
		byte beyond = (byte) Math.min(start, target);
		boolean ocup = false;

		if ((beyond == start) && (remaining == 0)) {
			beyond = target;
		} else if ((beyond == target) && (bonus == 0)) {
			beyond = start;
		}

		// is there an own piece from the die's point outwards in the home board?
		if (color == 1) {
			for (byte i = (byte) (beyond - 1); i < (byte) 6; i++) {
				if (cells[i][1] == color
						&& cells[i][0] > (byte) 0) {
					ocup = true;
					break;
				}
			}
		} else { // for white
			for (byte i = (byte) (23 - beyond + 1); i > (byte) 17; i--) {
				if (cells[i][1] == color
						&& cells[i][0] > (byte) 0) {
					ocup = true;
					break;
				}
			}
		}

		// For color 1 with beyond 3 and points 2-5 empty, the piece on the higher of points 1 and
		// 0 is borne off, and that is the only move returned.
		if (!ocup) {
			// we put first the farthest one if possible
			byte i = (color == 1 ? (byte) (beyond - 2)
					: (byte) (23 - beyond + 2));
			byte stop = (color == 1 ? (byte) -1 : (byte) 24);
			int dir = (color == 1 ? -1 : 1);

			for (; i != stop; i += dir) {
				if ((cells[i][1] == color)
						&& (cells[i][0] > (byte) 0)) {
					byte move = nextPosition(color, i, beyond);
					if (beyond == start) {
						pieces[i][1][0] = move;
						pieces[i][1][1] = 0;
						pieces[i][1][2] = bonus;
					} else {
						pieces[i][2][0] = move;
						pieces[i][2][1] = remaining;
						pieces[i][2][2] = 0;
					}
					return;
				}
			}
		}

		// moves for each die; if both would bear off, only one is kept
		byte i = color == 1 ? (byte) (beyond - 1)
				: (byte) (23 - beyond + 1);
		byte last = color == 1 ? (byte) 6 : (byte) 17;
		byte dir = color == 1 ? (byte) 1 : (byte) -1;

		for (; i != last; i += dir) {
			byte checks = 0;
			if ((cells[i][1] == color)
					&& (cells[i][0] > (byte) 0)) {

				boolean detect = false;
				if (remaining == 1
						&& canStepTo(cells, color, i, start, false, true)) {
					byte move = nextPosition(color, i, start);
					pieces[i][1][0] = move;
					pieces[i][1][1] = 0;
					pieces[i][1][2] = bonus;

					if (move > 25) {
						checks++;
					}

					if (!detect) {
						detect = isOpponentOneStep(cells, color, move);
					}
				}
				if (bonus == 1
						&& canStepTo(cells, color, i, target, false, true)) {
					byte move = nextPosition(color, i, target);
					pieces[i][2][0] = move;
					pieces[i][2][1] = remaining;
					pieces[i][2][2] = 0;

					if (move > 25) {
						checks++;
					}

					if (!detect) {
						detect = isOpponentOneStep(cells, color, move);
					}
				}

				// Both dice would bear this piece off, so the larger die's entry is cleared (the
				// second die's when equal). A piece on point 1 with dice 5 and 3 keeps only the 3.
				if (checks == 2) {
					if (start > target) {
						pieces[i][1][0] = -1;
						pieces[i][1][1] = -1;
						pieces[i][1][2] = -1;
					} else {
						pieces[i][2][0] = -1;
						pieces[i][2][1] = -1;
						pieces[i][2][2] = -1;
					}
				}
			}
		}
	}

	private static void fillAltMoves(byte[][][] progress, AltRoute alt) {

		byte[][] cells = alt.getCells();
		byte color = alt.getSide();
		byte remaining = alt.getRemaining();
		byte first = alt.getFirst();
		boolean ocup = false;

		byte i = color == 1 ? (byte) (first - 1)
				: (byte) (23 - first + 1);
		byte last = color == 1 ? (byte) 6 : (byte) 17;
		byte dir = color == 1 ? (byte) 1 : (byte) -1;

		for (; i != last; i += dir) {
			if (cells[i][1] == color
					&& cells[i][0] > (byte) 0) {
				ocup = true;
				break;
			}
		}

		if (!ocup) {
			// we put first the farthest one if possible
			byte j = (color == 1 ? (byte) (first - 2)
					: (byte) (23 - first + 2));
			byte stop = (color == 1 ? (byte) -1 : (byte) 24);
			int dj = (color == 1 ? -1 : 1);

			for (; j != stop; j += dj) {
				if ((cells[j][1] == color)
						&& (cells[j][0] > (byte) 0)) {
					byte move = nextPosition(color, j, first);
					progress[j][0][0] = move;
					// The third byte stays -1 for AltRoute entries.
					progress[j][0][1] = (byte) (remaining - 1);
					return;
				}
			}
		}

		// otherwise every piece from the die's point outwards that can move
		i = color == 1 ? (byte) (first - 1)
				: (byte) (23 - first + 1);
		last = color == 1 ? (byte) 6 : (byte) 17;
		dir = color == 1 ? (byte) 1 : (byte) -1;

		for (; i != last; i += dir) {
			if ((cells[i][1] == color)
					&& (cells[i][0] > (byte) 0)) {
				byte j = i;
				if (canStepTo(cells, alt.getSide(), j, alt.getFirst(), false,
						true)) {
					byte move = nextPosition(color, j, alt.getFirst());
					progress[i][0][0] = move;
					progress[i][0][1] = (byte) (remaining - 1);
				}
			}
		}
	}

	private static void fillAltBackMoves(byte[][][] progres, AltRoute tracks) {

		byte[][] cells = tracks.getCells();
		byte color = tracks.getSide();
		byte remaining = tracks.getRemaining();
		int bar = (tracks.getSide() == 1 ? (byte) 25 : (byte) 24);
		byte idx = 0;
		boolean step = true;
		boolean opc = false;
		byte bi = (byte) bar;

		for (byte i = 0; (i < remaining) && step && !opc; i++) {

			step = canStepTo(cells, tracks.getSide(), bi, tracks.getFirst(),
					false, false);

			if (step) {
				bi = nextPosition(color, bi, tracks.getFirst());
				progres[bar][idx][0] = bi;
				progres[bar][idx][1] = (byte) (remaining - i - 1);

				// The two-step result is written twice, so steps three and four land in slots 3
				// and 4. More than 4 steps would index past the 5 slots.
				if (i == 1) {
					idx++;
					progres[bar][idx][0] = bi;
					progres[bar][idx][1] = (byte) (remaining - i - 1);
				}

				// When several pieces wait on the bar, only the first step from the bar is listed.
				if (cells[bar][0] > 1) {
					return;
				}

				idx++;
				// Chaining stops after a step that hits a single opponent piece.
				opc = isOpponentOneStep(cells, color, bi);
			}
		}
	}

	private static void fillRouteBackMoves(byte[][][] pieces, Route2 route2) {

		boolean ok = false;
		boolean opc = false;
		byte[][] cells = route2.getCells();
		byte color = route2.getSide();
		int bar = (route2.getSide() == 1 ? (byte) 25 : (byte) 24);
		byte progress = route2.getRemaining();
		byte start = route2.getFirst();
		// Here forward holds the second die's flag and bonus holds the second die's value.
		byte forward = route2.getSecondRemaining();
		byte bonus = route2.getSecond();
		byte bar2 = (byte) bar;

		if ((progress == 1)
				&& canStepTo(cells, color, bar2, start, true, false)) {
			ok = true;

			byte move = nextPosition(color, bar2, start);
			pieces[bar][1][0] = move;
			pieces[bar][1][1] = 0;
			pieces[bar][1][2] = forward;

			if (!opc) {
				opc = isOpponentOneStep(cells, color, move);
			}
		}

		if ((forward == 1)
				&& canStepTo(cells, color, bar2, bonus, true, false)) {
			ok = true;

			byte move = nextPosition(color, bar2, bonus);
			pieces[bar][2][0] = move;
			pieces[bar][2][1] = progress;
			pieces[bar][2][2] = 0;

			if (!opc) {
				opc = isOpponentOneStep(cells, color, move);
			}
		}

		if ((progress == 1) && !opc && (forward == 1)) {
			// The combined entry needs both dice unused, a single move possible, no hit and at
			// most one piece on the bar. For color 1 with dice 3 and 4 it enters at 24 - 7 = 17.
			if (ok && (cells[bar][0] < 2)
					&& canStepTo(cells, color, bar2, (byte) (start + bonus),
							true, false)) {

				byte move = nextPosition(color, bar2, (byte) (start + bonus));
				pieces[bar][4][0] = move;
				pieces[bar][4][1] = 0;
				pieces[bar][4][2] = 0;
			}
		}
	}

	private static void fillAltAllMoves(byte[][][] pieceMoves, AltRoute tracks) {

		byte[][] cells = tracks.getCells();
		byte color = tracks.getSide();
		byte remaining = tracks.getRemaining();
		byte first = tracks.getFirst();

		// remaining must not exceed 4: the two-step result fills slots 1 and 2, so four steps
		// already reach slot 4.
		for (byte i = 0; i < 24; i++) {
			byte idx = 0;

			if ((cells[i][1] == color)
					&& (cells[i][0] > (byte) 0)) {

				boolean step = true;
				boolean opc = false;
				byte bi = i;

				for (byte j = 0; (j < remaining) && step && !opc; j++) {

					step = canStepTo(cells, tracks.getSide(), bi,
							tracks.getFirst(), false, false);

					if (step) {
						bi = nextPosition(color, bi, first);
						pieceMoves[i][idx][0] = bi;
						pieceMoves[i][idx][1] = (byte) (remaining - j - 1);

						if (j == 1) {
							idx++;
							pieceMoves[i][idx][0] = bi;
							pieceMoves[i][idx][1] = (byte) (remaining - j - 1);
						}

						idx++;
						opc = isOpponentOneStep(cells, color, bi);
					}
				}
			}
		}
	}

	private static void fillRouteAllMoves(byte[][][] pieces, Route2 route2) {

		byte[][] cells = route2.getCells();
		byte color = route2.getSide();
		byte remaining = route2.getRemaining();
		byte first = route2.getFirst();
		byte bonus = route2.getSecondRemaining();
		byte secid = route2.getSecond();

		for (byte i = 0; i < 24; i++) {

			boolean ok = false;
			boolean opc = false;

			if ((cells[i][1] == color)
					&& (cells[i][0] > (byte) 0)) {

				// compute standard moves
				if (remaining == 1
						&& canStepTo(cells, color, i, first, false, false)) {
					ok = true;

					byte move = nextPosition(color, i, first);
					pieces[i][1][0] = move;
					pieces[i][1][1] = 0;
					pieces[i][1][2] = bonus;

					if (!opc) {
						opc = isOpponentOneStep(cells, color, move);
					}
				}

				if (bonus == 1
						&& canStepTo(cells, color, i, secid, false, false)) {
					ok = true;

					byte move = nextPosition(color, i, secid);
					pieces[i][2][0] = move;
					pieces[i][2][1] = remaining;
					pieces[i][2][2] = 0;

					if (!opc) {
						opc = isOpponentOneStep(cells, color, move);
					}
				}

				// combined move using both dice
				if (ok && !opc) {
					if ((remaining == 1)
							&& (bonus == 1)
							&& canStepTo(cells, color, i, (byte) (first + secid),
									false, false)) {

						pieces[i][4][0] = nextPosition(color, i,
								(byte) (first + secid));
						pieces[i][4][1] = 0;
						pieces[i][4][2] = 0;
					}
				}
			}
		}
	}

	/**
	 * True when this side has no piece outside its home board (0-5 for color 1, 18-23 for color 0)
	 * and none on its bar.
	 */
	public static boolean isPathClear(byte[][] cells, byte color) {

		boolean ret = true;
		if (color == 1) {
			for (int i = 6; i < 24; i++) {
				if ((cells[i][1] == color)
						&& (cells[i][0] > (byte) 0)) {
					ret = false;
					break;
				}
			}

			if (cells[25][0] > 0) {
				ret = false;
			}
		} else {
			for (int i = 0; i < 18; i++) {
				if ((cells[i][1] == color)
						&& (cells[i][0] > (byte) 0)) {
					ret = false;
					break;
				}
			}

			if (cells[24][0] > 0) {
				ret = false;
			}
		}

		return ret;
	}

	/**
	 * roll is a distance. Color 1 goes from bar 25 with 3 to point 21, and from point 4 with 6 to
	 * row 27. Color 0 goes from bar 24 with 3 to point 2, and from point 21 with 5 to row 26.
	 */
	public static byte nextPosition(byte color, byte position, byte roll) {

		byte mth = (byte) 0;
		if (color == 1) {
			if (position - roll < (byte) 0) {
				mth = (byte) 27;
			} else if (position == 25) {
				mth = (byte) (24 - roll);
			} else {
				mth = (byte) (position - roll);
			}
		} else {
			if (position == 24) {
				mth = (byte) (roll - 1);
			} else if ((position + roll) > 23) {
				mth = (byte) 26;
			} else {
				mth = (byte) (position + roll);
			}
		}

		return mth;
	}

	/**
	 * The parameter nextPosition is a distance, not a point. Pieces already borne off are refused;
	 * forwardOnly allows only the own bar as start, and only walkThrough allows bearing off.
	 */
	public static boolean canStepTo(byte[][] cells, byte color,
			byte currPosition, byte nextPosition, boolean forwardOnly,
			boolean walkThrough) {

		boolean step1 = false;
		if (currPosition > (byte) 25) {
			return false;
		} else if ((forwardOnly)
				&& ((color == 1 && currPosition != 25) || (color == 0 && currPosition != 24))) {
			return false;
		}

		byte next = nextPosition(color, currPosition, nextPosition);

		if (!walkThrough && next > 25) {
			return false;
		}

		// The target is open when it is own, empty, or holds a single opponent piece.
		if (color == cells[next][1]
				|| cells[next][1] == -1) {
			step1 = true;
		} else {
			// some opponent color waiting there
			if (cells[next][0] == (byte) 1) {
				step1 = true;
			}
		}

		// bearing off with a higher roll needs no own piece further back
		if (walkThrough) {
			if (color == 1) {
				// An exact bear-off from point p needs roll p+1. A larger roll, such as 5 from
				// point 1, is refused while points 2-5 hold an own piece.
				if (currPosition - nextPosition < -1) {
					for (int i = currPosition + 1; i < 6; i++) {

						if ((cells[i][1] == color)
								&& (cells[i][0] > (byte) 0)) {
							step1 = false;
							break;
						}
					}
				}
			} else {
				// An exact bear-off is position + roll == 24. A roll of 5 from point 22 is refused
				// while points 18-21 hold an own piece.
				if (currPosition + nextPosition > 24) {
					for (int i = currPosition - 1; i > 17; i--) {

						if ((cells[i][1] == color)
								&& (cells[i][0] > (byte) 0)) {
							step1 = false;
							break;
						}
					}
				}
			}
		}

		return step1;
	}

	public static void fillWithEmpty(byte[][][] moves) {

		// -1 marks an empty slot because 0 is a valid point.
		for (int i = 0; i < moves.length; i++) {
			for (int j = 0; j < moves[i].length; j++) {
				for (int k = 0; k < moves[i][j].length; k++) {
					moves[i][j][k] = -1;
				}
			}
		}
	}

	public static boolean hasGoalPiece(byte[][] cells, byte color) {

		// Checks the side's own bar: row 25 for color 1, row 24 for color 0.
		int loc = color == 1 ? 25 : 24;
		if (cells[loc][0] > 0) {
			return (true);
		} else {
			return (false);
		}
	}

	private static boolean isOpponentOneStep(byte[][] cells, byte color,
			byte position) {

		boolean step1 = false;
		// The board is not yet updated, so this tests the destination as it stands before the
		// move.
		if (cells[position][0] == 1
				&& cells[position][1] != color) {
			step1 = true;
		}

		return step1;
	}

	public static byte evaluateThreat(byte[][] cells, byte color) {

		// Returns 1 once this side has borne off a piece. Otherwise it returns 3 while the side
		// has a piece on its bar or on points 18-23 (color 1) or 0-5 (color 0), and 2 in all other
		// cases.
		byte threat = 2;
		if ((color == 1)
				&& (cells[27][0] > 0)) {
			threat = 1;
		} else if ((color == 0)
				&& (cells[26][0] > 0)) {
			threat = 1;
		} else if (color == 1) {
			for (int i = 23; i > 17; i--) {
				if (cells[i][0] > 0
						&& cells[i][1] == color) {
					threat = 3;
					break;
				}
			}

			if ((cells[25][0] > 0)
					&& (cells[25][1] == color)) {
				threat = 3;
			}
		} else {
			for (int i = 0; i < 6; i++) {
				if (cells[i][0] > 0
						&& cells[i][1] == color) {
					threat = 3;
					break;
				}
			}

			if ((cells[24][0] > 0)
					&& (cells[24][1] == color)) {
				threat = 3;
			}
		}

		return threat;
	}

	public static byte[][] defaultBoard() {

		// Each call builds a new array, so callers may change it. Each side has 15 pieces.
		return new byte[][] {
				{ 2, 0 }, // 0
				{ 0, -1 }, // 1
				{ 0, -1 }, // 2
				{ 0, -1 }, // 3
				{ 0, -1 }, // 4
				{ 5, 1 }, // 5
				{ 0, -1 }, // 6
				{ 3, 1 }, // 7
				{ 0, -1 }, // 8
				{ 0, -1 }, // 9
				{ 0, -1 }, // 10
				{ 5, 0 }, // 11
				{ 5, 1 }, // 12
				{ 0, -1 }, // 13
				{ 0, -1 }, // 14
				{ 0, -1 }, // 15
				{ 3, 0 }, // 16
				{ 0, -1 }, // 17
				{ 5, 0 }, // 18
				{ 0, -1 }, // 19
				{ 0, -1 }, // 20
				{ 0, -1 }, // 21
				{ 0, -1 }, // 22
				{ 2, 1 }, // 23
				{ 0, -1 }, // 24
				{ 0, -1 }, // 25
				{ 0, -1 }, // 26
				{ 0, -1 } // 27
		};
	}
}
