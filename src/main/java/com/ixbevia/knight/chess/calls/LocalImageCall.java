/*
 * Decodes an image file from a path, scales it for a profile picture, stores it on whichever
 * registration or profile-update activity started the call, and then shows it in the picture view.
 * The stored bitmap is cleared first, so a failed decode leaves no picture set rather than the
 * previous one.
 */
package com.ixbevia.knight.chess.calls;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;

import com.ixbevia.knight.chess.R;
import com.ixbevia.knight.chess.RegistrationActivity;
import com.ixbevia.knight.chess.UpdateProfileActivity;
import com.ixbevia.knight.chess.utils.Utils;

public class LocalImageCall implements Runnable {

	private Activity context;
	private String url;
	private Bitmap bitmap;

	public LocalImageCall(Activity context, String url) {
		this.context = context;
		this.url = url;
	}
	
	public void run() {
		// Clearing happens before decoding, so an early return below leaves the activity with a
		// null picture.
		if (context instanceof UpdateProfileActivity) {
			((UpdateProfileActivity)context).setPictureBitmap(null);
		}
		else if (context instanceof RegistrationActivity) {
			((RegistrationActivity)context).setPictureBitmap(null);
		}
		
		// Any exception from decoding or scaling ends run here, so neither the activity nor the
		// view gets updated.
		try {
			bitmap = BitmapFactory.decodeFile(url);
			// The target size is 250 by 250.
			bitmap = Utils.scaleProfileImage(bitmap, 250, 250);
		}
		catch (Exception e) {
			return;
		}

		// This setter is called on the worker thread, before the view update is posted.
		if (context instanceof UpdateProfileActivity) {
			((UpdateProfileActivity)context).setPictureBitmap(bitmap);
		}
		else if (context instanceof RegistrationActivity) {
			((RegistrationActivity)context).setPictureBitmap(bitmap);
		}
		
		context.runOnUiThread(new Runnable() {
			public void run() {
				try {
					ImageView pictureView = (ImageView)context.findViewById(R.id.pictureView);
					pictureView.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
					pictureView.setLayoutParams(pictureView.getLayoutParams());
					pictureView.setImageBitmap(bitmap);
				}
				catch (Exception e) {
					//do nothing
				}
			}
		});
	}

	/**
	 * Null before run; afterwards it holds whatever run last assigned.
	 */
	public Bitmap getBitmap() {
		return bitmap;
	}
}
