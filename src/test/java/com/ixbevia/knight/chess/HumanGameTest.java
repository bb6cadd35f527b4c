package com.ixbevia.knight.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixbevia.knight.chess.components.ChessClock;
import com.ixbevia.knight.chess.domain.Game;
import com.ixbevia.knight.chess.enums.NewGame;
import com.ixbevia.knight.chess.model.SahModel;
import com.ixbevia.knight.chess.model.SettingsModel;
import com.ixbevia.knight.chess.utils.Utils;

/** Two people on one device, through taps on the board; then the rules those taps rest on. */
public class HumanGameTest extends ChessAppTestBase {
	private static final String START = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";

	private Game game() {
		return SahModel.getInstance().getGame();
	}

	private String fen() {
		return game().getFEN();
	}

	// Square "e2" -> grid cell; with the board turned, the cell is mirrored as the adapter draws it.
	private int cell(String square) {
		int position = (8 - (square.charAt(1) - '0')) * 8 + square.charAt(0) - 'a';
		return SahModel.getInstance().isAutoRotate() && !game().getPlayer1().isWhitePlayer() ? 63 - position : position;
	}

	private void tap(String square) {
		tap(cell(square));
	}

	// Plies as "e2e4 e7e5 ...", each a tap on the piece and one on its target.
	private void moves(String plies) {
		for(String ply : plies.split(" ")) {
			tap(ply.substring(0, 2));
			tap(ply.substring(2));
		}
	}

