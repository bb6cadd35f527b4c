package com.dorvazo.pgnparse;

import com.ixbevia.knight.chess.domain.Move;

/**
 * One parsed ply. It keeps the app's move as the parser built it and hands out copies, because
 * the app's game keeps and changes the moves it is given.
 */
public class PGNMove {
	private final Move move;

	PGNMove(Move move) {
		this.move = move;
	}

	boolean isCheckmate() {
		return move.isCheckmate();
	}

	String getSAN() {
		return move.getPGNMove();
	}

	public Move getMyMove() {
		Move m = new Move(move.getRow(), move.getColumn());
		m.setNewRow(move.getNewRow());
		m.setNewColumn(move.getNewColumn());
		m.setMovedFigure(move.getMovedFigure());
		m.setDestroyedFigure(move.getDestroyedFigure());
		m.setCaptured(move.isCaptured());
		m.setCastle(move.isCastle());
		m.setAnPasan(move.isAnPasan());
		m.setPromote(move.isPromote());
		m.setDerivedFigure(move.getDerivedFigure());
		m.setCheck(move.isCheck());
		m.setCheckmate(move.isCheckmate());
		m.setPat(move.isPat());
		m.setEndGame(move.isEndGame());
		m.setPGNMove(move.getPGNMove());
		return m;
	}
}
