/*
 * Computes the legal moves for one side and its dice on a backgammon-style board, held as
 * byte[28][2] rows of {piece count, color} with color -1 for an empty row. Rows 0 to 23 are
 * points. Color 1 moves toward 0 and enters from bar row 25; color 0 moves toward 23 and enters
 * from row 24. Borne-off pieces land in row 27 (color 1) or row 26 (color 0). computeMoveTable
 * chooses between entering, bearing off and ordinary play, and between the two-die Route2 and
 * AltRoute, which applies one die value up to remaining times. All the fillers build on
 * nextPosition and canStepTo.
 */
package com.nokia.mid.appl.bckg;

/**
 * Reads a given track and returns all possible moves respecting the rules of
 * the game.
 * 
 */public class MoveAnalyzer {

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

	public static byte[][][] computeMoveTable(Track track) {

		// Indexed by [start row 0 to 25][slot][target, then the remaining flags after the move];
		// -1 means no move. Route2 uses slot 1 for the first die, slot 2 for the second and slot 4
		// for both. AltRoute uses slots 0 to 4 for successive steps.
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

		// Entering from the bar takes priority: no other move is listed while a piece waits there.
		// A Track that is not an AltRoute is cast to Route2, and any other subclass throws
		// ClassCastException.
		if (hasBarPiece(track.getCells(), track.getSide())) {
			if (isAlt) {
				fillAltBackMoves(pieceMoves, (AltRoute) track);
			} else {
				fillRouteBackMoves(pieceMoves, (Route2) track);
			}
		} else if (canBearOff(cells, color)) {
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
		byte first = track.getFirst();
		byte secondRemaining = track.getSecondRemaining();
		byte second = track.getSecond();
		// Uses the smaller die unless it is spent. For example, with first 3, second 5 and
		// remaining 0, bearOffDie becomes 5.
		byte bearOffDie = (byte) Math.min(first, second);
		boolean occupied = false;

		if ((bearOffDie == first) && (remaining == 0)) {
			bearOffDie = second;
		} else if ((bearOffDie == second) && (secondRemaining == 0)) {
			bearOffDie = first;
		}

		// is there an own piece from the die's point outwards in the home board?
		if (color == 1) {
			// For color 1, die d bears off exactly from point d-1, because the distance to off is
			// p+1. For color 0 that point is 24-d. Both loops start there and scan away from the
			// goal to the edge of the home board.
			for (byte i = (byte) (bearOffDie - 1); i < 6; i++) {
				if (cells[i][1] == color
						&& cells[i][0] > (byte) 0) {
					occupied = true;
					break;
				}
			}
		} else { // for white
			for (byte i = (byte) (23 - bearOffDie + 1); i > 17; i--) {
				if (cells[i][1] == color
						&& cells[i][0] > (byte) 0) {
					occupied = true;
					break;
				}
			}
		}

		// For color 1 with bearOffDie 3 and points 2-5 empty, the piece on the higher of points 1
		// and 0 is borne off, and that is the only move returned.
		if (!occupied) {
			// we put first the farthest one if possible
			byte i = (color == 1 ? (byte) (bearOffDie - 2)
					: (byte) (23 - bearOffDie + 2));
			byte stop = (color == 1 ? (byte) -1 : (byte) 24);
			int dir = (color == 1 ? -1 : 1);

			for (; i != stop; i += dir) {
				if ((cells[i][1] == color)
						&& (cells[i][0] > (byte) 0)) {
					byte move = nextPosition(color, i, bearOffDie);
					if (bearOffDie == first) {
						pieces[i][1][0] = move;
						pieces[i][1][1] = 0;
						pieces[i][1][2] = secondRemaining;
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
		byte i = color == 1 ? (byte) (bearOffDie - 1)
				: (byte) (23 - bearOffDie + 1);
		byte last = color == 1 ? (byte) 6 : (byte) 17;
		byte dir = color == 1 ? (byte) 1 : (byte) -1;

		for (; i != last; i += dir) {
			byte checks = 0;
			if ((cells[i][1] == color)
					&& (cells[i][0] > (byte) 0)) {

				boolean detect = false;
				if (remaining == 1
						&& canStepTo(cells, color, i, first, false, true)) {
					byte move = nextPosition(color, i, first);
					pieces[i][1][0] = move;
					pieces[i][1][1] = 0;
					pieces[i][1][2] = secondRemaining;

					if (move > 25) {
						checks++;
					}

					if (!detect) {
						detect = isOpponentBlot(cells, color, move);
					}
				}
				if (secondRemaining == 1
						&& canStepTo(cells, color, i, second, false, true)) {
					byte move = nextPosition(color, i, second);
					pieces[i][2][0] = move;
					pieces[i][2][1] = remaining;
					pieces[i][2][2] = 0;

					if (move > 25) {
						checks++;
					}

					if (!detect) {
						detect = isOpponentBlot(cells, color, move);
					}
				}

				if (checks == 2) {
					// The larger die's move is cleared. For example, with dice 6 and 4 slot 1 is
					// reset, and the piece bears off with the 4.
					if (first > second) {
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

	private static void fillAltMoves(byte[][][] moves, AltRoute alt) {

		byte[][] cells = alt.getCells();
		byte color = alt.getSide();
		byte remaining = alt.getRemaining();
		byte first = alt.getFirst();
		boolean occupied = false;

		// Same bear-off logic as fillRouteMoves, but with the single die. Only slot 0 is filled,
		// storing the step count left after the move.
		byte i = color == 1 ? (byte) (first - 1)
				: (byte) (23 - first + 1);
		byte last = color == 1 ? (byte) 6 : (byte) 17;
		byte dir = color == 1 ? (byte) 1 : (byte) -1;

		for (; i != last; i += dir) {
			if (cells[i][1] == color
					&& cells[i][0] > (byte) 0) {
				occupied = true;
				break;
			}
		}

		if (!occupied) {
			// we put first the farthest one if possible
			byte j = (color == 1 ? (byte) (first - 2)
					: (byte) (23 - first + 2));
			byte stop = (color == 1 ? (byte) -1 : (byte) 24);
			int dj = (color == 1 ? -1 : 1);

			for (; j != stop; j += dj) {
				if ((cells[j][1] == color)
						&& (cells[j][0] > (byte) 0)) {
					byte move = nextPosition(color, j, first);
					moves[j][0][0] = move;
					moves[j][0][1] = (byte) (remaining - 1);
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
				if (canStepTo(cells, alt.getSide(), i, alt.getFirst(), false,
						true)) {
					byte move = nextPosition(color, i, alt.getFirst());
					moves[i][0][0] = move;
					moves[i][0][1] = (byte) (remaining - 1);
				}
			}
		}
	}

	private static void fillAltBackMoves(byte[][][] moves, AltRoute tracks) {

		byte[][] cells = tracks.getCells();
		byte color = tracks.getSide();
		byte remaining = tracks.getRemaining();
		int bar = tracks.getSide() == 1 ? 25 : 24;
		byte idx = 0;
		boolean step = true;
		boolean hit = false;
		byte bi = (byte) bar;

		// Enters and then keeps stepping the same piece, one die per step. Slots follow
		// fillAltAllMoves, except that with more than one piece on the bar only the entry step is
		// listed, since the others still have to come in.
		for (byte i = 0; (i < remaining) && step && !hit; i++) {

			step = canStepTo(cells, tracks.getSide(), bi, tracks.getFirst(),
					false, false);

			if (step) {
				bi = nextPosition(color, bi, tracks.getFirst());
				moves[bar][idx][0] = bi;
				moves[bar][idx][1] = (byte) (remaining - i - 1);

				if (i == 1) {
					idx++;
					moves[bar][idx][0] = bi;
					moves[bar][idx][1] = (byte) (remaining - i - 1);
				}

				if (cells[bar][0] > 1) {
					return;
				}

				idx++;
				hit = isOpponentBlot(cells, color, bi);
			}
		}
	}

	private static void fillRouteBackMoves(byte[][][] pieces, Route2 route2) {

		boolean ok = false;
		boolean hit = false;
		byte[][] cells = route2.getCells();
		byte color = route2.getSide();
		byte bar = (byte) (route2.getSide() == 1 ? 25 : 24);
		byte remaining = route2.getRemaining();
		byte first = route2.getFirst();
		byte secondRemaining = route2.getSecondRemaining();
		byte second = route2.getSecond();

		if ((remaining == 1)
				&& canStepTo(cells, color, bar, first, true, false)) {
			ok = true;

			byte move = nextPosition(color, bar, first);
			pieces[bar][1][0] = move;
			pieces[bar][1][1] = 0;
			pieces[bar][1][2] = secondRemaining;

			if (!hit) {
				hit = isOpponentBlot(cells, color, move);
			}
		}

		if ((secondRemaining == 1)
				&& canStepTo(cells, color, bar, second, true, false)) {
			ok = true;

			byte move = nextPosition(color, bar, second);
			pieces[bar][2][0] = move;
			pieces[bar][2][1] = remaining;
			pieces[bar][2][2] = 0;

			if (!hit) {
				hit = isOpponentBlot(cells, color, move);
			}
		}

		// The combined entry is offered only when both dice are unused, at least one single entry
		// works, neither entry hits, and at most one piece is on the bar, because a second bar
		// piece would need the other die.
		if ((remaining == 1) && !hit && (secondRemaining == 1)) {
			if (ok && (cells[bar][0] < 2)
					&& canStepTo(cells, color, bar, (byte) (first + second),
							true, false)) {

				byte move = nextPosition(color, bar, (byte) (first + second));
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

		for (byte i = 0; i < 24; i++) {
			byte idx = 0;

			if ((cells[i][1] == color)
					&& (cells[i][0] > (byte) 0)) {

				boolean step = true;
				boolean hit = false;
				byte bi = i;

				// The chain stops at a blocked step or right after a hit, and the hitting step is
				// still recorded. With remaining 4 and no block, slots 0 to 4 hold 1, 2, 2, 3 and
				// 4 steps, because the two-step result is duplicated.
				for (byte j = 0; (j < remaining) && step && !hit; j++) {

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
						hit = isOpponentBlot(cells, color, bi);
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
		byte secondRemaining = route2.getSecondRemaining();
		byte second = route2.getSecond();

		for (byte i = 0; i < 24; i++) {

			boolean ok = false;
			boolean hit = false;

			if ((cells[i][1] == color)
					&& (cells[i][0] > (byte) 0)) {

				// compute standard moves
				if (remaining == 1
						&& canStepTo(cells, color, i, first, false, false)) {
					ok = true;

					byte move = nextPosition(color, i, first);
					pieces[i][1][0] = move;
					pieces[i][1][1] = 0;
					pieces[i][1][2] = secondRemaining;

					if (!hit) {
						hit = isOpponentBlot(cells, color, move);
					}
				}

				if (secondRemaining == 1
						&& canStepTo(cells, color, i, second, false, false)) {
					ok = true;

					byte move = nextPosition(color, i, second);
					pieces[i][2][0] = move;
					pieces[i][2][1] = remaining;
					pieces[i][2][2] = 0;

					if (!hit) {
						hit = isOpponentBlot(cells, color, move);
					}
				}

				// combined move using both dice
				if (ok && !hit) {
					if ((remaining == 1)
							&& (secondRemaining == 1)
							&& canStepTo(cells, color, i, (byte) (first + second),
									false, false)) {

						pieces[i][4][0] = nextPosition(color, i,
								(byte) (first + second));
						pieces[i][4][1] = 0;
						pieces[i][4][2] = 0;
					}
				}
			}
		}
	}

	/**
	 * True when no own piece is outside the home board (points 0 to 5 for color 1, 18 to 23 for
	 * color 0) and the side's bar row is empty.
	 */
	public static boolean canBearOff(byte[][] cells, byte color) {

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
	 * Color 1 from the bar with roll 3 lands on 21, and from point 2 with roll 4 it goes to 27.
	 * Color 0 from the bar with roll 3 lands on 2, and from 20 with roll 5 it goes to 26.
	 */
	public static byte nextPosition(byte color, byte position, byte roll) {

		byte next = 0;
		if (color == 1) {
			if (position - roll < (byte) 0) {
				next = 27;
			} else if (position == 25) {
				next = (byte) (24 - roll);
			} else {
				next = (byte) (position - roll);
			}
		} else {
			if (position == 24) {
				next = (byte) (roll - 1);
			} else if ((position + roll) > 23) {
				next = 26;
			} else {
				next = (byte) (position + roll);
			}
		}

		return next;
	}

	/**
	 * roll is a distance, not a point. Pieces already borne off are refused; fromBarOnly allows
	 * only the own bar as start, and only mayBearOff allows bearing off.
	 */
	public static boolean canStepTo(byte[][] cells, byte color,
			byte position, byte roll, boolean fromBarOnly,
			boolean mayBearOff) {

		boolean open = false;
		if (position > 25) {
			return false;
		} else if ((fromBarOnly)
				&& ((color == 1 && position != 25) || (color == 0 && position != 24))) {
			return false;
		}

		byte next = nextPosition(color, position, roll);

		if (!mayBearOff && next > 25) {
			return false;
		}

		// A target is open if it is own, empty, or holds exactly one opponent piece.
		if (color == cells[next][1]
				|| cells[next][1] == -1) {
			open = true;
		} else {
			// some opponent color waiting there
			if (cells[next][0] == (byte) 1) {
				open = true;
			}
		}

		// bearing off with a higher roll needs no own piece further back
		if (mayBearOff) {
			if (color == 1) {
				// This check only applies to overshooting rolls. For color 1 at point 1, roll 2
				// bears off exactly (1-2 = -1), while roll 4 gives -3 and is refused if points 2
				// to 5 hold an own piece.
				if (position - roll < -1) {
					for (int i = position + 1; i < 6; i++) {

						if ((cells[i][1] == color)
								&& (cells[i][0] > (byte) 0)) {
							open = false;
							break;
						}
					}
				}
			} else {
				if (position + roll > 24) {
					for (int i = position - 1; i > 17; i--) {

						if ((cells[i][1] == color)
								&& (cells[i][0] > (byte) 0)) {
							open = false;
							break;
						}
					}
				}
			}
		}

		return open;
	}

	public static void fillWithEmpty(byte[][][] moves) {

		// -1 marks every slot as "no move", which is what callers of computeMoveTable test for.
		for (int i = 0; i < moves.length; i++) {
			for (int j = 0; j < moves[i].length; j++) {
				for (int k = 0; k < moves[i][j].length; k++) {
					moves[i][j][k] = -1;
				}
			}
		}
	}

	public static boolean hasBarPiece(byte[][] cells, byte color) {

		int bar = color == 1 ? 25 : 24;
		// Only the count is checked, because each color has its own bar row.
		if (cells[bar][0] > 0) {
			return (true);
		} else {
			return (false);
		}
	}

	private static boolean isOpponentBlot(byte[][] cells, byte color,
			byte position) {

		boolean blot = false;
		// Empty rows have count 0, so they never count as a blot.
		if (cells[position][0] == 1
				&& cells[position][1] != color) {
			blot = true;
		}

		return blot;
	}

	public static byte gameResult(byte[][] cells, byte color) {

		// Returns 1 if the side has borne off any piece. Otherwise it returns 3 if the side still
		// has a piece on its bar or in the opponent's home board (points 18 to 23 for color 1, 0
		// to 5 for color 0), and 2 if not.
		byte result = 2;
		if ((color == 1)
				&& (cells[27][0] > 0)) {
			result = 1;
		} else if ((color == 0)
				&& (cells[26][0] > 0)) {
			result = 1;
		} else if (color == 1) {
			for (int i = 23; i > 17; i--) {
				if (cells[i][0] > 0
						&& cells[i][1] == color) {
					result = 3;
					break;
				}
			}

			if ((cells[25][0] > 0)
					&& (cells[25][1] == color)) {
				result = 3;
			}
		} else {
			for (int i = 0; i < 6; i++) {
				if (cells[i][0] > 0
						&& cells[i][1] == color) {
					result = 3;
					break;
				}
			}

			if ((cells[24][0] > 0)
					&& (cells[24][1] == color)) {
				result = 3;
			}
		}

		return result;
	}

	public static byte[][] defaultBoard() {

		// A new array is built on each call, so callers may change it freely. Each color gets 15
		// pieces, and rows 24 to 27 start empty.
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
