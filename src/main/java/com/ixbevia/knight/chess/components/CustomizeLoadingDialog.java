/*
 * Shows an untitled loading dialog from the thinking layout: the given message as text, above the
 * animated thinking.gif read from the app assets and played by GifMovieView. setMessage swaps the
 * text later and stores it in the message field, which the constructor leaves null.
 */
package com.ixbevia.knight.chess.components;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixbevia.knight.chess.R;
import com.ixbevia.knight.chess.model.SahModel;

import java.io.IOException;
import java.io.InputStream;

public class CustomizeLoadingDialog extends Dialog {
	private String message;

	public CustomizeLoadingDialog(Context context,String message) {
		super(context);
		LayoutInflater inflater = SahModel.context.getLayoutInflater();
		View layout = inflater.inflate(R.layout.thinking,
				(ViewGroup) SahModel.context.findViewById(R.id.toast_layout_root));

		// set a message
		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(message);

		// set a thinking image
		InputStream stream = null;
		try {
			// If the asset cannot be opened, the stack trace is printed and stream stays null,
			// which is then passed to GifMovieView as is.
			stream = SahModel.context.getAssets().open("thinking.gif");
		} catch (IOException e) {
			e.printStackTrace();
		}
		GifMovieView view = new GifMovieView(context, stream);
		LinearLayout image = (LinearLayout) layout.findViewById(R.id.image);
		image.addView(view);
		// Has to come before setContentView, because Android throws if a window feature is
		// requested after content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
		TextView text = (TextView) findViewById(R.id.toast_layout_root).findViewById(R.id.text);
		text.setText(message);
	}
}
