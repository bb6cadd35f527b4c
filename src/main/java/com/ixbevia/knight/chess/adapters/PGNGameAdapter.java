/*
 * Binds rows of a database cursor to game_row views, each showing a 1-based number and the
 * description column. When the cursor has a mate_in column, a mate-in line is added. newView
 * inflates and binds at once, and the base CursorAdapter also calls bindView whenever it shows a
 * row.
 */
package com.ixbevia.knight.chess.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.ixbevia.knight.chess.R;

import java.util.Arrays;

public class PGNGameAdapter extends CursorAdapter {

	private final LayoutInflater mInflater;

	public PGNGameAdapter(Context context, Cursor c) {
		super(context, c);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView id = (TextView) view.findViewById(R.id.rowId);
		TextView desc = (TextView) view.findViewById(R.id.rowDesc);
		String descString = cursor.getString(cursor.getColumnIndex("description"));

		// The column check runs per row, so the same adapter works for cursors with or without
		// mate_in. When the column is present, the text becomes the description, a line break, the
		// mate_in string, the value and the mate_in_moves string.
		if (Arrays.asList(cursor.getColumnNames()).contains("mate_in")) {
			descString += "\n" + context.getResources().getString(R.string.mate_in) + " " + cursor.getString(cursor.getColumnIndex("mate_in")) + " " + context.getResources().getString(R.string.mate_in_moves);
		}

		// Cursor positions start at 0, and the int addition happens before the concatenation, so
		// position 0 shows "1. ".
		id.setText(cursor.getPosition() + 1 + ". ");
		desc.setText(descString);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = mInflater.inflate(R.layout.game_row, parent, false);
		bindView(view, context, cursor);
		return view;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
}
