/*
 * Shows the signed-in user's profile (name, rating, games played, picture and a cloud-messaging
 * checkbox) and wires buttons to start a game, edit the profile, open the web portal and sign out.
 * onCreate applies the language and fullscreen mode, then calls refresh, which inflates the layout
 * for the current orientation and binds every view and listener again. A configuration change and
 * a successful return from the profile editor both call refresh again. Apart from the activity
 * reference, state is read from the SettingsModel and CacheModel singletons and from the launching
 * intent's extras rather than kept in fields.
 */
package com.ixbevia.knight.chess;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixbevia.knight.chess.calls.PublishActivityCall;
import com.ixbevia.knight.chess.common.ActivityEnum;
import com.ixbevia.knight.chess.common.User;
import com.ixbevia.knight.chess.enums.LoginType;
import com.ixbevia.knight.chess.model.CacheModel;
import com.ixbevia.knight.chess.model.SahModel;
import com.ixbevia.knight.chess.model.SettingsModel;
import com.ixbevia.knight.chess.utils.Utils;
import com.facebook.android.Facebook;

public class ProfileActivity extends Activity {

	private ProfileActivity context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = this;
		// Runs before refresh inflates any layout, so the views are built after the chosen
		// language is applied.
		Utils.setLanguage(SettingsModel.getInstance(this.context).getLanguage(), this.context);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setTitle(context.getResources().getString(R.string.my_profile));
		refresh(this.getResources().getConfiguration());
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null && bundle.containsKey("message")) {
			Utils.displayToastMessage(this.context, bundle.getString("message"));
			// Removing the extra keeps the toast from showing again if the activity is recreated
			// with the same intent.
			getIntent().removeExtra("message");
		}
	}

	/**
	 * Each call replaces the content view, so earlier view references and listeners are dropped
	 * and callers must look views up again afterwards. With no logged user, only the bare layout
	 * is shown.
	 */
	public void refresh(Configuration config) {
		final User user = SettingsModel.getInstance(this.context).getLoggedUser();
		final Bundle bundle = this.getIntent().getExtras();

		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setContentView(R.layout.profile);
		} else {
			setContentView(R.layout.profile_vertical);
		}

		if (user != null) {

			ImageButton signoutbutton = (ImageButton) findViewById(R.id.signoutbutton);
			TextView welcomeText = (TextView) findViewById(R.id.welcomeText);
			ImageView pictureView = (ImageView) findViewById(R.id.pictureView);
			TextView ratingTextValue = (TextView) findViewById(R.id.ratingTextValue);
			TextView gamesPlayedTextValue = (TextView) findViewById(R.id.gamesPlayedTextValue);
			Button visitPortalButton = (Button) findViewById(R.id.visitPortalButton);
			Button playGameButton = (Button) findViewById(R.id.playGameButton);
			Button updateProfileButton = (Button) findViewById(R.id.updateProfileButton);
			CheckBox googleCloudcheckBox = (CheckBox) findViewById(R.id.googleCloudcheckBox);

			// The launch extra wins over the stored state. For example, an extra of false with a
			// GCM id present leaves the box unchecked.
			if (bundle != null && bundle.containsKey("googleCloud")) {
				googleCloudcheckBox.setChecked(bundle.getBoolean("googleCloud"));
			} else {
				googleCloudcheckBox.setChecked(user.getGcmId() != null);
			}

			// The listener is attached after the initial setChecked, so that first setting does
			// not call processGCM.
			googleCloudcheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					Utils.processGCM(isChecked, context);
				}
			});

			Bitmap bitmap = null;

			// The cached bitmap for the username is used first. Otherwise the base64 picture is
			// decoded. If neither exists, the layout's default image stays.
			if (CacheModel.getInstance().getCacheBitmaps().containsKey(user.getUsername())) {
				bitmap = CacheModel.getInstance().getCacheBitmaps().get(user.getUsername());
			} 
			if (bitmap != null) {
				pictureView.setImageBitmap(bitmap);
			} else {
				if (user.getPicture() != null && !"".equals(user.getPicture())) { 
					pictureView.setImageBitmap(Utils.base64StringToBitmap(user.getPicture()));
				} 
			}

			playGameButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Finishes this activity before opening the new-game chooser, which is why it
					// is given SahModel.context instead of this activity.
					Runnable run = new Runnable() {

						@Override
						public void run() {
							ProfileActivity.this.finish();
							Utils.chooseNewGameType(SahModel.context);
						}
					};

					// When finishGame returns false, run is not called here. It has already been
					// handed to finishGame along with the context.
					if(Utils.finishGame(context, false, run)) {
						run.run();
					}
				}
			});

			updateProfileButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent intent = new Intent();
					intent.setClass(context, UpdateProfileActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("user", user);
					intent.putExtras(bundle);
					// The request code 7823 is the one onActivityResult checks for.
					startActivityForResult(intent, 7823); 
				}
			});

			visitPortalButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The username comes from the launch extras, not from the user object.
					String username = bundle.getString("username");
					// The password stays out of the address, which browsers keep in their history.
					String url = "http://www.board-portal.example?username=" + Uri.encode(username);
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					context.startActivity(i);
				}
			});

			welcomeText.setText(user.getName());
			ratingTextValue.setText(String.valueOf(user.getRating()));
			gamesPlayedTextValue.setText(String.valueOf(user.getGamesPlayed()));

			signoutbutton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// For Facebook logins, the stored token and its expiry are cleared at once,
					// and the SDK logout runs on the shared executor. Exceptions from that
					// background logout are ignored.
					if (LoginType.FACEBOOK.equals(SettingsModel.getInstance(context).getLoginType())) {
						final Facebook facebook = SahModel.getInstance().facebook;
						try {
							SettingsModel.getInstance(context).setFacebookToken(null);
							SettingsModel.getInstance(context).setFacebookTokenExpiration(0L);
							SettingsModel.EXECUTOR_SERVICE.execute(new Runnable() {

								@Override
								public void run() {
									try {
										facebook.logout(context);
									} catch (Exception e) {

									}
								}
							});
						} catch (Exception e) {
							Utils.displayToastMessage(context, "Error while logging out");
						}
					} 
					// Publishes a SIGN_OUT activity in the background, clears both the logged and
					// the temporary user, then finishes. The toast uses SahModel.context because
					// this activity is closing.
					if (SettingsModel.getInstance(context).getLoggedUser() != null) {				
						PublishActivityCall call = new PublishActivityCall(ActivityEnum.SIGN_OUT, SettingsModel.getInstance(context).getLoggedUser().getUsername(), SettingsModel.getInstance(context).getLoggedUser().getName(), "");
						SettingsModel.EXECUTOR_SERVICE.execute(call);
						SettingsModel.getInstance(context).setLoggedUser(null);
						SettingsModel.getInstance(context).setTempLoggedUser(null);
						ProfileActivity.this.finish();
						Utils.displayToastMessage(SahModel.context, getResources().getString(R.string.user_logged_out_successfully));
					} 
				}
			});
		}
	}		

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a result from the profile editor with RESULT_OK and a "message" extra triggers the
		// redraw.
		if (requestCode == 7823 && resultCode == RESULT_OK && data != null && data.getExtras() != null) {
			if (data.getExtras().containsKey("message")) {
				Utils.displayToastMessage(this.context, data.getExtras().getString("message"));
				refresh(this.getResources().getConfiguration());
				CheckBox googleCloudcheckBox = (CheckBox) findViewById(R.id.googleCloudcheckBox);
				// This runs after refresh has attached the listener, so a state change here also
				// calls processGCM.
				googleCloudcheckBox.setChecked(data.getExtras().getBoolean("googleCloud"));
			} 
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The language is reapplied before refresh rebuilds the views, so the new layout picks up
		// the chosen locale.
		Utils.setLanguage(SettingsModel.getInstance(this.context).getLanguage(), this.context);
		refresh(this.getResources().getConfiguration());
		super.onConfigurationChanged(newConfig);
	}
}
