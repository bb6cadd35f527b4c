/*
 * Lists the moves of the SahModel singleton's current game, one row per move. Count, items and
 * rows all read the game's move list through the singleton on each call.
 */
package com.ixbevia.knight.chess.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixbevia.knight.chess.R;
import com.ixbevia.knight.chess.domain.Move;
import com.ixbevia.knight.chess.model.SahModel;

public class MoveAdapter extends BaseAdapter {

	private Context mContext;

	public MoveAdapter(Context c) {
		mContext = c;
	}

	public int getCount() {
		return SahModel.getInstance().getGame().getMoves().size();
	}

	public Move getItem(int position) {
		return SahModel.getInstance().getGame().getMoves().get(position);
	}

	public long getItemId(int position) {
		return 0;
	}

	// create a new row view for each move referenced by the Adapter
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call; convertView is not reused.
		LinearLayout viewGroup = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.move, parent, false);

		// While the game's selected index is 0, rows are left without an image. Otherwise every
		// row shows its own move's figure, not just the selected one.
		if (SahModel.getInstance().getGame().getSelectedIndex() != 0) {
			Move move = SahModel.getInstance().getGame().getMoves().get(position);
			ImageView movedFigure = (ImageView) viewGroup.findViewById(R.id.movedFigure);
			movedFigure.setImageResource(move.getMovedFigure());
		}

		return viewGroup;
	}
}
