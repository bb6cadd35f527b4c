package com.dorvazo.pgnparse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A multi-game PGN text, read whole (ISO-8859-1, the PGN charset) and closed, since callers pass
 * a raw resource stream and never close it.
 */
public class PGNSource {
	private static final Pattern RESULT_END = Pattern.compile("(^|\\s)(1-0|0-1|1/2-1/2|\\*)$");
	private final String text;

	public PGNSource(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		try {
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		text = out.toString("ISO-8859-1");
	}

	/**
	 * A game ends at a line ending in a result, or where a tag line follows its movetext.
	 */
	public List<PGNGame> listGames() throws PGNParseException {
		List<PGNGame> games = new ArrayList<PGNGame>();
		StringBuilder game = new StringBuilder();
		boolean movetext = false;
		for (String line : text.split("\r?\n|\r")) {
			String t = line.trim();
			if (movetext && t.startsWith("[")) {
				add(games, game);
				movetext = false;
			}
			game.append(line).append('\n');
			movetext |= t.length() > 0 && !t.startsWith("[") && !t.startsWith("%");
			if (movetext && RESULT_END.matcher(t).find()) {
				add(games, game);
				movetext = false;
			}
		}
		add(games, game);
		return games;
	}

	private static void add(List<PGNGame> games, StringBuilder game) throws PGNParseException {
		if (game.toString().trim().length() > 0) {
			games.add(PGNParser.parsePGNGame(game.toString(), null));
		}
		game.setLength(0);
	}
}
