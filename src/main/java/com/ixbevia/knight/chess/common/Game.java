/*
 * A portal game record: Base's answer fields (key, success, message, timestamp) plus category,
 * pgn, fen, description, both players and result, all as strings. Being a Base it is Serializable,
 * and it adds only getters and setters.
 */
package com.ixbevia.knight.chess.common;

/**
 * A game as the portal stores it. player1 is white, player2 black; key is the game id.
 */
public class Game extends Base {
	/**
	 * A fixed id, so this subclass's serialized form does not rely on a computed value.
	 */
	private static final long serialVersionUID = 1L;
	private String category;
	private String pgn;
	private String fen;
	private String description;
	private String player1;
	private String player2;
	private String result;

	public Game() {

	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getPgn() {
		return pgn;
	}

	public void setPgn(String pgn) {
		this.pgn = pgn;
	}

	public String getFen() {
		return fen;
	}

	public void setFen(String fen) {
		this.fen = fen;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPlayer1() {
		return player1;
	}

	public void setPlayer1(String player1) {
		this.player1 = player1;
	}

	public String getPlayer2() {
		return player2;
	}

	public void setPlayer2(String player2) {
		this.player2 = player2;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

}
