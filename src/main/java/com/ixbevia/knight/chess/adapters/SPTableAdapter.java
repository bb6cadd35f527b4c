/*
 * Draws a board grid whose cell images come from SPModel's fields array. The cell count comes from
 * SahModel, so fields must have at least that many entries for getView's indexing. The one square
 * matching SPModel's table selection is tinted with the selector color.
 */
package com.ixbevia.knight.chess.adapters;

import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ixbevia.knight.chess.R;
import com.ixbevia.knight.chess.StartPositionActivity;
import com.ixbevia.knight.chess.model.SPModel;
import com.ixbevia.knight.chess.model.SahModel;

public class SPTableAdapter extends BaseAdapter {

	/**
	 * Held as the activity and used here as the context for inflation and color lookup.
	 */
	private StartPositionActivity mContext;

	public static boolean animate = true;

	public SPTableAdapter(StartPositionActivity c) {
		mContext = c;
	}

	public int getCount() {
		return SahModel.getInstance().getCount();
	}

	public Integer getItem(int position) {
		return SahModel.getInstance().getItem(position);
	}

	public long getItemId(int position) {
		return 0;
	}

	// create a new ImageView for each item referenced by the Adapter
	public View getView(int position, View convertView, ViewGroup parent) {

		ImageView imageView = (ImageView) LayoutInflater.from(mContext).inflate(R.layout.figure, parent, false);
		// Each cell is a square one eighth of SahModel's table width, e.g. 60 pixels for a width
		// of 480.
		imageView.setLayoutParams(new AbsListView.LayoutParams(SahModel.getTableWidth() / 8, SahModel.getTableWidth() / 8));

		// Only the position equal to SPModel's table flag is tinted; a flag matching no position
		// leaves every cell plain.
		if (position == SPModel.getInstance().getSelectedFlagTable()) {
			imageView.setColorFilter(mContext.getResources().getColor(R.color.selector_color), PorterDuff.Mode.DST_ATOP);
		} else {
			// The filter is cleared explicitly so each view's tint is set in full on every call.
			imageView.setColorFilter(null);
		}

		// fields holds drawable resource ids indexed by grid position.
		imageView.setImageResource(SPModel.getInstance().getFields()[position]);

		return imageView;
	}

}
