/*
 * Holds one chat line: its creation time in milliseconds, a side flag, the text and a placeholder
 * username.
 */
package com.ixbevia.knight.chess.domain;

public class OneComment {
	public Long timestamp;
	public boolean left;
	public String comment;
	public String username;

	public OneComment(boolean left, String comment) {
		this.timestamp = System.currentTimeMillis();
		this.left = left;
		this.comment = comment;
		this.username = "Username";
	}
}
