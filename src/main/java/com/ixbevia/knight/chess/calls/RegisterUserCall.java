/*
 * Registers a new user. An optional picture is encoded into the user as Base64, the user is sent
 * to "/users2/new", and the reply is read as a User. Then, on the UI thread, the progress bar is
 * hidden and the call either logs in the local user and returns RESULT_OK with extras to the
 * caller, or shows the server's message. googleCloud must be set non-null before run, because it
 * is unboxed on the success path.
 */
package com.ixbevia.knight.chess.calls;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.ixbevia.knight.chess.R;
import com.ixbevia.knight.chess.RegistrationActivity;
import com.ixbevia.knight.chess.common.Base;
import com.ixbevia.knight.chess.common.User;
import com.ixbevia.knight.chess.components.BKCClient;
import com.ixbevia.knight.chess.model.SettingsModel;
import com.ixbevia.knight.chess.utils.Utils;

import org.codehaus.jackson.map.ObjectMapper;

public class RegisterUserCall implements Runnable {

	private RegistrationActivity context;
	private User user;
	private Bitmap pictureBitmap;
	private Boolean googleCloud;
	
	/**
	 * This is declared as Base but filled with the User parsed from the server reply; only its
	 * success flag and message are used.
	 */
	private Base base = null;
	
	public RegisterUserCall(User user, RegistrationActivity context) {
		this.context = context;
		this.user = user;
	}
	
	public void setPictureBitmap(Bitmap pictureBitmap) {
		this.pictureBitmap = pictureBitmap;
	}
	
	public Boolean getGoogleCloud() {
		return googleCloud;
	}

	public void setGoogleCloud(Boolean googleCloud) {
		this.googleCloud = googleCloud;
	}

	@Override
	public void run() {
		// The picture is optional; without one, the user's picture field is left as it came in.
		if (pictureBitmap!=null) {
			user.setPicture(Utils.bitmapToBase64String(pictureBitmap));
		}
		
		try {
			byte[] result = BKCClient.getInstance().put(user, "/users2/new");
			ObjectMapper objectMapper = new ObjectMapper();
			base = objectMapper.readValue(result, User.class);
		}
		catch (Exception e) {
			context.runOnUiThread(new Runnable() {
				public void run() {
					try {
						((ProgressBar)context.findViewById(R.id.progressBar)).setVisibility(View.INVISIBLE);
						Utils.displayAlertMessage(context, context.getResources().getString(R.string.unable_to_connect_to_server));
					}
					catch (Exception ex) {
						//do nothing
					}
				}
			});
			return;
		}
		
		context.runOnUiThread(new Runnable() {
			public void run() {
				try {
					((ProgressBar)context.findViewById(R.id.progressBar)).setVisibility(View.INVISIBLE);
					if (base.getSuccess()) {
						//log in user
						SettingsModel.getInstance().setLoggedUser(user);
						if (googleCloud) {
							Utils.processGCM(googleCloud, context);
						}
						
						Bundle extras = new Bundle();
						extras.putString("message", base.getMessage());
						extras.putBoolean("registered", true);
						extras.putBoolean("googleCloud", googleCloud);
						
						// The extras go onto the activity's own intent, which is then returned as
						// the result data.
						context.getIntent().putExtras(extras);
						context.setResult(Activity.RESULT_OK, context.getIntent());
						context.finish();
					}
					else {
						Utils.displayAlertMessage(context, base.getMessage());
					}
				}
				catch (Exception e) {
					//do nothing
				}
			}
		});
	}
}
