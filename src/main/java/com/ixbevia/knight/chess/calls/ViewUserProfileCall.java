/*
 * Shows a user's profile in a ViewUserProfileDialog. Profile data is fetched from
 * "/users2/{username}" only when this instance has no user yet or the requested name differs. A
 * fetched picture is decoded and cached by username in CacheModel. Reusing one instance and
 * calling setUsername avoids a second request for the same name.
 */
package com.ixbevia.knight.chess.calls;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;

import com.ixbevia.knight.chess.R;
import com.ixbevia.knight.chess.common.User;
import com.ixbevia.knight.chess.components.BKCClient;
import com.ixbevia.knight.chess.components.ViewUserProfileDialog;
import com.ixbevia.knight.chess.model.CacheModel;
import com.ixbevia.knight.chess.utils.Utils;

import org.codehaus.jackson.map.ObjectMapper;

public class ViewUserProfileCall implements Runnable {
	
	private Activity context;
	/**
	 * Last user fetched by this instance; it persists between runs and serves as a one-entry
	 * cache.
	 */
	private User user;
	private String username;
	
	public void setUsername(String username) {
		this.username = username;
	}

	public ViewUserProfileCall(String username, Activity context) {
		this.context = context;
		this.username = username;
	}
	
	@Override
	public void run() {
		try {
			// For example, with "Alice" cached, a request for "alice" skips the fetch and reuses
			// the cached user, while "bob" triggers a request.
			if (user==null || !user.getUsername().equalsIgnoreCase(username)) {
				//get user from server
				context.runOnUiThread(new Runnable() {
					public void run() {
						ProgressBar progressBarAndroidThinking = (ProgressBar)context.findViewById(R.id.progressBarAndroidThinking);
						if (progressBarAndroidThinking!=null) {
							progressBarAndroidThinking.setVisibility(View.VISIBLE);
						}
					}
				});
				
				//fetch user from server
				byte[] response = BKCClient.getInstance().get(null, "/users2/" + username);
				ObjectMapper objectMapper = new ObjectMapper();
				// A null response or unreadable JSON throws here and lands in the catch, which
				// shows a connection toast.
				user = objectMapper.readValue(response, User.class);
				
				//put picture in cache
				if (user.getPicture()!=null && user.getPicture().length()>0) {
					// The cache key is the username from the server's reply, not the requested
					// string.
					CacheModel.getInstance().getCacheBitmaps().put(user.getUsername(), Utils.base64StringToBitmap(user.getPicture()));	
				}
			}
			
			// Update the UI
			context.runOnUiThread(new Runnable() {

				public void run() {
					ProgressBar progressBarAndroidThinking = (ProgressBar)context.findViewById(R.id.progressBarAndroidThinking);
					if (progressBarAndroidThinking!=null) {
						progressBarAndroidThinking.setVisibility(View.INVISIBLE);
					}

					//show dialog to user
					ViewUserProfileDialog viewUserProfileDialog = new ViewUserProfileDialog(context, user);
					viewUserProfileDialog.show();
				}
			});
		}
		catch(Exception ex) {
			// Update the UI
			context.runOnUiThread(new Runnable() {
				public void run() {
					ProgressBar progressBarAndroidThinking = (ProgressBar)context.findViewById(R.id.progressBarAndroidThinking);
					if (progressBarAndroidThinking!=null) {
						progressBarAndroidThinking.setVisibility(View.INVISIBLE);
					}
					
					Utils.displayToastMessage(context, context.getResources().getString(R.string.unable_to_connect_to_server));
				}
			});
		}
	}
}
