/*
 * Loads one page of highscore users from the server and appends them to HighscoreActivity. It runs
 * off the UI thread and posts every view change through runOnUiThread. The progress bar is shown
 * before the request, and it is hidden again only on the failure path.
 */
package com.ixbevia.knight.chess.calls;

import android.view.View;
import android.widget.ProgressBar;

import com.ixbevia.knight.chess.HighscoreActivity;
import com.ixbevia.knight.chess.R;
import com.ixbevia.knight.chess.common.User;
import com.ixbevia.knight.chess.components.BKCClient;
import com.ixbevia.knight.chess.utils.Utils;

import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class HighscoreCall implements Runnable {

	private HighscoreActivity context;
	private Integer page;
	private Integer pageSize;
	
	public HighscoreCall(HighscoreActivity context, Integer page, Integer pageSize) {
		this.context = context;
		this.page = page;
		this.pageSize = pageSize;
	}
	
	@Override
	public void run() {
		List<User> users = null;
		
		// The progress bar is made visible before the blocking request starts; the null check
		// covers a layout that has no such view.
		context.runOnUiThread(new Runnable() {
			public void run() {
				ProgressBar progressBarAndroidThinking = (ProgressBar)context.findViewById(R.id.progressBarAndroidThinking);
				if (progressBarAndroidThinking!=null) {
					progressBarAndroidThinking.setVisibility(View.VISIBLE);
				}
			}
		});
		
		// For example, page 2 and pageSize 20 build "/highscore?page=2&pageSize=20".
		byte[] response = BKCClient.getInstance().get(null, "/highscore?page=" + page + "&pageSize=" + pageSize);
		if (response!=null) {
			ObjectMapper objectMapper = new ObjectMapper();
			try {
				@SuppressWarnings("unchecked")
				List<User> users2 = objectMapper.readValue(response, new TypeReference<List<User>>(){});
				users = users2;
			}
			catch (Exception e) {
				//do nothing
			}
		}
		
		// The value is copied into a final local so the anonymous UI runnable can capture it.
		final List<User> finalUsers = users;
		
		// Update the UI
		context.runOnUiThread(new Runnable() {

			public void run() {
				// An empty page is treated like a failed request: the connection error is shown
				// and the bar is hidden. This branch leaves the bar alone on success.
				if (finalUsers!=null && finalUsers.size()>0) {
					context.addUsers(finalUsers);
				}
				else {
					Utils.displayToastMessage(context, context.getResources().getString(R.string.unable_to_connect_to_server));
					ProgressBar progressBarAndroidThinking = (ProgressBar)context.findViewById(R.id.progressBarAndroidThinking);
					if (progressBarAndroidThinking!=null) {
						progressBarAndroidThinking.setVisibility(View.INVISIBLE);
					}
				}
			}
		});
	}
}
