/*
 * Shows SPModel's captured-piece arrays for one color, one image per entry, with white choosing
 * the white or black array. Count, items and views each re-read the array from the SPModel
 * singleton. Each cell's side is an eighth of SahModel's table width. The entry whose index equals
 * SPModel's selected flag for this color is tinted with the selector color.
 */
package com.ixbevia.knight.chess.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ixbevia.knight.chess.R;
import com.ixbevia.knight.chess.model.SPModel;
import com.ixbevia.knight.chess.model.SahModel;

public class SPDestroyedFiguresAdapter extends BaseAdapter {

	private Context mContext;

	/**
	 * true selects the white array and false the black one; setWhite switches it for later calls.
	 */
	private boolean white;

	public boolean isWhite() {
		return white;
	}

	public void setWhite(boolean white) {
		this.white = white;
	}

	public SPDestroyedFiguresAdapter(Context c, boolean white) {
		mContext = c;
		this.white = white;
	}

	public int getCount() {
		// The white array is read first and replaced when white is false; getItem and getView
		// repeat this choice.
		Integer[] figures = SPModel.getInstance().getDestroyedFiguresWhite();

		if (!white) {
			figures = SPModel.getInstance().getDestroyedFiguresBlack();
		}
		return figures.length;
	}

	public Integer getItem(int position) {
		Integer[] figures = SPModel.getInstance().getDestroyedFiguresWhite();

		if (!white) {
			figures = SPModel.getInstance().getDestroyedFiguresBlack();
		}
		// There is no bounds check here, so position must be below the array length or an
		// ArrayIndexOutOfBoundsException is thrown.
		return figures[position];
	}

	public long getItemId(int position) {
		return 0;
	}

	// create a new ImageView for each item referenced by the Adapter
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = (ImageView) LayoutInflater.from(mContext).inflate(R.layout.sp_destroyed_figure, parent, false);
		// Integer division sizes each cell: a width of 500 gives 62-pixel squares.
		imageView.setLayoutParams(new AbsListView.LayoutParams(SahModel.getTableWidth() / 8, SahModel.getTableWidth() / 8));

		Integer[] figures = SPModel.getInstance().getDestroyedFiguresWhite();
		if (!white) {
			figures = SPModel.getInstance().getDestroyedFiguresBlack();
		}
		// Positions past the array end keep a blank view.
		if (figures.length > position) {
			imageView.setImageResource(figures[position]);
			// Each color keeps its own selected index, so a white and a black entry can both be
			// tinted at once. Each view is freshly inflated, so unselected cells need no filter
			// reset.
			if (white && position == SPModel.getInstance().getSelectedFlagWhite()) {
				imageView.setColorFilter(mContext.getResources().getColor(R.color.selector_color), PorterDuff.Mode.DST_ATOP);
			} else if (!white && position == SPModel.getInstance().getSelectedFlagBlack()) {
				imageView.setColorFilter(mContext.getResources().getColor(R.color.selector_color), PorterDuff.Mode.DST_ATOP);

			}
		}

		return imageView;
	}

}
