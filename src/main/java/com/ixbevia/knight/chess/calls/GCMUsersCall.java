/*
 * Fetches the user list from the server's "/gcm" endpoint on a worker thread, drops the logged-in
 * user from it, and hands the rest to GCMPlugin on the UI thread. A failed request or unreadable
 * reply is swallowed, so the plugin still gets called, with an empty list.
 */
package com.ixbevia.knight.chess.calls;

import com.ixbevia.knight.chess.SahMatActivity;
import com.ixbevia.knight.chess.common.GCMUser;
import com.ixbevia.knight.chess.components.BKCClient;
import com.ixbevia.knight.chess.model.SettingsModel;
import com.ixbevia.knight.chess.plugins.GCMPlugin;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class GCMUsersCall implements Runnable {

	private SahMatActivity context;
	
	public GCMUsersCall(SahMatActivity context) {
		this.context = context;
	}
	
	@Override
	public void run() {
		// Stays null when the response is null or the JSON cannot be mapped to a list of GCMUser.
		List<GCMUser> GCMUsers = null;
		byte[] response = BKCClient.getInstance().get(null, "/gcm");
		if (response!=null) {
			ObjectMapper objectMapper = new ObjectMapper();
			try {
				@SuppressWarnings("unchecked")
				List<GCMUser> GCMUsers2 = objectMapper.readValue(response, new TypeReference<List<GCMUser>>(){});
				GCMUsers = GCMUsers2;
			}
			catch (Exception e) {
				//do nothing
			}
		}
		
		// This list is never null; it stays empty when the fetch or parse fails or nobody is
		// logged in.
		final List<GCMUser> list = new ArrayList<GCMUser>();
		
		//if user is logged, do not include him in list
		if (GCMUsers!=null && SettingsModel.getInstance().getLoggedUser()!=null) {
			for (GCMUser user : GCMUsers) {
				// Matching is by exact, case-sensitive username, so only entries whose name equals
				// the logged-in username are skipped.
				if (!SettingsModel.getInstance().getLoggedUser().getUsername().equals(user.getUsername())) {
					list.add(user);
				}
			}
		}
		
		// Update the UI
		context.runOnUiThread(new Runnable() {

			public void run() {
				GCMPlugin.getInstance().displayGCMUsers(context, list);
			}
		});
	}
}
