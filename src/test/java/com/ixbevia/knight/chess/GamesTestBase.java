package com.ixbevia.knight.chess;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * The taps of the games explorer, for the explorer, save-game and start-position tests.
 */
public abstract class GamesTestBase extends ChessAppTestBase {

	// Opens the explorer from the menu, with the search left empty by an earlier test cleared.
	protected PGNGameActivity explorer() {
		menu(1);
		PGNGameActivity explorer = next(PGNGameActivity.class);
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
}
