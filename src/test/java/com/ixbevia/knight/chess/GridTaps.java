package com.ixbevia.knight.chess;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.GridView;

/**
 * Taps on a screen's grids as a finger would: squares are row*8+column, a8 = 0, h1 = 63.
 */
final class GridTaps {
	static void tap(Activity activity, int gridId, int position) {
		GridView grid = (GridView)activity.findViewById(gridId);
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Picks the piece on one square of the board, then the square it goes to.
	static void move(Activity activity, int from, int to) {
		tap(activity, R.id.gridview, from);
		tap(activity, R.id.gridview, to);
	}
}
