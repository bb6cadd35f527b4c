/*
 * Carries one message passed between players during a game: type says what kind of command it is,
 * and the other fields are filled only as that kind needs, such as a move, a chat text, a FEN
 * position or clock values. The class has only getters and setters, so each field starts as null,
 * or false for playOnClock, until a sender sets it. gcmIdFrom and gcmIdTo name the sender and the
 * receiver, as ChatDialog fills them for cloud games.
 */
package com.ixbevia.knight.chess.common;

import java.io.Serializable;

public class ChessCommand implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Tells a receiver which other fields to read; a chat command built by ChatDialog carries
	 * message, player and gameId.
	 */
	private CommandType type;
	private String move;
	private Player player;
	private Integer gameDuration;
	/**
	 * Primitive, so it reads false when never set, while every other field reads null.
	 */
	private boolean playOnClock;
	private String message;
	private String fen;
	private String gcmIdFrom;
	private String gcmIdTo;
	private String gameId;
	private Long whiteClock;
	private Long blackClock;
	private Long startTime;
	private Integer moveId;
	
	public CommandType getType() {
		return type;
	}

	public void setType(CommandType type) {
		this.type = type;
	}

	public String getMove() {
		return move;
	}

	public void setMove(String move) {
		this.move = move;
	}

	public Player getPlayer() {
		return player;
	}

	public void setPlayer(Player player) {
		this.player = player;
	}

	public Integer getGameDuration() {
		return gameDuration;
	}

	public void setGameDuration(Integer gameDuration) {
		this.gameDuration = gameDuration;
	}

	public boolean isPlayOnClock() {
		return playOnClock;
	}

	public void setPlayOnClock(boolean playOnClock) {
		this.playOnClock = playOnClock;
	}

	public String getFen() {
		return fen;
	}

	public void setFen(String fen) {
		this.fen = fen;
	}

	public String getGcmIdTo() {
		return gcmIdTo;
	}

	public void setGcmIdTo(String gcmIdTo) {
		this.gcmIdTo = gcmIdTo;
	}

	public String getGcmIdFrom() {
		return gcmIdFrom;
	}

	public void setGcmIdFrom(String gcmIdFrom) {
		this.gcmIdFrom = gcmIdFrom;
	}

	public String getGameId() {
		return gameId;
	}

	public void setGameId(String gameId) {
		this.gameId = gameId;
	}

	public Long getBlackClock() {
		return blackClock;
	}

	public void setBlackClock(Long blackClock) {
		this.blackClock = blackClock;
	}

	public Long getWhiteClock() {
		return whiteClock;
	}

	public void setWhiteClock(Long whiteClock) {
		this.whiteClock = whiteClock;
	}

	public Long getStartTime() {
		return startTime;
	}

	public void setStartTime(Long startTime) {
		this.startTime = startTime;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Integer getMoveId() {
		return moveId;
	}

	public void setMoveId(Integer moveId) {
		this.moveId = moveId;
	}

}
