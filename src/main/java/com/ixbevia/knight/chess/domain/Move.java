/*
 * Represents one chess move as a source square (row, column) and a target square (newRow,
 * newColumn) on an 8x8 board, and judges it against the live board held by the SahModel singleton.
 * check() picks the movement rule for the figure on the source square; those rules read the board,
 * whose turn it is and the game's move list, and set flags such as promotion, castling and en
 * passant on the move. Check and checkmate detection reuse the same rules, either by scanning
 * every square or by playing trial moves and stepping back through SahModel and Game. execute()
 * records the captured and moved figures before the model moves them. preProcessPGN runs at that
 * point, while the board is unchanged, and postProcessPGN later turns the squares and the flags
 * set by then into move notation.
 */
package com.ixbevia.knight.chess.domain;

import com.ixbevia.knight.chess.R;
import com.ixbevia.knight.chess.model.SahModel;
import com.ixbevia.knight.chess.utils.ChessUtil;

import java.io.Serializable;
import java.util.ArrayList;

public class Move implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Holds the figure found on the target square. The selector drawable marks that nothing was
	 * captured yet, and setDestroyedFigure treats it like the empty drawable, as no capture.
	 */
	private int destroyedFigure = R.drawable.selector;
	private int movedFigure;
	private int row, newRow;
	private int column, newColumn;
	/**
	 * The figure a pawn becomes on promotion; only read for the '=' suffix when promote is set.
	 */
	private int derivedFigure;
	private boolean castle = false;
	private boolean anPasan = false;
	private boolean promote = false;
	private boolean checkmate = false;
	private boolean pat = false;
	private boolean draw = false;
	private boolean check = false;
	private boolean capture = false;
	private boolean timeout = false;
	private boolean endGame = false;
	private String result = "";
	private String PGNMove = "";
	/**
	 * Stays -1 until preProcessPGN picks 1 to 6; with -1 and no castle or result, postProcessPGN
	 * produces an empty string.
	 */
	private int pgnType = -1;
	private int moveId;

	/**
	 * x is the row and y the column, both 0 to 7; the target stays at 0,0 until it is set.
	 */
	public Move(int x, int y) {
		this.row = x;
		this.column = y;
	}

	/**
	 * Square number 0 to 63 in row-major order: 19 gives row 2, column 3.
	 */
	public Move(int position) {
		this.row = position / 8;
		this.column = position % 8;
	}

	public void setNewPosition(int position) {
		this.newRow = position / 8;
		this.newColumn = position % 8;
	}

	public int getPosition() {
		// Inverse of the int constructor: row 2, column 3 gives 19.
		return this.row * 8 + this.column;
	}

	public int getNewPosition() {
		return this.newRow * 8 + this.newColumn;
	}

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public int getColumn() {
		return column;
	}

	public void setColumn(int column) {
		this.column = column;
	}

	public int getFigure() {
		// Reads the live board on every call, so once the model has moved the figure this shows
		// what now stands on the source square; movedFigure keeps the figure that moved.
		return SahModel.getInstance().getFigure(row, column);
	}
	
	public int getNewFigure() {
		return SahModel.getInstance().getFigure(newRow, newColumn);
	}

	public int getNewRow() {
		return newRow;
	}

	public void setNewRow(int newRow) {
		this.newRow = newRow;
	}

	public int getNewColumn() {
		return newColumn;
	}

	public void setNewColumn(int newColumn) {
		this.newColumn = newColumn;
	}

	public int getDestroyedFigure() {
		return destroyedFigure;
	}

	public void setDestroyedFigure(int destroyedFigure) {
		this.destroyedFigure = destroyedFigure;
		// capture is only ever switched on here, never off, so a later call with an empty square
		// does not clear an earlier capture.
		if (destroyedFigure != R.drawable.selector && destroyedFigure != R.drawable.empty) {
			capture = true;
		}
	}

	public int getMovedFigure() {
		return movedFigure;
	}

	public void setMovedFigure(int lastContent) {
		this.movedFigure = lastContent;
	}

	public static boolean isFigureBlack(int figure) {
		return figure == R.drawable.bb || figure == R.drawable.bk || figure == R.drawable.bn || figure == R.drawable.bp || figure == R.drawable.bq || figure == R.drawable.br;
	}

	public static boolean isFigureWhite(int figure) {
		return figure == R.drawable.wb || figure == R.drawable.wk || figure == R.drawable.wn || figure == R.drawable.wp || figure == R.drawable.wq || figure == R.drawable.wr;
	}

	public static boolean isKing(int figure) {
		return figure == R.drawable.wk || figure == R.drawable.bk;
	}

	public static boolean isBlackKing(int figure) {
		return figure == R.drawable.bk;
	}

	public static boolean isWhiteKing(int figure) {
		return figure == R.drawable.wk;
	}

	public static boolean isFigure(int figure) {
		// True only for the twelve figure drawables; empty, selector and any other value count as
		// no figure.
		return isFigureBlack(figure) || isFigureWhite(figure);
	}

	/**
	 * Returns whether the figure on the source square may go to the target under its movement
	 * rule; an empty or unrecognised source gives false. Pawn branches also set promote and,
	 * through isAnPasan, anPasan and the captured figure, so calling this changes the move's
	 * flags.
	 */
	public boolean check() {
		switch (getFigure()) {
		case R.drawable.bp:
			// Black pawns move towards higher rows, start on row 1 and promote on row 7. A
			// straight move must land on an empty square: one step, or two from row 1 with the
			// square passed over also empty, e.g. row 1 to 3 checks rows 2 and 3. Any other
			// straight move falls through to the false below.
			if (this.column == newColumn) {
				if (this.row == newRow - 1 && !isFigure(SahModel.getInstance().getFigure(newRow, newColumn))) {
					setPromote(newRow == 7);
					return true;
				}

				if (this.row == 1 && this.row == (newRow - 2) && !isFigure(SahModel.getInstance().getFigure(newRow - 1, newColumn))
						&& !isFigure(SahModel.getInstance().getFigure(newRow, newColumn)))
					return true;
			} else if ((column == newColumn + 1 || column == newColumn - 1) && row == newRow - 1 && isFigureWhite(getNewFigure())) {
				// A one-column diagonal step forward is allowed only onto a white figure.
				setPromote(newRow == 7);
				return true;
			} else {
				// Any other shape is tried as en passant; the flag is set either way, so a failed
				// try clears it.
				Move automove = isAnPasan(false);
				setAnPasan(automove != null);
				if (automove != null)
					setDestroyedFigure(automove.getMovedFigure());
				return automove != null;
			}
			return false;

		case R.drawable.wp:
			// White pawns mirror the black rules: they move towards lower rows, start on row 6 and
			// promote on row 0.
			if (this.column == newColumn) {
				if (this.row == newRow + 1 && !isFigure(SahModel.getInstance().getFigure(newRow, newColumn))) {
					setPromote(newRow == 0);
					return true;
				}

				if (this.row == 6 && this.row == (newRow + 2) && !isFigure(SahModel.getInstance().getFigure(newRow + 1, newColumn))
						&& !isFigure(SahModel.getInstance().getFigure(newRow, newColumn)))
					return true;
			} else if ((column == newColumn + 1 || column == newColumn - 1) && row == newRow + 1 && isFigureBlack(getNewFigure())) {
				setPromote(newRow == 0);
				return true;
			} else {
				Move automove = isAnPasan(true);
				setAnPasan(automove != null);
				if (automove != null)
					setDestroyedFigure(automove.getMovedFigure());
				return automove != null;
			}
			return false;

		case R.drawable.br:
		case R.drawable.wr:
			return checkTop();

		case R.drawable.bn:
		case R.drawable.wn:
			return checkKonj();

		case R.drawable.bb:
		case R.drawable.wb:
			return checkLaufer();

		case R.drawable.bq:
		case R.drawable.wq:
			// A queen passes if either the diagonal or the straight rule accepts the move.
			return checkLaufer() || checkTop();

		case R.drawable.bk:
		case R.drawable.wk:
			return checkKralj();
		}
		return false;
	}

	/**
	 * Takes the move just before the game's selected index as the last move, so when history is
	 * browsed it is the move before the shown position. Returns a non-null Move when an enemy pawn
	 * stands beside the mover on its own row in the target column, the pawns are one column apart,
	 * and the last move ended on that neighbour square after a two-row step; otherwise null.
	 */
	public Move isAnPasan(boolean isWhite) {
		Move automove = null;
		Game game = SahModel.getInstance().getGame();
		if (game.getMoves().size() == 0 || game.getSelectedIndex() == 0) {
			return null;
		}
		Move lastMove = game.getMoves().get(game.getSelectedIndex() - 1);

		// Example for white: a pawn at (3,4) going to (2,5) needs a black pawn at (3,5) and a last
		// move that ended at (3,5) coming from row 1.
		if (isWhite && row == newRow + 1 && isFigureBlack(SahModel.getInstance().getFigure(row, newColumn)) && SahModel.getInstance().getFigure(row, newColumn) == R.drawable.bp) {
			automove = new Move(0);
			if ((column == newColumn + 1 && lastMove.getNewRow() == getRow() && lastMove.getNewColumn() == getNewColumn() && Math.abs(lastMove.getRow() - lastMove.getNewRow()) == 2)) {
				automove.setColumn(newColumn + 1);
				automove.setRow(newRow + 1);
				return automove;
			} else if ((column == newColumn - 1 && lastMove.getNewRow() == getRow() && lastMove.getNewColumn() == getNewColumn() && Math.abs(lastMove.getRow() - lastMove.getNewRow()) == 2)) {
				automove.setColumn(newColumn - 1);
				automove.setRow(newRow + 1);
				return automove;
			}
		} else if (!isWhite && row == newRow - 1 && isFigureWhite(SahModel.getInstance().getFigure(row, newColumn)) && SahModel.getInstance().getFigure(row, newColumn) == R.drawable.wp) {
			automove = new Move(0);
			if ((column == newColumn + 1 && lastMove.getNewRow() == getRow() && lastMove.getNewColumn() == getNewColumn() && Math.abs(lastMove.getRow() - lastMove.getNewRow()) == 2)) {
				automove.setColumn(newColumn + 1);
				automove.setRow(newRow - 1);
				return automove;
			} else if ((column == newColumn - 1 && lastMove.getNewRow() == getRow() && lastMove.getNewColumn() == getNewColumn() && Math.abs(lastMove.getRow() - lastMove.getNewRow()) == 2)) {
				automove.setColumn(newColumn - 1);
				automove.setRow(newRow - 1);
				return automove;
			}
		}
		return null;
	}

	public boolean isSah() {
		// Finds the king of the side whose turn the game reports and asks isTucenoPolje about its
		// square; getKraljPosition returns null unless exactly one such king is on the board.
		Move mKralj = getKraljPosition(SahModel.getInstance().getGame().isWhitePlay());
		return mKralj.isTucenoPolje(isFigureWhite(mKralj.getNewPosition()));
	}

	/**
	 * Brute-force checkmate test. For every square whose colour test matches the side to play,
	 * each candidate target is played on the real board, check is tested, and the position is
	 * stepped back. Returns false at the first move that leaves no check, and true when none does.
	 */
	public boolean isSahMat() {
		Game game = SahModel.getInstance().getGame();
		Move testMove;
		for (int x = 0; x <= 7; x++) {
			for (int y = 0; y <= 7; y++) {
				testMove = new Move(x, y);
				if (isFigureWhite(testMove.getFigure()) == game.isWhitePlay()) {
					for (Move move : testMove.getPosibleMoves()) {
						testMove.setNewRow(move.getNewRow());
						testMove.setNewColumn(move.getNewColumn());
						// Skips the stay-in-place entry that getPosibleMoves always appends.
						if (testMove.getRow() == testMove.getNewRow() && testMove.getColumn() == testMove.getNewColumn())
							continue;
						// Played one past the selected index and without PGN bookkeeping, so the
						// trial move gets no notation.
						testMove.execute(game.getSelectedIndex() + 1, false);
						boolean issah = isSah();
						// The replay, the toggle and the removal run before the early return, so
						// every trial move goes through them, including the one that ends the
						// search.
						SahModel.getInstance().play(game.getSelectedIndex() + 1, true);
						game.togglePlayer();
						game.getMoves().remove(game.getMoves().size() - 1);
						if (!issah)
							return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Scans every square as a source against this move's fixed target and returns true as soon as
	 * a figure there could reach it. It overwrites this move's row and column with each square it
	 * visits, so callers use throwaway moves whose target is set with setNewRow and setNewColumn.
	 */
	public boolean isTucenoPolje(boolean isWhite) {
		Game game = SahModel.getInstance().getGame();
		for (int x = 0; x <= 7; x++) {
			for (int y = 0; y <= 7; y++) {
				setRow(x);
				setColumn(y);
				if (isFigureWhite(getNewFigure()) == (isFigureBlack(getFigure())) != isWhite) {
					// A pawn attacks the two squares diagonally ahead, empty or not, and never the
					// one straight ahead, so its move rule is not asked.
					if (getFigure() == R.drawable.bp || getFigure() == R.drawable.wp) {
						if (Math.abs(column - newColumn) == 1 && newRow - row == (getFigure() == R.drawable.bp ? 1 : -1)) {
							return true;
						}
						continue;
					}
					// The piece rules reject a target that holds a figure of the side to move,
					// which depends on the turn, so the turn is flipped around check() and flipped
					// back on both the true and false paths.
					game.togglePlayer();
					if (check()) {
						game.togglePlayer();
						return true;
					}
					game.togglePlayer();
				}
			}
		}
		return false;
	}

	private Move getKraljPosition(boolean isWhite) {
		Move[] kralj;
		if (isWhite) {
			kralj = getFigurePositions(R.drawable.wk);
		} else {
			kralj = getFigurePositions(R.drawable.bk);
		}
		// Null when the board holds no king of that colour or more than one.
		return (kralj.length == 1 ? kralj[0] : null);
	}

	/**
	 * Returns one Move per square holding the figure, in row-major order, with the square stored
	 * in newRow and newColumn and the source left at 0,0.
	 */
	private Move[] getFigurePositions(int figure) {
		ArrayList<Move> vals = new ArrayList<Move>();
		for (int i = 0; i <= 7; i++) {
			for (int j = 0; j <= 7; j++) {
				int fieldFigure = SahModel.getInstance().getFigure(i, j);
				if (fieldFigure == figure) {
					Move m = new Move(0, 0);
					m.setNewRow(i);
					m.setNewColumn(j);
					vals.add(m);
				}
			}
		}
		return vals.toArray(new Move[vals.size()]);
	}

	/**
	 * Tries check() for all 64 targets, each from a fresh copy of this source so flags set while
	 * testing one target do not carry into another. It then always appends a move whose target
	 * equals its source, so the list is never empty and holds one entry that goes nowhere.
	 */
	public ArrayList<Move> getPosibleMoves() {
		ArrayList<Move> moves = new ArrayList<Move>();
		for (int x = 0; x <= 7; x++) {
			for (int y = 0; y <= 7; y++) {
				Move move = new Move(this.getRow(), getColumn());
				move.setNewRow(x);
				move.setNewColumn(y);
				if (move.check()) {
					moves.add(move);
				}
			}
		}
		Move move = new Move(this.getRow(), getColumn());
		move.setNewRow(move.getRow());
		move.setNewColumn(move.getColumn());
		moves.add(move);
		return moves;
	}

	private boolean checkLaufer() {
		// Provera da li dijagonala ima neka figura
		int mvi, mvj;
		// Diagonal where rows and columns rise together. The walk starts from the end with the
		// smaller row, e.g. from (2,2) to (5,5) the loop checks (3,3) and (4,4).
		if (column - newColumn == row - newRow) {
			mvi = row;
			mvj = newRow;
			int mvx = column;
			if (mvi > mvj) {
				mvi = newRow;
				mvj = row;
				mvx = newColumn;
			}
			mvi++;
			mvx++;
			for (int k = mvi, l = mvx; k <= mvj - 1; k++, l++) {
				if (isFigure(SahModel.getInstance().getFigure(k, l)))
					return false;
			}
		} else if (column - newColumn == newRow - row) {
			// Opposite diagonal, where the column falls as the row rises. From (5,2) to (2,5) the
			// ends swap to start at row 2, column 5, and the loop checks (3,4) and (4,3).
			mvi = row;
			mvj = newRow;
			int mvx = column;
			if (mvi > mvj) {
				mvi = newRow;
				mvj = row;
				mvx = newColumn;
			}
			mvi++;
			mvx--;
			for (int k = mvi, l = mvx; k <= mvj - 1; k++, l--) {
				if (isFigure(SahModel.getInstance().getFigure(k, l)))
					return false;
			}
		} else {
			return false;
		}
		// An empty or opposing target passes; a target holding a figure of the side to move fails.
		if ((SahModel.getInstance().isWhitePlay() && isFigureWhite(getNewFigure())) || (!SahModel.getInstance().isWhitePlay() && isFigureBlack(getNewFigure())))
			return false;
		return true;
	}

	/**
	 * Knight rule: one of the eight offsets of two squares one way and one the other. Squares
	 * passed over are not checked, and the target gets the same own-colour test.
	 */
	private boolean checkKonj() {
		// Provera da li postoji figura koja je zarobljena
		// Provera poteza
		if ((column == newColumn - 1 && row == newRow - 2) || (column == newColumn - 2 && row == newRow - 1) || (column == newColumn + 2 && row == newRow + 1) || (column == newColumn + 1 && row == newRow + 2)
				|| (column == newColumn + 1 && row == newRow - 2) || (column == newColumn + 2 && row == newRow - 1) || (column == newColumn - 2 && row == newRow + 1)
				|| (column == newColumn - 1 && row == newRow + 2)) {
			// Igra belog
			if (SahModel.getInstance().isWhitePlay() && isFigureWhite(getNewFigure())) {
				return false;
			} else if (!SahModel.getInstance().isWhitePlay() && isFigureBlack(getNewFigure())) {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * King rule: a step of at most one row and one column, or castling when the game's rokada
	 * check accepts this move for the side to play. White castles on row 7 and black on row 0, to
	 * column 6 or 2. Castling needs the squares between king and rook empty, the rook in its
	 * corner, no current check and no attack on the squares tested; castle is set from that
	 * outcome.
	 */
	private boolean checkKralj() {
		boolean status;
		if (column - newColumn < 2 && newColumn - column < 2 && row - newRow < 2 && newRow - row < 2) {
			// Igra belog
			if (SahModel.getInstance().isWhitePlay() && isFigureWhite(getNewFigure())) {
				status = false;
			} else if (!SahModel.getInstance().isWhitePlay() && isFigureBlack(getNewFigure())) {
				status = false;
			} else {
				status = true;
			}
		} else if (SahModel.getInstance().isWhitePlay() && SahModel.getInstance().getGame().isWhiteRokadaValid(this)) {
			if (newRow == 7 && newColumn == 6 && !isFigure(SahModel.getInstance().getFigure(7, 5)) && !isFigure(SahModel.getInstance().getFigure(7, 6))
					&& SahModel.getInstance().getFigure(7, 7) == R.drawable.wr) {
				// Throwaway moves target columns 6 and 5 of row 7, because isTucenoPolje
				// overwrites the source of the move it is called on.
				Move testMove = new Move(0, 0);
				testMove.setNewRow(7);
				testMove.setNewColumn(6);
				Move testMove2 = new Move(0, 0);
				testMove2.setNewRow(7);
				testMove2.setNewColumn(5);
				status = !(isSah() || testMove.isTucenoPolje(true) || testMove2.isTucenoPolje(true));
				setCastle(status);
			} else if (newRow == 7 && newColumn == 2 && !isFigure(SahModel.getInstance().getFigure(7, 1)) && !isFigure(SahModel.getInstance().getFigure(7, 2))
					&& !isFigure(SahModel.getInstance().getFigure(7, 3)) && SahModel.getInstance().getFigure(7, 0) == R.drawable.wr) {
				// Queenside tests columns 1 to 3 for being empty, and the king's path, columns 2
				// and 3, for being attacked.
				Move testMove2 = new Move(0, 0);
				testMove2.setNewRow(7);
				testMove2.setNewColumn(2);
				Move testMove3 = new Move(0, 0);
				testMove3.setNewRow(7);
				testMove3.setNewColumn(3);
				status = !(isSah() || testMove2.isTucenoPolje(true) || testMove3.isTucenoPolje(true));
				setCastle(status);
			} else {
				status = false;
			}
		} else if (!SahModel.getInstance().isWhitePlay() && SahModel.getInstance().getGame().isBlackRokadaValid(this)) {
			if (newRow == 0 && newColumn == 6 && !isFigure(SahModel.getInstance().getFigure(0, 5)) && !isFigure(SahModel.getInstance().getFigure(0, 6))
					&& SahModel.getInstance().getFigure(0, 7) == R.drawable.br) {
				Move testMove = new Move(0, 0);
				testMove.setNewRow(0);
				testMove.setNewColumn(6);
				Move testMove2 = new Move(0, 0);
				testMove2.setNewRow(0);
				testMove2.setNewColumn(5);
				status = !(isSah() || testMove.isTucenoPolje(false) || testMove2.isTucenoPolje(false));
				setCastle(status);
			} else if (newRow == 0 && newColumn == 2 && !isFigure(SahModel.getInstance().getFigure(0, 1)) && !isFigure(SahModel.getInstance().getFigure(0, 2))
					&& !isFigure(SahModel.getInstance().getFigure(0, 3)) && SahModel.getInstance().getFigure(0, 0) == R.drawable.br) {
				Move testMove2 = new Move(0, 0);
				testMove2.setNewRow(0);
				testMove2.setNewColumn(2);
				Move testMove3 = new Move(0, 0);
				testMove3.setNewRow(0);
				testMove3.setNewColumn(3);
				status = !(isSah() || testMove2.isTucenoPolje(false) || testMove3.isTucenoPolje(false));
				setCastle(status);
			} else {
				status = false;
			}
		} else {
			status = false;
		}
		return status;
	}

	/**
	 * Rook rule: the move must stay in one row or one column and every square strictly between the
	 * ends must be empty; a move onto its own square fails here.
	 */
	private boolean checkTop() {
		// Provera da li postoji figura koja je zarobljena
		int mvi, mvj;
		if (column == newColumn && row != newRow) {
			// Provera da li a-b ima neka figura
			mvi = row;
			mvj = newRow;
			if (mvi > mvj) {
				mvi = newRow;
				mvj = row;
			}
			mvi++;
			for (int k = mvi; k <= mvj - 1; k++) {
				if (isFigure(SahModel.getInstance().getFigure(k, column)))
					return false;
			}
		} else if (column != newColumn && row == newRow) {
			// Provera da li a-b ima neka figura
			mvi = newColumn;
			mvj = column;
			if (mvi > mvj) {
				mvi = column;
				mvj = newColumn;
			}
			mvi++;
			for (int k = mvi; k <= mvj - 1; k++) {
				if (isFigure(SahModel.getInstance().getFigure(row, k)))
					return false;
			}
		} else {
			return false;
		}

		// The same own-colour test on the target as in the other piece rules.
		if ((SahModel.getInstance().isWhitePlay() && isFigureWhite(getNewFigure())) || (!SahModel.getInstance().isWhitePlay() && isFigureBlack(getNewFigure())))
			return false;

		return true;
	}
	
	/**
	 * The captured and moved figures are read before moveFigure changes the board. movedFigure is
	 * set before preProcessPGN because the type tests read it. With addToStack false the PGN type
	 * is left as it was.
	 */
	public void execute(int moveID, boolean addToStack) {
		setDestroyedFigure(getNewFigure());
		setMovedFigure(getFigure());
		if (addToStack) {
			preProcessPGN();
		}
		SahModel.getInstance().moveFigure(this, moveID);
	}

	public String fromField() {
		// ChessUtil takes the column first, then the row.
		return ChessUtil.getChessCoords(column, row);
	}

	public String toField() {
		return ChessUtil.getChessCoords(newColumn, newRow);
	}

	/**
	 * Chooses the notation form while the mover still stands on its source square. Type 5, same
	 * column, is tested before type 4, same row, so the column form wins when both would do.
	 */
	public void preProcessPGN() {
		if (moveType1()) {
			pgnType = 1;
		} else if (moveType2()) {
			pgnType = 2;
		} else if (moveType3()) {
			pgnType = 3;
		} else if (moveType5()) {
			pgnType = 5;
		} else if (moveType4()) {
			pgnType = 4;
		} else {
			pgnType = 6;
		}
	}

	/**
	 * Builds the move text: the game result when endGame is set with a non-empty result, castling
	 * as O-O or O-O-O by target column, otherwise the form chosen by pgnType. Each form is
	 * followed by the promotion, '+' and '#' suffixes in that order.
	 */
	public void postProcessPGN() {
		StringBuffer pgnMove = new StringBuffer();
		String cap = capture ? "x" : "";
		String ch = check ? "+" : "";
		String checkm = checkmate ? "#" : "";
		String pro = promote ? "=" + ChessUtil.getFigureFlag(getDerivedFigure()) : "";
		if (isEndGame() && getResult().length() > 0) {
			pgnMove.append(getResult());
		} else if (castle) {
			if (newColumn == 6) {
				pgnMove.append("O-O").append(pro).append(ch).append(checkm);
			} else if (newColumn == 2) {
				pgnMove.append("O-O-O").append(pro).append(ch).append(checkm);
			}
		} else if (pgnType == 1) {
			pgnMove.append(ChessUtil.getChessCoords(newColumn, newRow)).append(pro).append(ch).append(checkm);
		} else if (pgnType == 2) {
			pgnMove.append(ChessUtil.getColumnFlag(column)).append(cap).append(ChessUtil.getChessCoords(newColumn, newRow)).append(pro).append(ch).append(checkm);
		} else if (pgnType == 3) {
			pgnMove.append(ChessUtil.getFigureFlag(getMovedFigure())).append(cap).append(ChessUtil.getChessCoords(newColumn, newRow)).append(pro).append(ch).append(checkm);
		} else if (pgnType == 4) {
			// The rank digit is 8 - row, so row 0 reads as rank 8 and row 7 as rank 1; a rook
			// moving from row 7 gives its flag, any 'x', 1, then the target square.
			pgnMove.append(ChessUtil.getFigureFlag(getMovedFigure())).append(cap).append(8 - row).append(ChessUtil.getChessCoords(newColumn, newRow)).append(pro).append(ch).append(checkm);
		} else if (pgnType == 5) {
			pgnMove.append(ChessUtil.getFigureFlag(getMovedFigure())).append(cap).append(ChessUtil.getColumnFlag(column)).append(ChessUtil.getChessCoords(newColumn, newRow)).append(pro).append(ch)
					.append(checkm);
		} else if (pgnType == 6) {
			pgnMove.append(ChessUtil.getFigureFlag(getMovedFigure())).append(cap).append(ChessUtil.getChessCoords(column, row)).append(ChessUtil.getChessCoords(newColumn, newRow)).append(pro).append(ch)
					.append(checkm);
		}

		setPGNMove(pgnMove.toString());
	}

	private boolean moveType1() {
		return (movedFigure == R.drawable.bp || movedFigure == R.drawable.wp) && column == newColumn;
	}

	private boolean moveType2() {
		return (movedFigure == R.drawable.bp || movedFigure == R.drawable.wp && capture);
	}

	private boolean moveType3() {
		// Unique when only one figure of that kind is on the board, or when only one of them lists
		// the target among its possible moves.
		Move[] results = getFigurePositions(getMovedFigure());
		return results.length == 1 || getMovesToField(results).length == 1;
	}

	private boolean moveType4() {
		// Counts figures of that kind in the mover's row. When called from execute the mover is
		// still counted, so a count of one means no other figure shares the row.
		Move[] figures = getFigurePositions(getMovedFigure());
		int counter = 0;
		for (Move m : figures) {
			if (row == m.getNewRow()) {
				counter++;
			}
		}
		return counter == 1;
	}

	private boolean moveType5() {
		// The same count over the mover's column.
		Move[] figures = getFigurePositions(getMovedFigure());
		int counter = 0;
		for (Move m : figures) {
			if (column == m.getNewColumn()) {
				counter++;
			}
		}
		return counter == 1;
	}

	/**
	 * For each listed square, builds a move from it and keeps the first possible move that lands
	 * on this target, so each figure adds at most one entry.
	 */
	private Move[] getMovesToField(Move[] results) {
		ArrayList<Move> toField = new ArrayList<Move>();
		for (Move m : results) {
			Move mm = new Move(m.getNewRow(), m.getNewColumn());
			for (Move mmm : mm.getPosibleMoves()) {
				if (mmm.getNewRow() == newRow && mmm.getNewColumn() == newColumn) {
					toField.add(mmm);
					break;
				}
			}
		}
		return toField.toArray(new Move[toField.size()]);
	}

	public boolean isCastle() {
		return castle;
	}

	public void setCastle(boolean castle) {
		this.castle = castle;
	}

	public boolean isAnPasan() {
		return anPasan;
	}

	public void setAnPasan(boolean anPasan) {
		this.anPasan = anPasan;
	}

	public boolean isPromote() {
		return promote;
	}

	public void setPromote(boolean promote) {
		this.promote = promote;
	}

	public int getDerivedFigure() {
		return derivedFigure;
	}

	public void setDerivedFigure(int derivedFigure) {
		this.derivedFigure = derivedFigure;
	}

	public boolean isCheckmate() {
		return checkmate;
	}

	public void setCheckmate(boolean checkmate) {
		this.checkmate = checkmate;
	}

	public boolean isPat() {
		return pat;
	}

	public void setPat(boolean pat) {
		this.pat = pat;
	}

	public boolean isCheck() {
		return check;
	}

	public void setCheck(boolean check) {
		this.check = check;
	}

	public boolean isCaptured() {
		return capture;
	}

	public void setCaptured(boolean captured) {
		// Sets capture either way, unlike setDestroyedFigure, which can only switch it on.
		this.capture = captured;
	}

	public boolean isEndGame() {
		return endGame;
	}

	public void setEndGame(boolean endGame) {
		this.endGame = endGame;
	}

	public String getPGNMove() {
		return PGNMove;
	}

	public void setPGNMove(String pGNMove) {
		PGNMove = pGNMove;
	}

	public boolean isTimeout() {
		return timeout;
	}

	public void setTimeout(boolean timeout) {
		this.timeout = timeout;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public boolean isDraw() {
		return draw;
	}

	public void setDraw(boolean draw) {
		this.draw = draw;
	}

	public int getMoveId() {
		return moveId;
	}

	public void setMoveId(int moveId) {
		this.moveId = moveId;
	}
}
