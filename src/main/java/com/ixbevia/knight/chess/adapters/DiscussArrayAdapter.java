/*
 * Backs a chat list of OneComment messages. Left messages get a yellow bubble aligned left, and
 * the rest get a green bubble aligned right. add stores each message in the local messages list,
 * which getCount, getItem and getView read. It then scrolls the chat dialog's list to the end when
 * that dialog's layout exists, toasts non-left messages, and passes the message to the base
 * ArrayAdapter. reset empties only the local list.
 */
package com.ixbevia.knight.chess.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixbevia.knight.chess.R;
import com.ixbevia.knight.chess.components.ChatDialog;
import com.ixbevia.knight.chess.domain.OneComment;
import com.ixbevia.knight.chess.utils.Utils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DiscussArrayAdapter extends ArrayAdapter<OneComment> {

	/**
	 * These hold views of the most recently built row; each getView call overwrites them.
	 */
	private TextView comment;
	private TextView sender;

	private List<OneComment> messages = new ArrayList<OneComment>();
	private LinearLayout wrapper;

	/**
	 * Short time format in the default locale, shown after the sender's name.
	 */
	private DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT);;

	@Override
	public void add(OneComment object) {
		messages.add(object);
		if (ChatDialog.layout != null) {
			ListView lv = (ListView) ChatDialog.layout.findViewById(R.id.messageList);
			// getCount already includes the message just added, so getCount - 1 selects the new
			// last message.
			lv.setSelection(getCount() - 1);
		}
		if (!object.left) {
			// Only messages that are not marked left raise a toast, using the comment text.
			Utils.displayToastMessage(getContext(), object.comment);
		}
		// By default the base add also notifies observers, so the list redraws from the local
		// messages list.
		super.add(object);
	}

	public DiscussArrayAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}

	/**
	 * This clears only this adapter's list, and tells the list view. The base ArrayAdapter keeps
	 * what super.add gave it.
	 */
	public void reset() {
		messages.clear();
		notifyDataSetChanged();
	}

	public int getCount() {
		return this.messages.size();
	}

	public OneComment getItem(int index) {
		return this.messages.get(index);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		OneComment comment = getItem(position);
		View row;
		// A new row is inflated on each call, and the layout depends on which side the message
		// belongs to.
		LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (comment.left) {
			row = inflater.inflate(R.layout.listitem_discuss, parent, false);
		} else {
			row = inflater.inflate(R.layout.listitem_discuss1, parent, false);
		}
		wrapper = (LinearLayout) row.findViewById(R.id.wrapper);
		this.comment = (TextView) row.findViewById(R.id.comment);
		this.sender = (TextView) row.findViewById(R.id.sender);

		this.comment.setText(comment.comment);
		// timestamp is taken as milliseconds since the epoch, as Date(long) expects.
		Date date = new Date(comment.timestamp);
		sender.setText(comment.username + ", " + dateFormat.format(date));
		this.comment.setBackgroundResource(comment.left ? R.drawable.bubble_yellow : R.drawable.bubble_green);
		wrapper.setGravity(comment.left ? Gravity.LEFT : Gravity.RIGHT);
		sender.setGravity(!comment.left ? Gravity.RIGHT : Gravity.LEFT);
		return row;
	}

	/**
	 * BitmapFactory returns null when the bytes are not a decodable image.
	 */
	public Bitmap decodeToBitmap(byte[] decodedByte) {
		return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
	}

}
