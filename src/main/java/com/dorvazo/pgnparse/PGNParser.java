/*
 * Turns PGN text into the app's moves by replaying each SAN token on a private board. parsePGNGame
 * scans the text, collects tag lines, skips comments, variations, move numbers and glyphs, and
 * passes each remaining token to play. play finds the single origin square whose piece can legally
 * reach the target. execute then records the move and its SAN, and apply changes the board. board,
 * white, ep and touched are shared by these methods, so each parsePGNGame call uses a fresh
 * parser.
 */
package com.dorvazo.pgnparse;

import com.ixbevia.knight.chess.R;
import com.ixbevia.knight.chess.domain.FEN;
import com.ixbevia.knight.chess.domain.Move;
import com.ixbevia.knight.chess.utils.ChessUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads tags and SAN movetext into the app's moves. It replays every move on a board of its own
 * (64 drawable ids, index row*8+column, row 0 = rank 8), because the app's rule code works on the
 * live board.
 */
public final class PGNParser {
	private static final int EMPTY = R.drawable.empty;
	// white pawn..king, then black; the index modulo 6 is the piece type
	private static final int[] PIECES = { R.drawable.wp, R.drawable.wn, R.drawable.wb, R.drawable.wr, R.drawable.wq, R.drawable.wk,
			R.drawable.bp, R.drawable.bn, R.drawable.bb, R.drawable.br, R.drawable.bq, R.drawable.bk };
	/**
	 * Index 0 is a space, so indexOf of a piece letter gives the type piece() expects: N is 1 up
	 * to K at 5, and a pawn is 0.
	 */
	private static final String SAN_LETTERS = " NBRQK";
	private static final String START = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w";
	// the value runs to the last quote, so names holding quotes still read
	private static final Pattern TAG = Pattern.compile("\\[([^\\s\"\\[\\]]+)\\s+\"(.*)\"\\s*\\]");
	/**
	 * A move number with its dots, such as "12." or "12...", or a bare number that makes up the
	 * whole token.
	 */
	private static final Pattern NUMBER = Pattern.compile("\\d+(\\.+|$)");
	/**
	 * Groups: piece letter, origin file, origin rank, target square, promotion piece.
	 */
	private static final Pattern SAN = Pattern.compile("([KQRBN])?([a-h])?([1-8])?([a-h][1-8])([QRBN])?");

	private final int[] board = new int[64];
	private boolean white;
	/**
	 * Square an en passant capture lands on, else -1; e2 (52) to e4 (36) gives 44, which is e3.
	 */
	private int ep = -1;
	// squares a move started from or landed on; castling needs king and rook untouched
	private final boolean[] touched = new boolean[64];

	private PGNParser() {
	}

	/**
	 * Every non-blank line must be a tag, else PGNParseException; a repeated name keeps its first
	 * position but takes the later value.
	 */
	public static Map<String, String> parseTags(String text) throws PGNParseException {
		Map<String, String> tags = new LinkedHashMap<String, String>();
		for (String line : text.split("\r?\n|\r")) {
			if (line.trim().length() > 0) {
				readTag(line.trim(), tags);
			}
		}
		return tags;
	}

