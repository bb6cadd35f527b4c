package com.ixbevia.knight.chess;

import static org.robolectric.Shadows.shadowOf;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * The taps of the games explorer and the board, for the explorer and save-game tests.
 */
public abstract class GamesTestBase extends ChessAppTestBase {

	// Opens the explorer from the menu, with the search left empty by an earlier test cleared.
	protected PGNGameActivity explorer() {
		menu(1);
		PGNGameActivity explorer = Robolectric.buildActivity(PGNGameActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		((EditText)explorer.findViewById(R.id.autocomplete_game)).setText("");
		settle();
		return explorer;
	}

	// As a user picks it from the drop-down (Robolectric's one-argument setSelection reports twice).
	protected void category(PGNGameActivity explorer, int id, int position) {
		((Spinner)explorer.findViewById(id)).setSelection(position, false);
		settle();
	}

	protected ListView list(PGNGameActivity explorer) {
		return (ListView)explorer.findViewById(R.id.gamesList);
	}

	protected String row(PGNGameActivity explorer, int position) {
		View view = list(explorer).getAdapter().getView(position, null, list(explorer));
		return ((TextView)view.findViewById(R.id.rowDesc)).getText().toString();
	}

	// Lists fill from background calls and imports: these wait for the rows.
	protected void rows(PGNGameActivity explorer, int count) {
		waitFor(() -> list(explorer).getAdapter().getCount() == count);
	}

	protected void firstRow(PGNGameActivity explorer, String text) {
		waitFor(() -> list(explorer).getAdapter().getCount() > 0 && row(explorer, 0).contains(text));
	}

	protected void tapRow(PGNGameActivity explorer, int position) {
		ListView list = list(explorer);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
		settle();
	}

	// Long press on a row: the context menu's items, then chooseItem.
	protected void contextMenu(PGNGameActivity explorer, int position) {
		list(explorer).showContextMenuForChild(list(explorer).getChildAt(position));
		settle();
	}

	protected static String texts(View view) {
		if(view instanceof TextView) {
			return ((TextView)view).getText() + "\n";
		}
		String texts = "";
		for(int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++) {
			texts += texts(((ViewGroup)view).getChildAt(i));
		}
		return texts;
	}

	protected String dialogText() {
		return texts(latestDialog().getWindow().getDecorView());
	}

	// The app's toasts carry their own layout.
	protected String toast() {
		return texts(ShadowToast.getLatestToast().getView()).trim();
	}

	// Taps board squares, index row * 8 + column with row 0 = rank 8.
	protected void tap(int... squares) {
		GridView board = (GridView)activity.findViewById(R.id.gridview);
		for(int square : squares) {
			board.performItemClick(board.getChildAt(square), square, 0);
			settle();
		}
	}
}
