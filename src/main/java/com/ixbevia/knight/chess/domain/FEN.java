/*
 * Parses a FEN board string into 64 drawable ids, in written order, plus the side to move. Digits
 * expand to that many empty squares, '/' is skipped, and other characters map through
 * ChessUtil.getFigure. Parsing stops at the first space.
 */
package com.ixbevia.knight.chess.domain;

import com.ixbevia.knight.chess.R;
import com.ixbevia.knight.chess.utils.ChessUtil;

public class FEN {
	private boolean isWhitePlay;
	private Integer[] fields = new Integer[64];

	public FEN(String fen) {
		int fieldId = 0;
		for (int i = 0; i < fen.length(); i++) {
			int numEmptyFields = -1;
			try {
				// Example: rank "3p4" fills fields 0–2 with empty, 3 with the piece, and 4–7 with
				// empty.
				numEmptyFields = Integer.parseInt(String.valueOf(fen.charAt(i)));
			} catch (NumberFormatException ex) {
			}
			if (numEmptyFields != -1) {
				for (int j = fieldId; j < fieldId + numEmptyFields; j++) {
					fields[j] = R.drawable.empty;
				}
				fieldId += numEmptyFields;
				continue;
			} else if (fen.charAt(i) == '/') {
				continue;
			} else if (fen.charAt(i) == ' ') {
				// A letter other than 'w' or 'b' leaves the side at false, unless setWhitePlay was
				// called.
				if (fen.charAt(i + 1) == 'w') {
					isWhitePlay = true;
				} else if (fen.charAt(i + 1) == 'b') {
					isWhitePlay = false;
				}
				break;
			} else {
				fields[fieldId++] = ChessUtil.getFigure(fen.charAt(i));
			}
		}
	}

	public boolean isWhitePlay() {
		return isWhitePlay;
	}

	public void setWhitePlay(boolean isWhitePlay) {
		this.isWhitePlay = isWhitePlay;
	}

	public Integer[] getFields() {
		return fields;
	}

	public void setFields(Integer[] fields) {
		this.fields = fields;
	}

}
