/*
 * Drives the board screen through its menu while players are registered over HTTP with register,
 * then checks the highscore list and the profile dialogs by reading text views out of list rows
 * and dialog windows. The helpers work on the base class's activity and its latest dialog. Each
 * test calls start before any menu action, and registers players before opening the screen that
 * lists or shows them, because the list and profiles are loaded from the portal in the background
 * and are waited for.
 */
package com.ixbevia.knight.chess;

import static com.ixbevia.knight.chess.PortalCalls.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixbevia.knight.chess.common.User;
import com.ixbevia.knight.chess.components.ViewUserProfileDialog;

// The highscore list with a player's profile, and the opponent's profile.
public class PlayerProfileTest extends ChessAppTestBase {
	/**
	 * Throws if the id is missing or is not a TextView, so a changed layout fails the test at
	 * once.
	 */
	private static String text(View view, int id) {
		return ((TextView)view.findViewById(id)).getText().toString();
	}

	/**
	 * Menu item 5 starts the highscore screen, and the list is read from the activity that the
	 * menu started.
	 */
	private ListView openHighscore() {
		menu(5);
		return (ListView)next(HighscoreActivity.class).findViewById(R.id.userList);
	}

	// Taps the black player's name in the board header and waits for the profile it opens.
	private Dialog tapOpponent(String username) {
		activity.findViewById(R.id.textViewBlack).performClick();
		// The match is on type, visibility and the shown username, so a dialog still showing an
		// earlier opponent, or not yet filled, keeps the wait going.
		waitFor(() -> latestDialog() instanceof ViewUserProfileDialog && latestDialog().isShowing()
				&& username.equals(text(latestDialog().getWindow().getDecorView(), R.id.usernameTextValue)));
		return latestDialog();
	}

	// A new game from the menu; a computer game left open is aborted first.
	private void newGame(int... choices) {
		menu(0);
		// An AlertDialog with no list is the prompt to abort the open game; confirming it and
		// settling brings up the choice list that the choices then pick from.
		if(((AlertDialog)latestDialog()).getListView() == null) {
			((AlertDialog)latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			settle();
		}
		// Each choice is a position in the list shown at that step, so newGame(1, 0) picks item 1
		// and then item 0 of the next list.
		for(int choice : choices) {
			chooseItem(choice);
		}
	}

	@Test
	public void highscoreFromMenu() throws Exception {
		start();
		register("amra", "\"name\":\"Amra\",\"gender\":\"Female\",\"city\":\"Sarajevo\"");
		register("emir", "\"name\":\"Emir\",\"gender\":\"Male\",\"city\":\"Mostar\"");
		ListView list = openHighscore();
		// Waiting for both rows covers the load from the portal.
		waitFor(() -> list.getAdapter().getCount() == 2);
		View row = list.getAdapter().getView(1, null, list);
		// Row index 1 is numbered "2.", and a newly registered player shows a rating of 1200.0.
		assertEquals("2. emir\n[1200.0 / 0]", text(row, R.id.nameTextView));
		assertEquals("Emir", text(row, R.id.activityTextView));

		// The profile is read right after the click with no wait, so it must be filled from the
		// row's player.
		list.performItemClick(row, 1, 1);
		View profile = latestDialog().getWindow().getDecorView();
		assertEquals("emir", text(profile, R.id.usernameTextValue));
		assertEquals("Mostar", text(profile, R.id.cityTextValue));
		assertEquals("1200.0", text(profile, R.id.ratingTextValue));
	}

	@Test
	public void highscoreLoadsNextPageAtLastRow() throws Exception {
		start();
		// Twelve players are more than the first page of ten rows, so a second page is needed.
		for(int i = 0; i < 12; i++) {
			register("player" + i, "\"gender\":\"Male\"");
		}
		ListView list = openHighscore();
		waitFor(() -> list.getAdapter().getCount() == 10);
		// drawn twice before the next page is in, the last row asks for that page once
		list.getAdapter().getView(9, null, list);
		list.setSelection(9);
		waitFor(() -> list.getAdapter().getCount() == 12);
		// Past the last player no further page may load and no error toast may show.
		list.setSelection(11);
		settle();
		assertEquals(12, list.getAdapter().getCount());
		assertEquals(0, ShadowToast.shownToastCount());
		// Rows keep registration order across both pages, with no gaps or repeats.
		for(int i = 0; i < 12; i++) {
			assertEquals("player" + i, ((User)list.getAdapter().getItem(i)).getUsername());
		}
	}

	@Test
	public void opponentProfileFromBoardHeader() throws Exception {
		start();
		// The engine is registered under the exact name the board shows for it, so the header can
		// look up its profile.
		register("Android (Easy)", "\"name\":\"Knight engine\",\"country\":\"Bosnia\"");
		newGame(1, 0);
		View profile = tapOpponent("Android (Easy)").getWindow().getDecorView();
		assertEquals("Knight engine", text(profile, R.id.nameTextValue));
		assertEquals("Bosnia", text(profile, R.id.countryTextValue));
	}

	@Test
	public void headerProfileOnlyForComputerOpponentAndFollowsIt() throws Exception {
		start();
		register("Android (Normal)", "\"name\":\"Normal engine\"");
		newGame(0);
		// Menu choice 0 starts a game with no computer opponent, so tapping black must open no
		// profile dialog.
		activity.findViewById(R.id.textViewBlack).performClick();
		settle();
		assertFalse(latestDialog() instanceof ViewUserProfileDialog);

		// The screen keeps one profile call and hands it the new opponent's name.
		register("Android (Easy)", "\"name\":\"Easy engine\"");
		// The second game picks the Easy engine and the third the Normal one; the profile shown
		// must follow the current opponent, not the first one asked for.
		newGame(1, 0);
		tapOpponent("Android (Easy)").dismiss();
		newGame(1, 1);
		assertEquals("Normal engine", text(tapOpponent("Android (Normal)").getWindow().getDecorView(), R.id.nameTextValue));
	}
}
