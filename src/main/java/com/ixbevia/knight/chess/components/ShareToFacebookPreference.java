/*
 * Adds a tappable image under this preference's standard row; a tap opens a fixed web page through
 * an ACTION_VIEW intent. The image view is built once, on the first onCreateView call. Each later
 * call detaches it from its previous parent and adds it to the new row layout. This matters
 * because a view can have only one parent, and adding one that already has a parent throws
 * IllegalStateException.
 */
package com.ixbevia.knight.chess.components;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixbevia.knight.chess.R;

public class ShareToFacebookPreference extends Preference {
	/**
	 * One per preference, so each settings screen has its own view, and every onCreateView call of
	 * this preference shares it and its click listener.
	 */
	private ImageView facebookButton;

	public ShareToFacebookPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ShareToFacebookPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ShareToFacebookPreference(Context context) {
		super(context);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		// Assumes the inherited row layout's root is a LinearLayout; any other root type throws
		// ClassCastException here.
		LinearLayout layout = (LinearLayout) super.onCreateView(parent);

		if (facebookButton == null) {
			facebookButton = new ImageView(getContext());
			facebookButton.setImageResource(R.drawable.facebookbutton);
			facebookButton.setPadding(10, 10, 10, 10);
			facebookButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("http://www.facebook.com/ExamplePage"));
					// Uses the context of this preference's settings screen.
					getContext().startActivity(intent);

				}
			});
		} else {
			// Only needed on rebuilds: the list may discard and recreate the row, while the cached
			// button still belongs to the old one.
			if (facebookButton.getParent() != null) {
				((LinearLayout) facebookButton.getParent()).removeView(facebookButton);
			}
		}

		// FILL_PARENT makes the image span the row's width, and WRAP_CONTENT keeps its height to
		// the drawable plus padding.
		layout.addView(facebookButton, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		return layout;
	}
}
