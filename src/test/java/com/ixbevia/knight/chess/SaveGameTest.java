/*
 * Plays or types games, saves them through the save screen reached from the main menu, then finds
 * them in the explorer by a tag value and checks the stored text, the rebuilt moves and position,
 * and the edit and delete actions. save fills both fields, presses save and settles, so each check
 * reads the toast or dialog that followed. fields flattens moves to squares, pieces, flags and
 * SAN, so a game replayed from storage can be compared move by move with the one played on the
 * board.
 */
package com.ixbevia.knight.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.app.AlertDialog;
import android.database.Cursor;
import android.widget.CursorAdapter;
import android.widget.EditText;

import com.ixbevia.knight.chess.domain.Game;
import com.ixbevia.knight.chess.domain.Move;
import com.ixbevia.knight.chess.enums.NewGame;
import com.ixbevia.knight.chess.model.SahModel;

/**
 * Saving a game (AddPGNGameActivity from the main menu), its checks, the replace prompt,
 * show game, and what the explorer makes of the stored row.
 */
public class SaveGameTest extends GamesTestBase {

	/**
	 * Menu item 2 starts the save screen, prefilled from the game on the board.
	 */
	private AddPGNGameActivity saveScreen() {
		menu(2);
		return next(AddPGNGameActivity.class);
	}

	private static EditText field(AddPGNGameActivity screen, int id) {
		return (EditText)screen.findViewById(id);
	}

	/**
	 * Settling after the click lets the parse, the storage and any toast or dialog run before the
	 * test looks.
	 */
	private void save(AddPGNGameActivity screen, String tags, String movetext) {
		field(screen, R.id.add_game_title).setText(tags);
		field(screen, R.id.add_game).setText(movetext);
		screen.findViewById(R.id.add_game_button).performClick();
		settle();
	}

	private void newHumanGame() {
		menu(0);
		chooseItem(0);
	}

	// The fields of a move that the board's play and the move list read.
	private static List<String> fields(List<Move> moves) {
		List<String> list = new ArrayList<String>();
		for(Move m : moves) {
			// Four digits of from and to square, then the moved and taken piece ids and six flags
			// in fixed order, so two lists match only if every move agrees on square, piece and
			// flag.
			list.add(m.getRow() + "" + m.getColumn() + m.getNewRow() + m.getNewColumn() + " " + m.getMovedFigure() + " " + m.getDestroyedFigure() + " "
					+ m.isCaptured() + m.isCastle() + m.isAnPasan() + m.isPromote() + m.isCheck() + m.isCheckmate() + " " + m.getPGNMove());
		}
		return list;
	}