	private int shown(String square) {
		GridView grid = activity.findViewById(R.id.gridview);
		ImageView view = (ImageView)grid.getAdapter().getView(cell(square), null, grid);
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	// A human game from a set position, as the start-position screen begins it.
	private void humanGameFrom(String fen) {
		Utils.chooseNewGameType(activity, fen, "White", "Black", false);
		settle();
		chooseItem(0);
	}

	private void click(int button, boolean longClick) {
		View view = activity.findViewById(button);
		if(longClick) {
			view.performLongClick();
		}
		else {
			view.performClick();
		}
		settle();
	}

	@Test
	public void humanGameFromTheMenuEndsInMate() throws Exception {
		start();
		menu(0);
		chooseItem(0);
		assertEquals(NewGame.HUMAN, game().getGameType());

		// Picking a pawn marks where it may go.
		tap("e2");
		assertEquals(R.drawable.selector, shown("e3"));
		assertEquals(R.drawable.selector, shown("e4"));
		assertEquals(R.drawable.empty, shown("e5"));
		tap("e4");
		assertEquals(R.drawable.empty, shown("e3"));

		moves("e7e5 f1c4 b8c6 d1h5 g8f6 h5f7");
		assertEquals("1. e4 e5 2. Bc4 Nc6 3. Qh5 Nf6 4. Qxf7# 1-0", game().toPGNGame());
		assertTrue(dialogText(), dialogText().contains("Checkmate! White wins\n"));
		assertTrue(game().isFinished());
		// A finished game answers a tap with its result.
		Utils.gameFinishedAlert.dismiss();
		tap("e8");
		assertTrue(dialogText().contains("Checkmate! White wins\n"));
	}

	@Test
	public void castlingEnPassantAndPromotionFollowTheRules() throws Exception {
		start();
		// A rook that moved and came back gives up its side; a king that moved gives up both.
		humanGameFrom("r3k2r/pppppppp/8/8/8/8/PPPPPPPP/R3K2R w KQkq - 0 1");
		assertEquals("r3k2r/pppppppp/8/8/8/8/PPPPPPPP/R3K2R w KQkq - 0 1", fen());
		moves("h1g1");
		assertEquals("Qkq", fen().split(" ")[2]);
		moves("e8d8 g1h1 d8e8");
		assertEquals("r3k2r/pppppppp/8/8/8/8/PPPPPPPP/R3K2R w Q - 4 3", fen());
		moves("e1g1");
		assertEquals(4, game().getMoves().size());
		moves("e1c1");
		assertEquals("r3k2r/pppppppp/8/8/8/8/PPPPPPPP/2KR3R b - - 5 3", fen());
		moves("e8g8 e8c8");
		assertEquals(5, game().getMoves().size());
		assertFalse(game().isWhitePlay());
		// A pawn guards the empty square diagonally ahead, which the king may not cross; b1, which
		// it does not cross, may be attacked.
		humanGameFrom("4k3/8/8/8/8/8/4p3/4K2R w K - 0 1");
		moves("e1g1");
		assertEquals(0, game().getMoves().size());
		humanGameFrom("4k3/8/8/8/8/n7/8/R3K3 w Q - 0 1");
		moves("e1c1");
		assertTrue(fen().startsWith("4k3/8/8/8/8/n7/8/2KR4 b "));

		// En passant only on the move right after the double step; the FEN names its square.
		humanGameFrom("4k3/3p4/8/4P3/8/8/8/4K3 b - - 0 1");
		moves("d7d5");
		assertTrue(fen().startsWith("4k3/8/8/3pP3/8/8/8/4K3 w - d6 "));
		moves("e1d1 e8f8 e5d6");
		assertTrue(fen().startsWith("5k2/8/8/3pP3/8/8/8/3K4 w "));
		humanGameFrom("4k3/3p4/8/4P3/8/8/8/4K3 b - - 0 1");
		moves("d7d5 e5d6");
		assertTrue(fen().startsWith("4k3/8/3P4/8/8/8/8/4K3 b "));
		assertEquals("d5 exd6", game().toPGNGame().substring(3));

		// A black pawn promotes to the piece chosen in the dialog, here a knight.
		humanGameFrom("4k3/8/8/8/8/8/p6P/4K3 b - - 0 1");
		moves("a2a1");
		assertEquals(0, game().getMoves().size());
		assertTrue(dialogText().startsWith("Choose figure\nQueen\nRook\nKnight\nBishop\n"));
		chooseItem(2);
		assertTrue(fen().startsWith("4k3/8/8/8/8/8/7P/n3K3 w "));
		assertTrue(game().toPGNGame().endsWith("a1=N"));
	}

	@Test
	public void checkRefusalsAndStalemate() throws Exception {
		start();
		humanGameFrom("6k1/5ppp/3r4/8/8/8/8/R5K1 w - - 0 1");
		moves("a1a8");
		assertTrue(game().getMoves().get(0).isCheck());
		// Staying in check or stepping into it is refused, and the board is left as it was.
		moves("h7h6");
		assertTrue(dialogText().contains("Check! Invalid move."));
		moves("g8f8");
		assertTrue(fen().startsWith("R5k1/5ppp/3r4/8/8/8/8/6K1 b "));
		assertEquals(1, game().getMoves().size());
		// A block is legal.
		moves("d6d8");
		assertEquals("1. Ra8+ Rd8", game().toPGNGame());

		humanGameFrom("7k/5K2/8/8/6Q1/8/8/8 w - - 0 1");
		moves("g4g6");
		assertTrue(dialogText().contains("Stalemate!\n"));
		assertTrue(game().isPat() && game().getWinner() == null);
		assertEquals("1/2-1/2", game().getResult());
	}

	@Test
	public void drawsAsTheAppCountsThem() throws Exception {
		start();
		humanGameFrom("k7/8/8/8/8/8/1r6/KB6 w - - 0 1");
		moves("a1b2");
		assertTrue(dialogText().contains("Draw by insufficient material.\n"));
		assertTrue(game().isDraw());

		// Repetition: the last seven plies each undo the one two plies before.
		humanGameFrom(null);
		moves("g1f3 g8f6 f3g1 f6g8 g1f3 g8f6");
		assertFalse(game().isDraw());
		moves("f3g1");
		assertTrue(dialogText().contains("Draw by threefold repetition.\n"));

		// Fifty moves of each side: a hundred plies without a capture or a pawn move before the
		// last one.
		humanGameFrom("7k/8/8/8/8/8/8/R6K w - - 0 1");
		for(int ply = 0; ply < 101; ply++) {
			if(ply % 2 == 0) {
				moves("a" + (ply / 2 % 6 + 1) + "a" + ((ply / 2 + 1) % 6 + 1));
			}
			else {
				moves(ply % 4 == 1 ? "h8g8" : "g8h8");
			}
			assertEquals(ply == 100, game().isDraw());
		}
		assertTrue(dialogText().contains("Draw by the fifty-move rule.\n"));
	}

	@Test
	public void clocksRunForTheSideToMoveUntilTimeOut() throws Exception {
		start();
		menu(0);
		chooseItem(0);
		ChessClock white = SahModel.getInstance().getWhiteClock(), black = SahModel.getInstance().getBlackClock();
		moves("e2e4");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(0, white.elapsedTime());
		assertTrue(black.elapsedTime() >= 10000);
		assertTrue(((TextView)activity.findViewById(R.id.textViewBlack)).getText().toString().startsWith("Black\n14:"));

		// Leaving the screen stops the clocks; coming back restarts the one of the side to move.
		activity.onPause();
		long stopped = black.elapsedTime();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(stopped, black.elapsedTime());
		activity.onResume();
		settle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(0, white.elapsedTime());
		assertTrue(black.elapsedTime() >= stopped + 10000);

		moves("e7e5");
		long blackUsed = black.elapsedTime();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(blackUsed, black.elapsedTime());
		assertTrue(white.elapsedTime() >= 5000);

		// White's flag falls: black wins on time, and the board then only repeats that.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
		settle();
		assertTrue(game().isTimeout());
		assertTrue(dialogText().contains("Time out! Black wins\n"));
		assertEquals("0-1", game().getResult());
		Utils.gameFinishedAlert.dismiss();
		moves("g1f3");
		assertTrue(dialogText().contains("Time out! Black wins\n"));
		assertEquals(R.drawable.wn, shown("g1"));
	}

	@Test
	public void steppingBackAndForwardRestoresTheBoard() throws Exception {
		start();
		humanGameFrom(null);
		List<String> fens = new ArrayList<String>();
		fens.add(fen());
		for(String ply : "e2e4 f7f5 e4e5 d7d5 e5d6 g8f6 d6c7 e7e6 c7b8 f8e7 a2a3 e8g8".split(" ")) {
			moves(ply);
			if(ply.equals("c7b8")) {
				chooseItem(0);
			}
			fens.add(fen());
		}
		assertEquals("1. e4 f5 2. e5 d5 3. exd6 Nf6 4. dxc7 e6 5. cxb8=Q Be7 6. a3 O-O", game().toPGNGame());

		for(int i = fens.size() - 2; i >= 0; i--) {
			click(R.id.buttonPrevious, false);
			assertEquals(fens.get(i), fen());
		}
		for(int i = 1; i < fens.size(); i++) {
			click(R.id.buttonNext, false);
			assertEquals(fens.get(i), fen());
		}
		// A long click on previous goes to the start; on next it goes to the end (with the click it lets through).
		click(R.id.buttonPrevious, true);
		assertEquals(START, fen());
		click(R.id.buttonNext, true);
		click(R.id.buttonNext, false);
		assertEquals(fens.get(fens.size() - 1), fen());

		// Going back and playing on replaces the rest of the game.
		click(R.id.buttonPrevious, false);
		moves("e8f7");
		assertEquals("1. e4 f5 2. e5 d5 3. exd6 Nf6 4. dxc7 e6 5. cxb8=Q Be7 6. a3 Kf7", game().toPGNGame());
	}

	@Test
	public void autoRotateTurnsTheBoardToTheSideToMove() throws Exception {
		start();
		SettingsModel.getInstance().setAutoRotate(true);
		try {
			menu(0);
			chooseItem(0);
			moves("e2e4");
			// Black's seat is now at the bottom: the top-left cell shows h1.
			assertEquals("Black", game().getPlayer1().getName());
			GridView grid = activity.findViewById(R.id.gridview);
			assertEquals(R.drawable.wr, shadowOf(((ImageView)grid.getAdapter().getView(0, null, grid)).getDrawable()).getCreatedFromResId());
			moves("e7e5");
			assertEquals("White", game().getPlayer1().getName());
			assertEquals(R.drawable.br, shadowOf(((ImageView)grid.getAdapter().getView(0, null, grid)).getDrawable()).getCreatedFromResId());
			moves("g1f3");
			assertEquals("rnbqkbnr/pppp1ppp/8/4p3/4P3/5N2/PPPP1PPP/RNBQKB1R b KQkq - 1 2", fen());
			// Stepping back turns it as well.
			click(R.id.buttonPrevious, false);
			assertEquals("White", game().getPlayer1().getName());
		}
		finally {
			SettingsModel.getInstance().setAutoRotate(false);
		}
	}
}
