/*
 * Names the kinds of ChessCommand that can be sent, from moves through game control to chat.
 */
package com.ixbevia.knight.chess.common;

public enum CommandType {
	MOVE, NEW_GAME_REQUEST, NEW_GAME_ACCEPTANCE, NEW_GAME_DECLINATION,PAUSE, RESUME,STOP,CHAT_MESSAGE;
}
