/*
 * Builds a title-less dialog that fills the window and shows one user's profile: name, username,
 * rating, games played, gender, country, about and city. The layout is inflated through the
 * activity held in SahModel.context, so that field must be set before construction. The picture
 * comes from the shared bitmap cache, looked up by username. Failing that, it is decoded from the
 * user's base64 picture string. With neither, the layout's own image stays.
 */
package com.ixbevia.knight.chess.components;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixbevia.knight.chess.R;
import com.ixbevia.knight.chess.common.User;
import com.ixbevia.knight.chess.model.CacheModel;
import com.ixbevia.knight.chess.model.SahModel;
import com.ixbevia.knight.chess.utils.Utils;

public class ViewUserProfileDialog extends Dialog {
	public ViewUserProfileDialog(Context context, User user) {
		super(context);

		// Inflates through SahModel.context rather than the context argument; the argument only
		// becomes the dialog's owner through super.
		LayoutInflater inflater = SahModel.context.getLayoutInflater();
		View layout = inflater.inflate(R.layout.user_profile, (ViewGroup) SahModel.context.findViewById(R.id.toast_layout_root));

		TextView nameTextValue = (TextView) layout.findViewById(R.id.nameTextValue);
		TextView usernameTextValue = (TextView) layout.findViewById(R.id.usernameTextValue);
		ImageView pictureView = (ImageView) layout.findViewById(R.id.pictureView);
		TextView ratingTextValue = (TextView) layout.findViewById(R.id.ratingTextValue);
		TextView gamesPlayedTextValue = (TextView) layout.findViewById(R.id.gamesPlayedTextValue);
		TextView genderTextValue = (TextView) layout.findViewById(R.id.genderTextValue);
		TextView countryTextValue = (TextView) layout.findViewById(R.id.countryTextValue);
		TextView aboutTextValue = (TextView) layout.findViewById(R.id.aboutTextValue);
		TextView cityTextValue = (TextView) layout.findViewById(R.id.cityTextValue);

		nameTextValue.setText(user.getName());
		usernameTextValue.setText(user.getUsername());
		// Numbers go through String.valueOf because TextView.setText(int) would treat an int as a
		// string resource id.
		ratingTextValue.setText(String.valueOf(user.getRating()));
		gamesPlayedTextValue.setText(String.valueOf(user.getGamesPlayed()));
		genderTextValue.setText(user.getGender());
		countryTextValue.setText(user.getCountry());
		aboutTextValue.setText(user.getAbout());
		cityTextValue.setText(user.getCity());

		Bitmap bitmap = null;
		// A username present in the cache but mapped to null still yields null here, so it falls
		// through to the base64 branch.
		if (CacheModel.getInstance().getCacheBitmaps().containsKey(user.getUsername())) {
			bitmap = CacheModel.getInstance().getCacheBitmaps().get(user.getUsername());
		}

		if (bitmap != null) {
			pictureView.setImageBitmap(bitmap);
		} else if (user.getPicture() != null && !user.getPicture().equals("")) {
			pictureView.setImageBitmap(Utils.base64StringToBitmap(user.getPicture()));
		}

		// Must come before setContentView; Android rejects window feature requests once content
		// has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(layout, new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
	}
}
