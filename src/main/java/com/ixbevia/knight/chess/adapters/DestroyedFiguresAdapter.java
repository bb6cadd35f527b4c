/*
 * Shows one image per captured piece of one side, read from the current game held by the SahModel
 * singleton. The count and items come from SahModel's own getCount and getItem. Each view instead
 * looks up the game's destroyed-figures list for the color held in white.
 */
package com.ixbevia.knight.chess.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ixbevia.knight.chess.R;
import com.ixbevia.knight.chess.model.SahModel;

import java.util.ArrayList;

public class DestroyedFiguresAdapter extends BaseAdapter {

	private Context mContext;

	/**
	 * Picks which side's captured pieces getView draws; setWhite changes it for later calls.
	 */
	private boolean white;

	public boolean isWhite() {
		return white;
	}

	public void setWhite(boolean white) {
		this.white = white;
	}

	public DestroyedFiguresAdapter(Context c, boolean white) {
		mContext = c;
		this.white = white;
	}

	public int getCount() {
		// The count does not come from the destroyed-figures list, so getView can receive
		// positions past that list's end.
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
		// A fresh view is inflated on every call; convertView is never reused.
		ImageView imageView = (ImageView) LayoutInflater.from(mContext).inflate(R.layout.destroyed_figure, parent, false);

		ArrayList<Integer> figures = SahModel.getInstance().getGame().getDestroyedFigures(white);

		// A position at or past the list size keeps the inflated view with no image set: with 3
		// captured pieces, position 5 stays blank.
		if (figures.size() > position) {
			imageView.setImageResource(figures.get(position));
		}
		return imageView;
	}

}
