/*
 * Stands in for the search of the chess engine the app uses (mediocre.engine.Engine), written
 * from the app's calls in domain/Game: search(board, depth, timeLeft, increment, movetime,
 * ponder) giving LineEval.line, whose first move is played or marked.
 */
package mediocre.engine;

import java.io.IOException;

import mediocre.board.Board;
import mediocre.board.Evaluation;

public class Engine {
	private static final int MATE = 100000;
	private static long stopAt;
	private static boolean canStop;
	private static boolean stopped;

	public static class LineEval {
		public int[] line;
	}

	/**
	 * Alpha-beta on material. A depth above 0 fixes the depth; otherwise it deepens until movetime
	 * ms are gone, but always finishes the first ply. timeLeft, increment and ponder are not used
	 * (the app passes 0 and false). With no legal move the line holds 0.
	 */
	public static synchronized LineEval search(Board board, int depth, int timeLeft, int increment, int movetime, boolean ponder) throws IOException {
		// A private copy, as the app may load another position into its board meanwhile.
		Board root = new Board(board);
		int[] moves = root.legalMoves();
		Board[] next = new Board[moves.length];
		sort(root, moves, next);
		LineEval result = new LineEval();
		result.line = new int[] {moves.length > 0 ? moves[0] : 0};
		stopAt = movetime > 0 ? System.currentTimeMillis() + movetime : Long.MAX_VALUE;
		canStop = false;
		stopped = false;
		for (int d = 1; moves.length > 1 && (depth <= 0 || d <= depth) && d < 64; d++) {
			int best = 0, alpha = -MATE - 1;
			for (int i = 0; i < moves.length; i++) {
				int score = -search(next[i], d - 1, -MATE - 1, -alpha, 1);
				if (stopped) {
					break;
				}
				if (score > alpha) {
					alpha = score;
					best = i;
				}
			}
			if (stopped) {
				break;
			}
			canStop = true;
			result.line[0] = moves[best];
			// The best move goes first in the next, deeper pass.
			moves[best] = moves[0];
			moves[0] = result.line[0];
			Board n = next[best];
			next[best] = next[0];
			next[0] = n;
			if (alpha > MATE - 64) {
				break;
			}
		}
		return result;
	}

	private static int search(Board b, int depth, int alpha, int beta, int ply) {
		if (depth <= 0) {
			return quiesce(b, alpha, beta, ply);
		}
		if (canStop && System.currentTimeMillis() > stopAt) {
			stopped = true;
			return 0;
		}
		int[] moves = b.legalMoves();
		if (moves.length == 0) {
			return b.inCheck() ? -MATE + ply : 0;
		}
		Board[] next = new Board[moves.length];
		sort(b, moves, next);
		for (Board n : next) {
			int score = -search(n, depth - 1, -beta, -alpha, ply + 1);
			if (stopped) {
				return 0;
			}
			if (score >= beta) {
				return beta;
			}
			if (score > alpha) {
				alpha = score;
			}
		}
		return alpha;
	}

	// Follows only moves that change material (captures, promotions), so a trade is seen through.
	private static int quiesce(Board b, int alpha, int beta, int ply) {
		if (canStop && System.currentTimeMillis() > stopAt) {
			stopped = true;
			return 0;
		}
		int eval = Evaluation.evaluate(b);
		int stand = b.isWhiteMove() ? eval : -eval;
		// Mate needs a check, so only in check are the moves counted before standing pat.
		if (stand >= beta && !b.inCheck()) {
			return beta;
		}
		int[] moves = b.legalMoves();
		if (moves.length == 0) {
			return b.inCheck() ? -MATE + ply : 0;
		}
		if (stand >= beta) {
			return beta;
		}
		if (stand > alpha) {
			alpha = stand;
		}
		Board[] next = new Board[moves.length];
		int captures = sort(b, moves, next);
		for (int i = 0; i < captures; i++) {
			int score = -quiesce(next[i], -beta, -alpha, ply + 1);
			if (stopped) {
				return 0;
			}
			if (score >= beta) {
				return beta;
			}
			if (score > alpha) {
				alpha = score;
			}
		}
		return alpha;
	}

	// Plays the moves into next, ordered by material won, biggest first, so cut-offs come early.
	// Returns how many change material (captures, promotions); they come first.
	private static int sort(Board b, int[] moves, Board[] next) {
		int eval = Evaluation.evaluate(b), captures = 0;
		int[] gain = new int[moves.length];
		for (int i = 0; i < moves.length; i++) {
			int m = moves[i];
			Board n = b.play(m);
			int g = Math.abs(Evaluation.evaluate(n) - eval), j = i;
			for (; j > 0 && gain[j - 1] < g; j--) {
				gain[j] = gain[j - 1];
				moves[j] = moves[j - 1];
				next[j] = next[j - 1];
			}
			gain[j] = g;
			moves[j] = m;
			next[j] = n;
			if (g > 0) {
				captures++;
			}
		}
		return captures;
	}
}
