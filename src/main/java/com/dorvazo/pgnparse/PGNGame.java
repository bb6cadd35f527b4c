package com.dorvazo.pgnparse;

import com.ixbevia.knight.chess.domain.Move;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A parsed game: its tags, its plies from the start position, and the result when the movetext
 * ended with 1-0, 0-1 or 1/2-1/2.
 */
public class PGNGame {
	private Map<String, String> tags;
	private final List<PGNMove> moves;
	// null when the game has no result, or "*"
	private final String result;

	PGNGame(Map<String, String> tags, List<PGNMove> moves, String result) {
		this.tags = tags;
		this.moves = moves;
		this.result = result;
	}

	public Map<String, String> getTags() {
		return tags;
	}

	public void setTags(Map<String, String> tags) {
		this.tags = tags;
	}

	public String getTag(String key) {
		return tags.get(key);
	}

	public Iterator<String> getTagKeysIterator() {
		return tags.keySet().iterator();
	}

	public boolean isEndGameMarked() {
		return result != null;
	}

	public PGNMove getMove(int i) {
		return moves.get(i);
	}

	/**
	 * New moves on every call, since the app's game keeps and changes the list. A result becomes
	 * the app's result-only marker after the last ply.
	 */
	public ArrayList<Move> toMoves() {
		ArrayList<Move> list = new ArrayList<Move>();
		for (PGNMove m : moves) {
			list.add(m.getMyMove());
		}
		if (result != null) {
			Move marker = new Move(0);
			marker.setEndGame(true);
			marker.setResult(result);
			marker.setCheckmate(!moves.isEmpty() && moves.get(moves.size() - 1).isCheckmate());
			marker.setPGNMove(result);
			list.add(marker);
		}
		return list;
	}

	/**
	 * Movetext only, numbered by ply index as Game.toPGNGame() writes it, so both compare equal.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		int n = moves.size() + (result != null ? 1 : 0);
		for (int i = 0; i < n; i++) {
			if (i == 0) {
				sb.append("1. ");
			} else if (i % 2 == 0) {
				sb.append(" ").append(i / 2 + 1).append(". ");
			} else {
				sb.append(" ");
			}
			sb.append(i < moves.size() ? moves.get(i).getSAN() : result);
		}
		return sb.toString();
	}
}
