/*
 * A category that adds a game count to what Base holds, starting at zero, and prints itself as its
 * key followed by that count.
 */
package com.ixbevia.knight.chess.common;

public class BKCCategory extends Base {
	private static final long serialVersionUID = 1L;
	public Long gamesCount = 0L;

	public BKCCategory() {

	}

	public BKCCategory(boolean newLine, String name) {
		super(newLine, name);
	}

	public Long getGamesCount() {
		return gamesCount;
	}

	public void setGamesCount(Long gamesCount) {
		this.gamesCount = gamesCount;
	}

	@Override
	public String toString() {
		// With key "Openings" and a count of 12 this yields "Openings [12]"; a count set to null
		// prints as "null".
		return getKey() + " [" + getGamesCount() + "]";
	}

}
