/*
 * Declares six new-game mode constants, from HUMAN to CLOUD_GAME, without fields or behavior.
 */
package com.ixbevia.knight.chess.enums;

public enum NewGame {

	HUMAN,BLUETOOTH,ANALIZE,COMPUTER,SOLVE_PROBLEM,CLOUD_GAME;
	
}
