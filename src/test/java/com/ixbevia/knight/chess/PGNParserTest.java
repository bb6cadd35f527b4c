package com.ixbevia.knight.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.dorvazo.pgnparse.PGNGame;
import com.dorvazo.pgnparse.PGNParseException;
import com.dorvazo.pgnparse.PGNParser;
import com.dorvazo.pgnparse.PGNSource;
import com.ixbevia.knight.chess.domain.Move;

/**
 * PGN as the explorer, the save screen and the imports hand it to PGNParser and PGNSource: the
 * moves it gives the board, the movetext it writes back, and what it refuses.
 */
public class PGNParserTest {

	// Each move as SAN with its flags: + check, # mate, ep, =N promotion piece id, O castle, pat, end.
	private static String moves(PGNGame game) {
		List<String> list = new ArrayList<String>();
		for(Move m : game.toMoves()) {
			list.add(m.getPGNMove() + (m.isCheck() ? " +" : "") + (m.isCheckmate() ? " #" : "") + (m.isAnPasan() ? " ep" : "")
					+ (m.isPromote() ? " =" + m.getDerivedFigure() : "") + (m.isCastle() ? " O" : "") + (m.isPat() ? " pat" : "") + (m.isEndGame() ? " end" : ""));
		}
		return String.join(", ", list);
	}

	private static void refused(String pgn, String fen) {
		try {
			PGNParser.parsePGNGame(pgn, fen);
			fail("parsed: " + pgn);
		} catch(PGNParseException e) {
		}
	}

	@Test
	public void readsExportedPgnAndWritesItAsTheAppDoes() throws Exception {
		PGNGame game = PGNParser.parsePGNGame("[Event \"Club\"]\n[White \"Ann\"]\n%escaped line\n"
				+ "1.e4 {best by test} e5 $1 2.Nf3!? (2. f4 exf4 (2... d5) 3. Nf3) Nc6 ; the Ruy\n"
				+ "3.Bb5 a6 4.Bxc6 dxc6 5.O-O Bg4 6.h3 Bh5 7.g4 Bg6 8.Nxe5 *", null);
		assertEquals("{Event=Club, White=Ann}", game.getTags().toString());
		assertEquals("1. e4 e5 2. Nf3 Nc6 3. Bb5 a6 4. Bxc6 dxc6 5. O-O Bg4 6. h3 Bh5 7. g4 Bg6 8. Nxe5", game.toString());
		assertFalse(game.isEndGameMarked());
		Move capture = game.getMove(6).getMyMove();
		assertEquals(R.drawable.wb, capture.getMovedFigure());
		assertEquals(R.drawable.bn, capture.getDestroyedFigure());
		assertTrue(game.getMove(8).getMyMove().isCastle());

		// Disambiguation: the app writes "x" before the file, rank or square; standard and
		// over-specified forms read too, and the written text reads back the same.
		String fen = "7k/8/8/R7/8/8/3p4/RN3N1K w - - 0 1";
		game = PGNParser.parsePGNGame("1. Nfxd2 Kg8 2. Ra1a3", fen);
		assertEquals("1. Nxfd2 Kg8 2. R1a3", game.toString());
		assertEquals(game.toString(), PGNParser.parsePGNGame(game.toString(), fen).toString());
		// black to move from the FEN, numbered by ply as the app writes it
		game = PGNParser.parsePGNGame("1. e5 Nf3", "rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3 0 1");
		assertEquals(R.drawable.bp, game.getMove(0).getMyMove().getMovedFigure());
		assertEquals("1. O-O-O", PGNParser.parsePGNGame("1. 0-0-0", "r3k3/8/8/8/8/8/8/4K3 b - - 0 1").toString());
	}

	@Test
	public void promotionChecksAndResult() throws Exception {
		String fen = "7k/P7/8/8/8/8/8/K7 w - - 0 1";
		assertEquals("a8=Q+ + =" + R.drawable.wq, moves(PGNParser.parsePGNGame("1. a8", fen)));
		assertEquals("a8=N =" + R.drawable.wn, moves(PGNParser.parsePGNGame("1. a8=N", fen)));

		// check and mate come from the position, not from the marks
		PGNGame game = PGNParser.parsePGNGame("1. f3 e5 2. g4 Qh4 0-1", null);
		assertEquals("f3, e5, g4, Qh4# # end, 0-1 # end", moves(game));
		assertEquals("1. f3 e5 2. g4 Qh4# 3. 0-1", game.toString());
		assertTrue(game.isEndGameMarked());
		assertEquals("0-1", game.toMoves().get(4).getResult());
		game = PGNParser.parsePGNGame("1. e4 e5 2. Qh5 Nc6 3. Bc4 Nf6 4. Qxf7 *", null);
		assertEquals("e4, e5, Qh5, Nc6, Bc4, Nf6, Qxf7# # end", moves(game));
		assertFalse(game.isEndGameMarked());
		assertEquals("Qb6 pat", moves(PGNParser.parsePGNGame("1. Qb6", "k7/8/2Q5/8/8/8/8/7K w - - 0 1")));
		assertEquals("Bb5+ +", moves(PGNParser.parsePGNGame("1. Bb5", "4k3/8/8/8/8/8/8/4KB2 w - - 0 1")));
		// a resignation before any move
		assertEquals("1. 1-0", PGNParser.parsePGNGame("1. 1-0", null).toString());
	}

	@Test
	public void refusesBadMovetextAndBadTags() throws Exception {
		refused("1. e4 zz", null);
		refused("1. e4 {unfinished", null);
		refused("1. e4 (1. d4", null);
		refused("1. e5=Q", null);
		refused("1. Nd2", "7k/8/8/8/8/8/8/1N3N1K w - - 0 1");
		// castling: the rook has moved, or the king would pass an attacked square
		refused("1. Rh2 Kd8 2. Rh1 Ke8 3. O-O", "4k3/8/8/8/8/8/8/4K2R w K - 0 1");
		refused("1. O-O", "4k3/8/8/8/8/8/5r2/4K2R w K - 0 1");
		refused(null, null);

		assertEquals("{White=Ann \"the\" best, Black=}", PGNParser.parseTags("[White \"Ann \"the\" best\"]\n\n[Black \"\"]").toString());
		assertTrue(PGNParser.parseTags(" ").isEmpty());
		try {
			PGNParser.parseTags("[White Ann]");
			fail("parsed: [White Ann]");
		} catch(PGNParseException e) {
		}
	}

	@Test
	public void sourceSplitsGamesAndFailsOnOneThatDoesNotParse() throws Exception {
		String text = "[Event \"A\"]\n\n1. e4 e5 1/2-1/2\n\n"
				+ "[Event \"C\"]\n[Site \"X\"]\n1. d4 d5\n"
				+ "[Event \"D\"]\n1. c4\n";
		List<PGNGame> games = new PGNSource(new ByteArrayInputStream(text.getBytes())).listGames();
		assertEquals(3, games.size());
		assertEquals("{Event=A} 1. e4 e5 2. 1/2-1/2", games.get(0).getTags() + " " + games.get(0));
		assertEquals("{Event=C, Site=X} 1. d4 d5", games.get(1).getTags() + " " + games.get(1));
		assertEquals("{Event=D} 1. c4", games.get(2).getTags() + " " + games.get(2));
		try {
			new PGNSource(new ByteArrayInputStream((text + "[Event \"B\"]\n1. e4 e5 2. Ke3 *\n").getBytes())).listGames();
			fail("parsed an illegal game");
		} catch(PGNParseException e) {
		}
	}
}
