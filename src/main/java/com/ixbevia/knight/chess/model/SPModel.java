package com.ixbevia.knight.chess.model;

import com.ixbevia.knight.chess.R;
import com.ixbevia.knight.chess.domain.FEN;
import com.ixbevia.knight.chess.utils.ChessUtil;

import java.util.Arrays;

/**
 * The start-position editor: a board (same indexing as SahModel), one list of removed pieces per
 * colour, the piece in hand with the slot it came from, and the side to move. It lives for the
 * process, so the position survives reopening the editor.
 */
public class SPModel {
	private static SPModel instance;

	private final int[] fields = new int[64];
	// 16 slots fill the list grids, and a side has at most 15 removable pieces.
	private final Integer[] destroyedFiguresWhite = new Integer[16];
	private final Integer[] destroyedFiguresBlack = new Integer[16];
	private Integer selectedFigure;
	private int selectedFlagTable = -1;
	private int selectedFlagWhite = -1;
	private int selectedFlagBlack = -1;
	private boolean whitePlayFirst = true;

	private SPModel() {
		Integer[] start = new FEN(SahModel.START_FEN).getFields();
		for (int i = 0; i < 64; i++) {
			fields[i] = start[i];
		}
		Arrays.fill(destroyedFiguresWhite, R.drawable.empty);
		Arrays.fill(destroyedFiguresBlack, R.drawable.empty);
	}

	public static SPModel getInstance() {
		if (instance == null) {
			instance = new SPModel();
		}
		return instance;
	}

	public int[] getFields() {
		return fields;
	}

	// The editor probes the neighbours of edge squares, so off-board squares read as empty.
	public int getFigure(int row, int column) {
		return row < 0 || row > 7 || column < 0 || column > 7 ? R.drawable.empty : fields[row * 8 + column];
	}

	public Integer[] getDestroyedFiguresWhite() {
		return destroyedFiguresWhite;
	}

	public Integer[] getDestroyedFiguresBlack() {
		return destroyedFiguresBlack;
	}

	// Puts a piece taken off the board into the first free slot of its colour's list.
	public void destroyFigure(int figure, boolean white) {
		Integer[] list = white ? destroyedFiguresWhite : destroyedFiguresBlack;
		for (int i = 0; i < list.length; i++) {
			if (list[i] == R.drawable.empty) {
				list[i] = figure;
				return;
			}
		}
	}

	public Integer getSelectedFigure() {
		return selectedFigure;
	}

	public void setSelectedFigure(Integer selectedFigure) {
		this.selectedFigure = selectedFigure;
	}

	/*
	 * Picking a slot (board square or list entry) takes its piece in hand and drops any other pick;
	 * -1 on the table clears every pick. The activity only sets these flags when picking.
	 */
	public int getSelectedFlagTable() {
		return selectedFlagTable;
	}

	public void setSelectedFlagTable(int index) {
		pick(index, -1, -1, index == -1 || fields[index] == R.drawable.empty ? null : fields[index]);
	}

	public int getSelectedFlagWhite() {
		return selectedFlagWhite;
	}

	public void setSelectedFlagWhite(int index) {
		pick(-1, index, -1, index == -1 ? null : destroyedFiguresWhite[index]);
	}

	public int getSelectedFlagBlack() {
		return selectedFlagBlack;
	}

	public void setSelectedFlagBlack(int index) {
		pick(-1, -1, index, index == -1 ? null : destroyedFiguresBlack[index]);
	}

	private void pick(int table, int white, int black, Integer figure) {
		selectedFlagTable = table;
		selectedFlagWhite = white;
		selectedFlagBlack = black;
		selectedFigure = figure;
	}

	public void setWhitePlayFirst(boolean whitePlayFirst) {
		this.whitePlayFirst = whitePlayFirst;
	}

	/**
	 * Full FEN of the position: placement, side to move, castling where king and rook stand on
	 * their home squares, no en passant square, move counters 0 1.
	 */
	public String getFEN() {
		StringBuilder fen = new StringBuilder();
		for (int row = 0; row < 8; row++) {
			int empty = 0;
			for (int column = 0; column < 8; column++) {
				String flag = ChessUtil.getFigureFANFlag(fields[row * 8 + column]);
				if (flag.length() == 0) {
					empty++;
				} else {
					fen.append(empty > 0 ? String.valueOf(empty) : "").append(flag);
					empty = 0;
				}
			}
			fen.append(empty > 0 ? String.valueOf(empty) : "").append(row < 7 ? "/" : "");
		}
		boolean wk = fields[60] == R.drawable.wk, bk = fields[4] == R.drawable.bk;
		String castle = (wk && fields[63] == R.drawable.wr ? "K" : "") + (wk && fields[56] == R.drawable.wr ? "Q" : "")
				+ (bk && fields[7] == R.drawable.br ? "k" : "") + (bk && fields[0] == R.drawable.br ? "q" : "");
		return fen + " " + (whitePlayFirst ? "w" : "b") + " " + (castle.length() == 0 ? "-" : castle) + " - 0 1";
	}
}
