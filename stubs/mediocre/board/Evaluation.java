/*
 * Stands in for the evaluation of the chess engine the app uses (mediocre.board.Evaluation),
 * written from the app's call in domain/Game: evaluate(Board).
 */
package mediocre.board;

public class Evaluation {
	private static final int[] VALUE = {0, 100, 320, 330, 500, 900, 0};

	// Material in centipawns, white positive; the board is only read.
	public static int evaluate(Board board) {
		int score = 0;
		for (int p : board.sq) {
			score += p > 0 ? VALUE[p] : -VALUE[-p];
		}
		return score;
	}
}
