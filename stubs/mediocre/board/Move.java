/*
 * Stands in for the move helper of the chess engine the app uses (mediocre.board.Move), written
 * from the app's calls in domain/Game: getMove(int) gives the app's own Move.
 */
package mediocre.board;

import com.ixbevia.knight.chess.R;

public class Move {
	private static final int[] WHITE = {R.drawable.wn, R.drawable.wb, R.drawable.wr, R.drawable.wq};
	private static final int[] BLACK = {R.drawable.bn, R.drawable.bb, R.drawable.br, R.drawable.bq};

	// Board squares share the app's index (row*8+column); 0 (no move) gives a8 to a8.
	public static com.ixbevia.knight.chess.domain.Move getMove(int move) {
		int to = move >> 6 & 63, promo = move >> 12 & 7;
		com.ixbevia.knight.chess.domain.Move m = new com.ixbevia.knight.chess.domain.Move(move & 63);
		m.setNewPosition(to);
		if (promo != 0) {
			// The computer's promotion shows no piece dialog, so the piece comes with the move.
			m.setPromote(true);
			m.setDerivedFigure((to < 8 ? WHITE : BLACK)[promo - 2]);
		}
		return m;
	}
}
