/*
 * Stands in for the board of the chess engine the app uses (mediocre.board.Board), written from
 * the app's calls in domain/Game: new Board(), setupStart(), inputFen(String).
 */
package mediocre.board;

public class Board {
	// Squares in the app's order: index row*8+column, row 0 is rank 8. Pieces 1..6 are pawn,
	// knight, bishop, rook, queen, king; white positive, black negative, 0 empty.
	int[] sq = new int[64];
	boolean white = true;
	// 1 white king side, 2 white queen side, 4 black king side, 8 black queen side.
	int castle;
	int ep = -1;

	// A move is from | to << 6 | promoted piece << 12, so 0 (a8 to a8) means no move.
	private int[] out;
	private int count;

	private static final int[][] KNIGHT = {{-2,-1},{-2,1},{-1,-2},{-1,2},{1,-2},{1,2},{2,-1},{2,1}};
	private static final int[][] KING = {{-1,-1},{-1,0},{-1,1},{0,-1},{0,1},{1,-1},{1,0},{1,1}};
	// The first four are diagonals (bishop), the last four lines (rook).
	private static final int[][] LINES = {{-1,-1},{-1,1},{1,-1},{1,1},{-1,0},{1,0},{0,-1},{0,1}};

	public Board() {
	}

	// Copies under the board's lock: the app may load a position while the engine searches.
	public Board(Board b) {
		synchronized (b) {
			sq = b.sq.clone();
			white = b.white;
			castle = b.castle;
			ep = b.ep;
		}
	}

	public void setupStart() {
		inputFen("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1");
	}

	// Takes any placement the position editor can give; unknown letters and overflow are skipped.
	public synchronized void inputFen(String fen) {
		String[] f = fen.trim().split("\\s+");
		int[] s = new int[64];
		int i = 0;
		for (char c : f[0].toCharArray()) {
			if (c == '/') {
				i = (i + 7) / 8 * 8;
			} else if (c >= '1' && c <= '8') {
				i += c - '0';
			} else {
				int p = "PNBRQK".indexOf(Character.toUpperCase(c)) + 1;
				if (p > 0 && i < 64) {
					s[i] = Character.isUpperCase(c) ? p : -p;
				}
				i++;
			}
		}
		String c = f.length > 2 ? f[2] : "";
		int rights = 0;
		// A right counts only with king and rook at home, so castling never moves a missing rook.
		if (c.indexOf('K') >= 0 && s[60] == 6 && s[63] == 4) rights |= 1;
		if (c.indexOf('Q') >= 0 && s[60] == 6 && s[56] == 4) rights |= 2;
		if (c.indexOf('k') >= 0 && s[4] == -6 && s[7] == -4) rights |= 4;
		if (c.indexOf('q') >= 0 && s[4] == -6 && s[0] == -4) rights |= 8;
		ep = -1;
		if (f.length > 3 && f[3].length() == 2) {
			int col = f[3].charAt(0) - 'a', row = '8' - f[3].charAt(1);
			if (col >= 0 && col < 8 && row >= 0 && row < 8) {
				ep = row * 8 + col;
			}
		}
		white = !(f.length > 1 && f[1].equals("b"));
		castle = rights;
		sq = s;
	}

	public boolean isWhiteMove() {
		return white;
	}

	public boolean inCheck() {
		return kingAttacked(white);
	}

	// The position after the move, as a new board.
	public Board play(int m) {
		Board b = new Board(this);
		int from = m & 63, to = m >> 6 & 63, promo = m >> 12 & 7;
		int[] s = b.sq;
		int p = s[from];
		s[to] = promo == 0 ? p : p > 0 ? promo : -promo;
		s[from] = 0;
		if (Math.abs(p) == 1) {
			if (to == ep && (to & 7) != (from & 7)) {
				s[(from & ~7) | (to & 7)] = 0;
			}
			b.ep = Math.abs(to - from) == 16 ? (from + to) / 2 : -1;
		} else {
			b.ep = -1;
		}
		if (Math.abs(p) == 6 && to - from == 2) {
			s[from + 1] = s[from + 3];
			s[from + 3] = 0;
		} else if (Math.abs(p) == 6 && from - to == 2) {
			s[from - 1] = s[from - 4];
			s[from - 4] = 0;
		}
		b.castle = castle & keep(from) & keep(to);
		b.white = !white;
		return b;
	}

	// Rights that survive a move from or to this square (king or rook leaving, rook taken).
	private static int keep(int s) {
		return s == 60 ? ~3 : s == 63 ? ~1 : s == 56 ? ~2 : s == 4 ? ~12 : s == 7 ? ~4 : s == 0 ? ~8 : ~0;
	}

