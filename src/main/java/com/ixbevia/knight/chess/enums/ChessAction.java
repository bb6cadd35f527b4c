/*
 * Declares five action constants, from MOVE to MOVE_TO_START, without fields or behavior.
 */
package com.ixbevia.knight.chess.enums;

public enum ChessAction {
	
	MOVE,NEXT_MOVE,PREVIOUS_MOVE,MOVE_TO_END,MOVE_TO_START;

}
