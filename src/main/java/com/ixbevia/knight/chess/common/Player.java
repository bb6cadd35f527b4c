package com.ixbevia.knight.chess.common;

import java.io.Serializable;

/**
 * A seat in a game. Serializable because it travels inside a ChessCommand to the other device.
 */
public class Player implements Serializable {
	// Fixed, so that peers running different builds still read each other's players.
	private static final long serialVersionUID = 1L;
	private String name;
	private boolean whitePlayer;
	private String gcmId;

	public Player() {

	}

	public Player(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isWhitePlayer() {
		return whitePlayer;
	}

	public void setWhitePlayer(boolean whitePlayer) {
		this.whitePlayer = whitePlayer;
	}

	public String getGcmId() {
		return gcmId;
	}

	public void setGcmId(String gcmId) {
		this.gcmId = gcmId;
	}

}
