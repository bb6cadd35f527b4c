/*
 * Decodes a Base64 profile image on a worker thread, then on the UI thread shows it in the given
 * ImageView with wrap-content height. It also stores the bitmap on UpdateProfileActivity when that
 * is the caller and reveals the rotate button. A decode failure is swallowed, so no UI change is
 * posted.
 */
package com.ixbevia.knight.chess.calls;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;

import com.ixbevia.knight.chess.R;
import com.ixbevia.knight.chess.UpdateProfileActivity;
import com.ixbevia.knight.chess.utils.Utils;

public class UpdateProfileImageCall implements Runnable {

	private Activity context;
	private String base64String;
	private ImageView imageView;
	
	public UpdateProfileImageCall(Activity context, String base64String, ImageView imageView) {
		this.context = context;
		this.base64String = base64String;
		this.imageView = imageView;
	}
	
	public void run() {
		try {
			// A decode exception jumps to the outer catch before anything is posted to the UI
			// thread.
			final Bitmap bitmap = Utils.base64StringToBitmap(base64String);
			context.runOnUiThread(new Runnable() {
				public void run() {
					try {
						imageView.setImageBitmap(bitmap);
						imageView.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
						// The mutated params are passed back through setLayoutParams so the view
						// lays itself out again with the new height.
						imageView.setLayoutParams(imageView.getLayoutParams());
						if (context instanceof UpdateProfileActivity) {
							((UpdateProfileActivity)context).setPictureBitmap(bitmap);
						}
						// The image is already shown before this lookup, so a missing rotate
						// button only skips revealing it.
						Button rotateButton = (Button)context.findViewById(R.id.rotateButton);
						rotateButton.setVisibility(View.VISIBLE);
					}
					catch (Exception e) {
						//do nothing
					}
				}
			});
		}
		catch (Exception e) {
			//do nothing
		}
	}
}
