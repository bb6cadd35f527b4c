/*
 * Shows a small untitled dialog built from the thinking layout, holding a text message and, when a
 * drawable resource id is given, an icon added to the image container. setMessage later replaces
 * the shown text and stores it in the message field.
 */
package com.ixbevia.knight.chess.components;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixbevia.knight.chess.R;
import com.ixbevia.knight.chess.model.SahModel;

public class CustomizeDialog extends Dialog {
	private String message;

	public CustomizeDialog(Context context,String message,Integer resourceId) {
		super(context);
		LayoutInflater inflater = SahModel.context.getLayoutInflater();
		View layout = inflater.inflate(R.layout.thinking,
				(ViewGroup) SahModel.context.findViewById(R.id.toast_layout_root));

		// set a message
		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(message);

		// set an icon image, if one is given
		LinearLayout image = (LinearLayout) layout.findViewById(R.id.image);
		// A null resourceId leaves the image container empty, giving a text-only dialog.
		if(resourceId!=null){
		ImageView view = new ImageView(context);
		view.setImageResource(resourceId);
		image.addView(view);
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	}

	/**
	 * Returns null until setMessage is called, because the constructor only shows the text and
	 * never stores it.
	 */
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
		TextView text = (TextView) findViewById(R.id.toast_layout_root).findViewById(R.id.text);
		text.setText(message);
	}
}
