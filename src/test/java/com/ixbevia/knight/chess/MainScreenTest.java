package com.ixbevia.knight.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ixbevia.knight.chess.model.SahModel;

/** The board screen as the app shows it at start. */
public class MainScreenTest extends ChessAppTestBase {
	@Test
	public void startShowsBoardHeadersClocksAndTheMenu() throws Exception {
		start();

		// The menu opens by itself once per process, with its seven entries.
		ListAdapter menu = null;
		for(Dialog dialog : ShadowDialog.getShownDialogs()) {
			if(dialog instanceof AlertDialog && ((AlertDialog)dialog).getListView() != null && dialog.isShowing()) {
				menu = ((AlertDialog)dialog).getListView().getAdapter();
			}
		}
		assertEquals(7, menu.getCount());
		assertEquals("New game", menu.getItem(0).toString());
		assertEquals("Exit", menu.getItem(6).toString());

		// The board: black on top (row 0 = rank 8), white below.
		GridView grid = activity.findViewById(R.id.gridview);
		assertEquals(64, grid.getAdapter().getCount());
		int[] expected = {R.drawable.br, R.drawable.bk, R.drawable.bp, R.drawable.empty, R.drawable.wp, R.drawable.wq, R.drawable.wk};
		int[] squares = {0, 4, 12, 36, 52, 59, 60};
		for(int i = 0; i < squares.length; i++) {
			ImageView square = (ImageView)grid.getAdapter().getView(squares[i], null, grid);
			assertEquals(expected[i], shadowOf(square.getDrawable()).getCreatedFromResId());
		}

		// Headers carry the names and the full time; each seat holds its clock.
		assertEquals("White\n15:00", ((TextView)activity.findViewById(R.id.textViewWhite)).getText().toString());
		assertEquals("Black\n15:00", ((TextView)activity.findViewById(R.id.textViewBlack)).getText().toString());
		assertSame(SahModel.getInstance().getWhiteClock(), ((LinearLayout)activity.findViewById(R.id.whiteClock)).getChildAt(0));
		assertSame(SahModel.getInstance().getBlackClock(), ((LinearLayout)activity.findViewById(R.id.blackClock)).getChildAt(0));

		// No move yet: the move panel and the arrows are hidden; the white knight shows who moves.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.movesview).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.buttonPrevious).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.buttonNext).getVisibility());
		ImageView knight = activity.findViewById(R.id.imageViewKnight);
		assertEquals(R.drawable.wn, shadowOf(knight.getDrawable()).getCreatedFromResId());
		assertTrue(activity.findViewById(R.id.menuButton).hasOnClickListeners());
	}
}