	@Test
	public void savesAPlayedGameUnderMyGames() throws Exception {
		start();
		newHumanGame();
		// Squares count from 0 at a8, row by row: 52 is e2, 36 is e4, 12 is e7, 28 is e5.
		tap(52, 36, 12, 28); // 1. e4 e5
		AddPGNGameActivity screen = saveScreen();
		// With no tags typed, the title field defaults to a game name and the plain side names.
		assertEquals("[Game \"New game\"]\n[White \"White\"]\n[Black \"Black\"]", field(screen, R.id.add_game_title).getText().toString());
		assertEquals("1. e4 e5", field(screen, R.id.add_game).getText().toString());
		screen.findViewById(R.id.add_game_button).performClick();
		settle();
		assertEquals(activity.getString(R.string.game_inserted_success), toast());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void checksTagsAndMovetextAndAsksBeforeReplacing() throws Exception {
		start();
		AddPGNGameActivity screen = saveScreen();
		// The first tag lacks its closing bracket, so tag parsing fails before the moves are read.
		save(screen, "[White \"Ann\"\n[Black \"Bob\"]", "1. e4 e5");
		assertEquals(activity.getString(R.string.error_parsing_tags), toast());
		// Ke3 is illegal after 1. e4 e5, so valid tags still give the movetext error and the
		// screen stays open.
		save(screen, "[White \"Ann\"]\n[Black \"Bob\"]", "1. e4 e5 2. Ke3");
		assertEquals(activity.getString(R.string.cannot_parse_pgn), toast());
		assertFalse(screen.isFinishing());
		save(screen, "[White \"Ann\"]\n[Black \"Bob\"]", "1. e4 e5 2. Nf3");
		assertTrue(screen.isFinishing());

		// Saving again with the same White and Black tags counts as an existing game; the negative
		// button keeps the screen open, and a second save confirmed with the positive button
		// replaces it.
		screen = saveScreen();
		save(screen, "[White \"Ann\"]\n[Black \"Bob\"]", "1. d4 d5");
		assertTrue(dialogText().contains(activity.getString(R.string.game_exist_replace)));
		((AlertDialog)latestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertFalse(screen.isFinishing());
		screen.findViewById(R.id.add_game_button).performClick();
		((AlertDialog)latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(screen.isFinishing());
		PGNGameActivity explorer = explorer();
		category(explorer, R.id.categoryType, 0);
		((EditText)explorer.findViewById(R.id.autocomplete_game)).setText("Ann");
		rows(explorer, 1);
		// The stored column is named "png" and holds the tags, a newline, then the movetext, here
		// from the replacing save rather than the first one.
		Cursor row = ((CursorAdapter)list(explorer).getAdapter()).getCursor();
		row.moveToFirst();
		assertEquals("[White \"Ann\"]\n[Black \"Bob\"]\n1. d4 d5", row.getString(row.getColumnIndex("png")));

		// show game: onto the board for stepping through, names from the tags
		screen = saveScreen();
		// Only White is given, so the second player falls back to the default name.
		field(screen, R.id.add_game_title).setText("[White \"Cy\"]");
		field(screen, R.id.add_game).setText("1. c4 e5 2. Nc3");
		screen.findViewById(R.id.show_game_button).performClick();
		settle();
		Game game = SahModel.getInstance().getGame();
		// Show game puts the three half-moves on the board in analysis mode instead of saving.
		assertEquals(NewGame.ANALIZE, game.getGameType());
		assertEquals("Cy", game.getPlayer1().getName());
		assertEquals("Black", game.getPlayer2().getName());
		assertEquals(3, game.getMoves().size());
	}

	@Test
	public void storedPngReadsBackAsPlayedThenEditAndDelete() throws Exception {
		start();
		newHumanGame();
		// 1. e4 Nf6 2. e5 d5 3. exd6 (en passant) Bf5 4. Nf3 Nc6 5. Bc4 Qd7 6. O-O O-O-O
		tap(52, 36, 6, 21, 36, 28, 11, 27, 28, 19, 2, 29, 62, 45, 1, 18, 61, 34, 3, 11, 60, 62, 4, 2);
		Game played = SahModel.getInstance().getGame();
		String movetext = played.toPGNGame();
		// The written movetext keeps only SAN, so en passant appears as the plain capture exd6.
		assertEquals("1. e4 Nf6 2. e5 d5 3. exd6 Bf5 4. Nf3 Nc6 5. Bc4 Qd7 6. O-O O-O-O", movetext);
		List<String> playedMoves = fields(played.getMoves());
		// The position after the twelfth half-move is what the replay must end on.
		String position = played.getFEN();
		save(saveScreen(), "[White \"Dora\"]\n[Black \"Eli\"]", movetext);

		// the stored row, opened and played on to its end, is the game as it was played
		PGNGameActivity explorer = explorer();
		category(explorer, R.id.categoryType, 0);
		((EditText)explorer.findViewById(R.id.autocomplete_game)).setText("Dora");
		rows(explorer, 1);
		// Tapping the row offers a choice, and item 0 plays it onto the board.
		tapRow(explorer, 0);
		chooseItem(0);
		Game replayed = SahModel.getInstance().getGame();
		assertEquals("Dora", replayed.getPlayer1().getName());
		// Equal fields prove that reading the stored text back rebuilds the en passant, both
		// castlings and every piece id as played.
		assertEquals(playedMoves, fields(replayed.getMoves()));
		assertEquals(position, replayed.getFEN());

		explorer = explorer();
		((EditText)explorer.findViewById(R.id.autocomplete_game)).setText("Dora");
		rows(explorer, 1);
		contextMenu(explorer, 0);
		chooseItem(1); // edit
		// The edit screen is built from the intent the explorer started, so it carries the stored
		// row's tags and moves.
		AddPGNGameActivity screen = Robolectric.buildActivity(AddPGNGameActivity.class, shadowOf(explorer).getNextStartedActivity()).setup().get();
		assertEquals("[White \"Dora\"]\n[Black \"Eli\"]", field(screen, R.id.add_game_title).getText().toString());
		assertEquals(movetext, field(screen, R.id.add_game).getText().toString());
		// Saving the unchanged game again meets the replace prompt; confirming keeps a single row,
		// as the next search for one row shows.
		screen.findViewById(R.id.add_game_button).performClick();
		((AlertDialog)latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();

		explorer = explorer();
		((EditText)explorer.findViewById(R.id.autocomplete_game)).setText("Dora");
		rows(explorer, 1);
		contextMenu(explorer, 0);
		chooseItem(2); // delete
		// After delete the same filter lists no rows.
		rows(explorer, 0);
	}
}
