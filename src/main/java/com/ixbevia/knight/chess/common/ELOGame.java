/*
 * A plain holder for two users and a result string; its getters and setters store and return
 * values without any checks.
 */
package com.ixbevia.knight.chess.common;

/**
 * Two users and the result ("1-0", "0-1", "1/2-1/2") for ELORating.
 */
public class ELOGame {
	private User user1;
	private User user2;
	private String result;

	public User getUser1() {
		return user1;
	}

	public void setUser1(User user1) {
		this.user1 = user1;
	}

	public User getUser2() {
		return user2;
	}

	public void setUser2(User user2) {
		this.user2 = user2;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

}
