/*
 * Signs a user in against the server on a worker thread. On the UI thread it then either saves the
 * session into SettingsModel, publishes a sign-in activity and opens ProfileActivity, or shows an
 * alert with the failure message. autoSignIn and googleCloud are read inside the posted runnable,
 * so they must be set before run; autoSignIn is unboxed there and must be non-null.
 */
package com.ixbevia.knight.chess.calls;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.ixbevia.knight.chess.ProfileActivity;
import com.ixbevia.knight.chess.R;
import com.ixbevia.knight.chess.SignInActivity;
import com.ixbevia.knight.chess.common.ActivityEnum;
import com.ixbevia.knight.chess.common.User;
import com.ixbevia.knight.chess.components.BKCClient;
import com.ixbevia.knight.chess.enums.LoginType;
import com.ixbevia.knight.chess.model.SahModel;
import com.ixbevia.knight.chess.model.SettingsModel;
import com.ixbevia.knight.chess.utils.Utils;

import org.apache.http.auth.AuthenticationException;

public class LoginUserCall implements Runnable {

	private SignInActivity context;
	private Boolean autoSignIn;
	private Boolean googleCloud;
	private User user;
	
	/**
	 * This is written on the worker thread and read by the posted runnable; it is always non-null
	 * by then, because every failure is replaced with an unsuccessful User.
	 */
	private User base = null;
	
	public Boolean getAutoSignIn() {
		return autoSignIn;
	}

	public void setAutoSignIn(Boolean autoSignIn) {
		this.autoSignIn = autoSignIn;
	}
	
	public Boolean getGoogleCloud() {
		return googleCloud;
	}

	public void setGoogleCloud(Boolean googleCloud) {
		this.googleCloud = googleCloud;
	}

	public LoginUserCall(User user, SignInActivity context) {
		this.context = context;
		this.user = user;
	}
	
	public void run() {
		try {
			base = BKCClient.getInstance().login(user);		
		}
		catch (Exception e) {
			// Bad credentials get their own message, and every other failure, such as a network
			// error, is reported as a connection problem.
			if (e instanceof AuthenticationException) {
				base = new User(false, context.getResources().getString(R.string.incorrect_username_or_password));
			}
			else {
				base = new User(false, context.getResources().getString(R.string.unable_to_connect_to_server));
			}
		}
		
		context.runOnUiThread(new Runnable() {
			public void run() {
				try {
					((ProgressBar)context.findViewById(R.id.progressBar)).setVisibility(View.INVISIBLE);
					// The session is stored in SettingsModel before ProfileActivity starts, so the
					// next screen sees the logged-in user.
					if (base.getSuccess()) {
						SettingsModel model = SettingsModel.getInstance(context);
						model.setLoggedUser(base);
						model.setTempLoggedUser(null);
						model.setLoginType(LoginType.BKC);
						model.setAutoLogIn(autoSignIn);
						Utils.processGCM(googleCloud, context);
						
						// Credentials are kept only for auto sign-in; otherwise they are
						// overwritten with empty strings.
						if (autoSignIn) {
							model.setUsername(user.getUsername());
							model.setPassword(user.getPassword());
						}
						else {
							model.setUsername("");
							model.setPassword("");
						}
						
						// Facebook auto-login is turned off because this session uses the BKC
						// login type.
						model.setAutoLogInWithFacebook(false);
						model.setFacebookId("");
						
						PublishActivityCall publishActivityCall = new PublishActivityCall(ActivityEnum.SIGN_IN, base.getUsername(), base.getName(), "");
						// The sign-in activity is published on the shared executor, so the UI
						// thread never waits on that request.
						SettingsModel.EXECUTOR_SERVICE.execute(publishActivityCall);
						
						Bundle extras = new Bundle();
						extras.putBoolean("loggedIn", true);
						extras.putString("message", context.getResources().getString(R.string.user_logged_in_successfully));
						extras.putString("username", user.getUsername());
						extras.putString("password", user.getPassword());
						Intent intent = new Intent();
						intent.setClass(SahModel.context, ProfileActivity.class);
						intent.putExtras(extras);
						context.startActivity(intent);
						// Finishing removes the sign-in screen, so Back does not return to it.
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
