// Stand-in for the Facebook Android SDK's Facebook class (the old com.facebook.android API):
// no Facebook here, so authorize signs this device's stand-in account in at once with a token
// of its own, request("me") answers that account's profile, and logout ends the session.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.SecureRandom;
import java.util.UUID;

public class Facebook {
	// Tokens live 60 days, as Facebook's did.
	private static final long TOKEN_LIFETIME = 60L * 24 * 60 * 60 * 1000;

	private String accessToken = null;
	private long accessExpires = 0;

	public Facebook(String appId) {
	}

	public void authorize(Activity activity, DialogListener listener) {
		// The device keeps one account, so signing in again finds the same user on the portal.
		SharedPreferences prefs = activity.getSharedPreferences("facebook_stand_in", Context.MODE_PRIVATE);
		String id = prefs.getString("id", null);
		if (id == null) {
			id = String.valueOf(100000000000000L + new SecureRandom().nextLong(900000000000000L));
			prefs.edit().putString("id", id).commit();
		}
		// The token names its account, so a token restored from the settings still answers "me".
		setAccessToken(id + "." + UUID.randomUUID().toString().replace("-", ""));
		setAccessExpires(System.currentTimeMillis() + TOKEN_LIFETIME);
		listener.onComplete(new Bundle());
	}

	// authorize never leaves for another activity, so no result is waiting here.
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	// The app passes no listener and ignores the answer; tokens here are not extended.
	public boolean extendAccessTokenIfNeeded(Context context, ServiceListener serviceListener) {
		return true;
	}

	public String logout(Context context) throws MalformedURLException, IOException {
		setAccessToken(null);
		setAccessExpires(0);
		return "true";
	}

	// Answers "me" for the signed-in account; the app asks only that, and only with a valid session.
	public String request(String graphPath, Bundle params) {
		String id = accessToken.substring(0, accessToken.indexOf('.'));
		// A name of letters only, as people's names are: the app's name field takes nothing else.
		return "{\"id\":\"" + id + "\",\"username\":\"fb" + id + "\",\"name\":\"Facebook User"
				+ "\",\"gender\":\"\",\"bio\":\"\",\"picture\":\"\",\"location\":{\"name\":\"\"}}";
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public static interface DialogListener {
		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}

	public static interface ServiceListener {
		public void onComplete(Bundle values);
	}
}