	public int[] legalMoves() {
		out = new int[64];
		count = 0;
		int me = white ? 1 : -1;
		for (int from = 0; from < 64; from++) {
			int p = sq[from] * me;
			int r = from >> 3, c = from & 7;
			if (p == 1) {
				int r1 = r - me;
				if (r1 < 0 || r1 > 7) {
					continue;
				}
				if (sq[r1 * 8 + c] == 0) {
					pawn(from, r1 * 8 + c);
					if (r == (white ? 6 : 1) && sq[(r1 - me) * 8 + c] == 0) {
						add(from, (r1 - me) * 8 + c, 0);
					}
				}
				for (int c1 = c - 1; c1 <= c + 1; c1 += 2) {
					int to = r1 * 8 + c1;
					if (c1 >= 0 && c1 < 8 && (sq[to] * me < 0 || (to == ep && sq[r * 8 + c1] == -me))) {
						pawn(from, to);
					}
				}
			} else if (p == 2 || p == 6) {
				for (int[] d : p == 2 ? KNIGHT : KING) {
					int r1 = r + d[0], c1 = c + d[1];
					if (on(r1, c1) && sq[r1 * 8 + c1] * me <= 0) {
						add(from, r1 * 8 + c1, 0);
					}
				}
			} else if (p >= 3 && p <= 5) {
				for (int i = p == 4 ? 4 : 0; i < (p == 3 ? 4 : 8); i++) {
					int r1 = r + LINES[i][0], c1 = c + LINES[i][1];
					while (on(r1, c1) && sq[r1 * 8 + c1] * me <= 0) {
						add(from, r1 * 8 + c1, 0);
						if (sq[r1 * 8 + c1] != 0) {
							break;
						}
						r1 += LINES[i][0];
						c1 += LINES[i][1];
					}
				}
			}
		}
		int k = white ? 60 : 4, bits = white ? castle : castle >> 2;
		if ((bits & 1) != 0 && sq[k + 1] == 0 && sq[k + 2] == 0 && !attacked(k, !white) && !attacked(k + 1, !white)) {
			add(k, k + 2, 0);
		}
		if ((bits & 2) != 0 && sq[k - 1] == 0 && sq[k - 2] == 0 && sq[k - 3] == 0 && !attacked(k, !white) && !attacked(k - 1, !white)) {
			add(k, k - 2, 0);
		}
		return java.util.Arrays.copyOf(out, count);
	}

	private void pawn(int from, int to) {
		if (to < 8 || to >= 56) {
			for (int promo = 5; promo >= 2; promo--) {
				add(from, to, promo);
			}
		} else {
			add(from, to, 0);
		}
	}

	// Keeps the move only if it leaves no king of the mover attacked.
	private void add(int from, int to, int promo) {
		int m = from | to << 6 | promo << 12;
		if (play(m).kingAttacked(white)) {
			return;
		}
		if (count == out.length) {
			out = java.util.Arrays.copyOf(out, count * 2);
		}
		out[count++] = m;
	}

	private static boolean on(int r, int c) {
		return r >= 0 && r < 8 && c >= 0 && c < 8;
	}

	private boolean kingAttacked(boolean whiteKing) {
		for (int s = 0; s < 64; s++) {
			if (sq[s] == (whiteKing ? 6 : -6) && attacked(s, !whiteKing)) {
				return true;
			}
		}
		return false;
	}

	private boolean attacked(int s, boolean byWhite) {
		int by = byWhite ? 1 : -1, r = s >> 3, c = s & 7;
		// A white pawn attacks the row above it (lower index), a black pawn the row below.
		for (int c1 = c - 1; c1 <= c + 1; c1 += 2) {
			if (on(r + by, c1) && sq[(r + by) * 8 + c1] == by) {
				return true;
			}
		}
		for (int[] d : KNIGHT) {
			if (on(r + d[0], c + d[1]) && sq[(r + d[0]) * 8 + c + d[1]] == 2 * by) {
				return true;
			}
		}
		for (int[] d : KING) {
			if (on(r + d[0], c + d[1]) && sq[(r + d[0]) * 8 + c + d[1]] == 6 * by) {
				return true;
			}
		}
		for (int i = 0; i < 8; i++) {
			int r1 = r + LINES[i][0], c1 = c + LINES[i][1];
			while (on(r1, c1)) {
				int p = sq[r1 * 8 + c1];
				if (p != 0) {
					if (p == 5 * by || p == (i < 4 ? 3 : 4) * by) {
						return true;
					}
					break;
				}
				r1 += LINES[i][0];
				c1 += LINES[i][1];
			}
		}
		return false;
	}
}