	/**
	 * Tag lines may come anywhere before the movetext; a repeated tag keeps the later value. The
	 * start position is fen, or the standard one when fen is null or blank.
	 */
	public static PGNGame parsePGNGame(String pgn, String fen) throws PGNParseException {
		if (pgn == null) {
			throw new PGNParseException("No PGN");
		}
		PGNParser parser = new PGNParser();
		parser.readFen(fen);
		Map<String, String> tags = new LinkedHashMap<String, String>();
		List<PGNMove> moves = new ArrayList<PGNMove>();
		String result = null;
		// After the first movetext token a '[' is no longer read as a tag and ends up as an
		// unexpected character.
		boolean started = false;
		int i = 0, n = pgn.length();
		while (i < n) {
			char c = pgn.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '[' && !started) {
				int e = lineEnd(pgn, i);
				readTag(pgn.substring(i, e).trim(), tags);
				i = e;
			} else if (c == ';' || (c == '%' && (i == 0 || pgn.charAt(i - 1) == '\n'))) {
				i = lineEnd(pgn, i);
			} else if (c == '{' || c == '(') {
				i = skip(pgn, i);
			} else {
				int e = i;
				while (e < n && !Character.isWhitespace(pgn.charAt(e)) && "{}()[];".indexOf(pgn.charAt(e)) < 0) {
					e++;
				}
				// Reached only for a delimiter no branch above takes: '}', ')', ']', or a '[' once
				// movetext has begun.
				if (e == i) {
					throw new PGNParseException("Unexpected '" + c + "' at " + i);
				}
				String token = pgn.substring(i, e);
				i = e;
				started = true;
				// Parsing stops at '*' or a result; any text after it is ignored.
				if (token.equals("*")) {
					break;
				} else if (token.equals("1-0") || token.equals("0-1") || token.equals("1/2-1/2") || token.equals("\u00bd-\u00bd")) {
					result = token.startsWith("\u00bd") ? "1/2-1/2" : token;
					break;
				}
				// e.g. "12...Nf3" becomes "Nf3", and "12." becomes empty, which the check below
				// skips.
				Matcher m = NUMBER.matcher(token);
				if (m.lookingAt()) {
					token = token.substring(m.end());
				}
				token = token.replaceFirst("^\\.+", "");
				if (token.length() > 0 && !token.equals("e.p.") && !token.matches("\\$\\d+")) {
					moves.add(parser.play(token));
				}
			}
		}
		return new PGNGame(tags, moves, result);
	}

	private static void readTag(String line, Map<String, String> tags) throws PGNParseException {
		Matcher m = TAG.matcher(line);
		if (!m.matches()) {
			throw new PGNParseException("Bad tag line: " + line);
		}
		tags.put(m.group(1), m.group(2));
	}

	private static int lineEnd(String s, int i) {
		int e = s.indexOf('\n', i);
		return e < 0 ? s.length() : e;
	}

	/**
	 * Skips a {comment} or a (variation), nested variations and comments inside included.
	 */
	private static int skip(String s, int i) throws PGNParseException {
		// depth counts parentheses, and a brace block is jumped over whole, so parentheses inside
		// comments don't count. In "(1...e5 {x)} (1...c5))" only the last ')' brings depth back to
		// 0.
		int depth = 0;
		for (; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '{') {
				i = s.indexOf('}', i);
				if (i < 0) {
					break;
				}
			} else if (c == '(') {
				depth++;
			} else if (c == ')') {
				depth--;
			}
			if (depth == 0) {
				return i + 1;
			}
		}
		throw new PGNParseException("Unterminated comment or variation");
	}

	/**
	 * Board and side to move as domain.FEN reads them; FEN leaves the en passant square out.
	 */
	private void readFen(String fen) {
		fen = fen == null || fen.trim().length() == 0 ? START : fen.trim();
		FEN f = new FEN(fen);
		for (int i = 0; i < 64; i++) {
			board[i] = f.getFields()[i];
		}
		white = f.isWhitePlay();
		String[] fields = fen.split(" +");
		// Field 3 is the en passant square, kept only when it is on rank 3 or 6.
		if (fields.length > 3 && fields[3].matches("[a-h][36]")) {
			ep = square(fields[3]);
		}
	}

	private PGNMove play(String token) throws PGNParseException {
		// Drops check, mate and annotation marks and a glued "e.p.": "exd6e.p.+" becomes "exd6".
		String s = token.replaceAll("(e\\.p\\.)?[+#!?]*$", "");
		int from = -1, to, promo = 0;
		if (s.equals("O-O") || s.equals("0-0") || s.equals("O-O-O") || s.equals("0-0-0")) {
			// k is the king's home square (e1 is 60, e8 is 4). "O-O" has three characters, so step
			// is +1 and the rook is at k+3; otherwise step is -1 and the rook is at k-4.
			int k = white ? 60 : 4, step = s.length() == 3 ? 1 : -1, r = step == 1 ? k + 3 : k - 4;
			// King and rook squares must be untouched this game, and the king may not stand in
			// check or cross an attacked square; legal then checks the landing square.
			boolean ok = board[k] == piece(5) && board[r] == piece(3) && !touched[k] && !touched[r]
					&& !attacked(k, !white) && !attacked(k + step, !white);
			for (int q = k + step; q != r; q += step) {
				ok &= board[q] == EMPTY;
			}
			to = k + 2 * step;
			if (ok && legal(k, to, 0)) {
				from = k;
			}
		} else {
			Matcher m = SAN.matcher(s.replace("x", "").replace(":", "").replace("=", ""));
			if (!m.matches()) {
				throw new PGNParseException("Bad move: " + token);
			}
			int type = m.group(1) == null ? 0 : SAN_LETTERS.indexOf(m.group(1));
			to = square(m.group(4));
			// A pawn with no file hint is a push, so its file is the target's; a piece without one
			// may come from any file.
			int file = m.group(2) != null ? m.group(2).charAt(0) - 'a' : type == 0 ? to % 8 : -1;
			int row = m.group(3) != null ? 8 - (m.group(3).charAt(0) - '0') : -1;
			// A pawn reaching the far row promotes, to a queen when no letter is given.
			if (type == 0 && to / 8 == (white ? 0 : 7)) {
				promo = piece(SAN_LETTERS.indexOf(m.group(5) == null ? "Q" : m.group(5)));
			} else if (m.group(5) != null) {
				throw new PGNParseException("Bad promotion: " + token);
			}
			// More than one square that passes the hints and has a legal move throws. "Nbd7" with
			// knights on b8 and f6 keeps only b8 (file 1).
			for (int f = 0; f < 64; f++) {
				if (board[f] == piece(type) && (file < 0 || f % 8 == file) && (row < 0 || f / 8 == row) && canMove(f, to) && legal(f, to, promo)) {
					if (from >= 0) {
						throw new PGNParseException("Ambiguous move: " + token);
					}
					from = f;
				}
			}
		}
		if (from < 0) {
			throw new PGNParseException("Illegal move: " + token);
		}
		return new PGNMove(execute(from, to, promo));
	}

	/**
	 * Builds the app's move with the fields its play code reads, then plays it here.
	 */
	private Move execute(int from, int to, int promo) {
		int p = board[from];
		boolean pawn = p == piece(0);
		boolean castle = p == piece(5) && Math.abs(to - from) == 2;
		Move move = new Move(from / 8, from % 8);
		move.setNewRow(to / 8);
		move.setNewColumn(to % 8);
		move.setMovedFigure(p);
		move.setDestroyedFigure(board[to]);
		if (pawn && from % 8 != to % 8 && board[to] == EMPTY) {
			// as the app records it: nothing on the target, but a capture
			move.setAnPasan(true);
			move.setCaptured(true);
		}
		move.setCastle(castle);
		if (promo != 0) {
			move.setPromote(true);
			move.setDerivedFigure(promo);
		}
		// san reads the board as it was before the move, so it must run before apply.
		String san = san(from, to, promo, move.isCaptured(), castle);

		apply(from, to, promo);
		touched[from] = true;
		touched[to] = true;
		ep = pawn && Math.abs(to - from) == 16 ? (from + to) / 2 : -1;
		// Flip first: king() and hasLegalMove now look at the side that has to answer.
		white = !white;

		boolean inCheck = attacked(king(), !white);
		boolean canMove = hasLegalMove();
		if (inCheck && !canMove) {
			move.setCheckmate(true);
			move.setEndGame(true);
			san += "#";
		} else if (inCheck) {
			move.setCheck(true);
			san += "+";
		} else if (!canMove) {
			// no endGame here: the app would skip a real move marked so without playing it
			move.setPat(true);
		}
		move.setPGNMove(san);
		return move;
	}

	/**
	 * SAN the way the app writes it (Move.postProcessPGN): pawn captures by file, pieces with "x"
	 * before the file, rank or square that tells them from same pieces able to reach the target.
	 */
	private String san(int from, int to, int promo, boolean capture, boolean castle) {
		if (castle) {
			return to % 8 == 6 ? "O-O" : "O-O-O";
		}
		String dest = ChessUtil.getChessCoords(to % 8, to / 8);
		int p = board[from];
		if (p == piece(0)) {
			// A diagonal pawn move gets its origin file and "x" before the target; a promotion
			// adds "=" and the piece's flag.
			return (from % 8 == to % 8 ? "" : (char) ('a' + from % 8) + "x") + dest + (promo != 0 ? "=" + ChessUtil.getFigureFlag(promo) : "");
		}
		// other is set when another such piece can reach the target; sameFile and sameRow look at
		// every other such piece, whether it can reach or not.
		boolean other = false, sameFile = false, sameRow = false;
		for (int s = 0; s < 64; s++) {
			if (s != from && board[s] == p) {
				other |= canMove(s, to);
				sameFile |= s % 8 == from % 8;
				sameRow |= s / 8 == from / 8;
			}
		}
		String prefix = ChessUtil.getFigureFlag(p) + (capture ? "x" : "");
		// With rooks on a1 and h1, a1 to d1 makes other true and sameFile false, so the file
		// letter 'a' goes before the target.
		if (!other) {
			return prefix + dest;
		} else if (!sameFile) {
			return prefix + (char) ('a' + from % 8) + dest;
		} else if (!sameRow) {
			return prefix + (8 - from / 8) + dest;
		}
		return prefix + ChessUtil.getChessCoords(from % 8, from / 8) + dest;
	}

	/**
	 * Changes the board only; side, ep and touched are left to execute, so legal can try moves
	 * with it.
	 */
	private void apply(int from, int to, int promo) {
		int p = board[from];
		// The pawn taken en passant stands on the origin's row, in the target's column.
		if ((p == R.drawable.wp || p == R.drawable.bp) && from % 8 != to % 8 && board[to] == EMPTY) {
			board[from / 8 * 8 + to % 8] = EMPTY;
		}
		if (Move.isKing(p) && Math.abs(to - from) == 2) {
			// The rook lands on the square the king crossed: e1 to g1 moves the rook from h1 (63)
			// to f1 (61).
			int r = to > from ? from + 3 : from - 4;
			board[(from + to) / 2] = board[r];
			board[r] = EMPTY;
		}
		board[to] = promo != 0 ? promo : p;
		board[from] = EMPTY;
	}

	/**
	 * True when the move does not leave the mover's king attacked.
	 */
	private boolean legal(int from, int to, int promo) {
		int[] saved = board.clone();
		apply(from, to, promo);
		int k = king();
		// When the mover has no king on the board, any move counts as legal.
		boolean ok = k < 0 || !attacked(k, !white);
		System.arraycopy(saved, 0, board, 0, 64);
		return ok;
	}

	/**
	 * Tries non-castling, non-promoting moves only; execute uses it after the flip to tell mate
	 * from stalemate.
	 */
	private boolean hasLegalMove() {
		for (int f = 0; f < 64; f++) {
			if (own(f)) {
				for (int t = 0; t < 64; t++) {
					if (canMove(f, t) && legal(f, t, 0)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Pseudo-legal move of the side to move, castling left out.
	 */
	private boolean canMove(int from, int to) {
		if (own(to)) {
			return false;
		}
		int p = board[from];
		if (p == R.drawable.wp || p == R.drawable.bp) {
			int dir = p == R.drawable.wp ? -8 : 8;
			if (from % 8 == to % 8) {
				// A double step is allowed only from row 6 (white) or row 1 (black), over an empty
				// square.
				return board[to] == EMPTY && (to == from + dir
						|| to == from + 2 * dir && board[from + dir] == EMPTY && from / 8 == (p == R.drawable.wp ? 6 : 1));
			}
			// A diagonal move needs an enemy on the target, since own pieces are excluded above,
			// or else the ep square.
			return attacks(from, to) && (board[to] != EMPTY || to == ep);
		}
		return attacks(from, to);
	}

	private boolean attacked(int sq, boolean byWhite) {
		for (int s = 0; s < 64; s++) {
			if ((byWhite ? Move.isFigureWhite(board[s]) : Move.isFigureBlack(board[s])) && attacks(s, sq)) {
				return true;
			}
		}
		return false;
	}

	private boolean attacks(int from, int to) {
		// to < 0 covers king() returning -1 when there is no king.
		if (from == to || to < 0) {
			return false;
		}
		int dr = to / 8 - from / 8, dc = to % 8 - from % 8, ar = Math.abs(dr), ac = Math.abs(dc);
		switch (board[from]) {
		case R.drawable.wp:
			return dr == -1 && ac == 1;
		case R.drawable.bp:
			return dr == 1 && ac == 1;
		case R.drawable.wn:
		case R.drawable.bn:
			return ar * ac == 2;
		case R.drawable.wk:
		case R.drawable.bk:
			return ar <= 1 && ac <= 1;
		case R.drawable.wb:
		case R.drawable.bb:
			return ar == ac && clear(from, to);
		case R.drawable.wr:
		case R.drawable.br:
			return (ar == 0 || ac == 0) && clear(from, to);
		case R.drawable.wq:
		case R.drawable.bq:
			return (ar == ac || ar == 0 || ac == 0) && clear(from, to);
		}
		return false;
	}

	private boolean clear(int from, int to) {
		// Unit step along a line: a1 (56) to h8 (7) gives -8 + 1 = -7.
		int step = Integer.signum(to / 8 - from / 8) * 8 + Integer.signum(to % 8 - from % 8);
		for (int s = from + step; s != to; s += step) {
			if (board[s] != EMPTY) {
				return false;
			}
		}
		return true;
	}

	private boolean own(int sq) {
		return white ? Move.isFigureWhite(board[sq]) : Move.isFigureBlack(board[sq]);
	}

	private int king() {
		for (int s = 0; s < 64; s++) {
			if (board[s] == piece(5)) {
				return s;
			}
		}
		return -1;
	}

	private int piece(int type) {
		return PIECES[(white ? 0 : 6) + type];
	}

	/**
	 * "e4": (8-4)*8 + 4 = 36.
	 */
	private static int square(String name) {
		return (8 - (name.charAt(1) - '0')) * 8 + name.charAt(0) - 'a';
	}
}
