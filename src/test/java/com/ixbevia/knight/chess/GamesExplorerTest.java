package com.ixbevia.knight.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;

import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.ixbevia.knight.chess.domain.Game;
import com.ixbevia.knight.chess.enums.NewGame;
import com.ixbevia.knight.chess.model.SahModel;

/**
 * The games explorer, opened from the main menu; its categories, search, online lists
 * from the portal stand-in, opening a game and solving a problem.
 */
public class GamesExplorerTest extends GamesTestBase {

	@Test
	public void opensACollectionGameAndStepsThroughIt() throws Exception {
		start();
		PGNGameActivity explorer = explorer();
		category(explorer, R.id.categoryType, 1);
		rows(explorer, 4);
		assertTrue(row(explorer, 3).contains("White: Reti, Richard"));

		tapRow(explorer, 3);
		assertTrue(explorer.isFinishing());
		Game game = SahModel.getInstance().getGame();
		assertEquals(NewGame.ANALIZE, game.getGameType());
		assertTrue(game.getFEN().startsWith("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w "));
		for(int i = 0; i < 21; i++) {
			activity.findViewById(R.id.buttonNext).performClick();
			settle();
		}
		// 11. Bd8# 1-0
		assertTrue(game.getFEN(), game.getFEN().startsWith("rnbB1b1r/ppk2ppp/2p5/4q3/4n3/8/PPP2PPP/2KR1BNR b "));
		assertTrue(dialogText().contains(activity.getString(R.string.checkmate)));
	}

	@Test
	public void searchNarrowsEachCategoryAndAnOpeningContinues() throws Exception {
		start();
		PGNGameActivity explorer = explorer();
		EditText search = (EditText)explorer.findViewById(R.id.autocomplete_game);
		category(explorer, R.id.categoryType, 6);
		search.setText("Sicilian");
		settle();
		rows(explorer, 2);
		category(explorer, R.id.categoryType, 1);
		rows(explorer, 0);
		category(explorer, R.id.categoryType, 5);
		search.setText("Level 5");
		settle();
		rows(explorer, 2);
		// emptied and left, the field shows its placeholder and the list all problems again
		search.setText("");
		search.getOnFocusChangeListener().onFocusChange(search, false);
		settle();
		assertEquals(explorer.getString(R.string.search_autocomplete), search.getText().toString());
		assertEquals(10, list(explorer).getAdapter().getCount());

		// An opening has no result: the explorer offers to go on from its last move.
		category(explorer, R.id.categoryType, 6);
		search.setText("Najdorf");
		settle();
		tapRow(explorer, 0);
		assertTrue(dialogText().startsWith(activity.getString(R.string.continue_game_against)));
		chooseItem(0);
		Game game = SahModel.getInstance().getGame();
		assertEquals(NewGame.HUMAN, game.getGameType());
		assertEquals("1. e4 c5 2. Nf3 d6 3. d4 cxd4 4. Nxd4 Nf6 5. Nc3 a6", game.toPGNGame());
	}

	@Test
	public void onlineCategoriesListWhatThePortalHolds() throws Exception {
		start();
		// another client registers and publishes, as the app itself does (description = tags)
		PortalCalls.register("annika", "\"name\":\"Annika\",\"gender\":\"Female\"");
		PortalCalls.call("PUT", "/games/New", ("{'category':'Chess Cloud','player1':'annika','player2':'bertil','result':'1-0',"
				+ "'description':'[Game \\'Chess cloud game\\']\\n[White \\'annika\\']\\n[Black \\'bertil\\']','pgn':'1. e4 e5 2. Qh5 Nc6 3. Bc4 Nf6 4. Qxf7# 1-0'}").replace('\'', '"'));
		for(int i = 0; i < 12; i++) {
			PortalCalls.call("PUT", "/games/New", "{'category':'World Championship','description':'[Event \\'WCh\\']','pgn':'[Event \\'WCh\\']\\n1. d4 d5 2. c4'}".replace('\'', '"'));
		}
		signIn("annika", "secret1");

		// a game the signed-in user saves is published under her games
		menu(2);
		AddPGNGameActivity save = next(AddPGNGameActivity.class);
		((EditText)save.findViewById(R.id.add_game_title)).setText("[Event \"Mine\"]");
		((EditText)save.findViewById(R.id.add_game)).setText("1. e4 e5");
		save.findViewById(R.id.add_game_button).performClick();
		waitFor(() -> toast().equals(activity.getString(R.string.game_published_successfully)));

		PGNGameActivity explorer = explorer();
		// The app's calls answer on the UI thread later: the test waits for the rows they bring.
		category(explorer, R.id.categoryType, 2);
		firstRow(explorer, "[Event \"Mine\"]");
		rows(explorer, 2);
		assertTrue(row(explorer, 1).contains("[White \"annika\"]"));
		category(explorer, R.id.categoryType, 4);
		Spinner online = (Spinner)explorer.findViewById(R.id.onlineCategoryType);
		waitFor(() -> online.getAdapter() != null);
		// the next frame lays out the online category spinner, which selects its first entry
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("World Championship [12]", online.getSelectedItem().toString());
		firstRow(explorer, "[Event \"WCh\"]");
		// drawn twice before the next page is in, the last row asks for that page once
		rows(explorer, 10);
		list(explorer).getAdapter().getView(9, null, list(explorer));
		list(explorer).getAdapter().getView(9, null, list(explorer));
		rows(explorer, 12);
		settle();
		assertEquals(12, list(explorer).getAdapter().getCount());
		category(explorer, R.id.categoryType, 3);
		firstRow(explorer, "[Game \"Chess cloud game\"]");

		tapRow(explorer, 0);
		Game game = SahModel.getInstance().getGame();
		assertEquals(NewGame.ANALIZE, game.getGameType());
		assertEquals("annika", game.getPlayer1().getName());
		assertEquals(8, game.getMoves().size());
	}

	@Test
	public void aProblemIsSolvedOrFailedAfterTheComputerAnswers() throws Exception {
		start();
		PGNGameActivity explorer = explorer();
		category(explorer, R.id.categoryType, 5);
		rows(explorer, 10);
		assertEquals("Level 1 - Game 1\n" + activity.getString(R.string.mate_in) + " 2 " + activity.getString(R.string.mate_in_moves), row(explorer, 0));
		tapRow(explorer, 0);
		Game game = SahModel.getInstance().getGame();
		assertEquals(NewGame.SOLVE_PROBLEM, game.getGameType());
		tap(31, 22); // Qh5xg6+
		waitFor(() -> game.getSelectedIndex() == 2); // hxg6
		tap(43, 22); // Bd3xg6#
		assertTrue(dialogText().contains(activity.getString(R.string.problem_solved)));

		// mate in one missed: the computer answers and the problem is lost
		explorer = explorer();
		contextMenu(explorer, 1);
		chooseItem(0); // solve
		Game second = SahModel.getInstance().getGame();
		assertEquals(Integer.valueOf(1), second.getMateIn());
		tap(3, 11); // Rd8-d7 instead of g5-g6#
		waitFor(() -> second.getSelectedIndex() == 2);
		assertTrue(dialogText().contains(activity.getString(R.string.problem_failed)));
		tap(38);
		assertTrue(dialogText().contains(activity.getString(R.string.problem_failed)));
	}
}
