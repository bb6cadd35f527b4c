/*
 * Sends an activity record (type, username, name, details) to "/activities/New" on a worker
 * thread. Afterwards it can close the application, but only when a context has been given through
 * setContext and closeOnFinish is true. A failed upload is ignored and does not stop the close.
 */
package com.ixbevia.knight.chess.calls;

import com.ixbevia.knight.chess.SahMatActivity;
import com.ixbevia.knight.chess.common.Activity;
import com.ixbevia.knight.chess.common.ActivityEnum;
import com.ixbevia.knight.chess.components.BKCClient;

public class PublishActivityCall implements Runnable {

	private String username;
	private String name;
	private String details;
	private ActivityEnum activity;
	private SahMatActivity context;
	private Boolean closeOnFinish = false;
	
	public Boolean getCloseOnFinish() {
		return closeOnFinish;
	}

	public void setCloseOnFinish(Boolean closeOnFinish) {
		this.closeOnFinish = closeOnFinish;
	}

	/**
	 * The constructor does not set context, so setContext must be called before run if the
	 * application is to close afterwards.
	 */
	public PublishActivityCall(ActivityEnum activity, String username, String name, String details) {
		this.username = username;
		this.details = details;
		this.activity = activity;
		this.name = name;
	}
	
	@Override
	public void run() {
		// A null activity or a server error both end up in the empty catch, so the close step
		// below still runs.
		try {
			//new activity
			Activity act = new Activity();
			act.setActivity(activity.toString());
			act.setUsername(username);
			act.setDetails(details);
			act.setName(name);
			
			//update on server
			BKCClient.getInstance().put(act, "/activities/New");
		}
		catch (Exception e) {
			//do nothing
		}
		
		// Both conditions are needed: closeOnFinish defaults to false and context stays null
		// unless set.
		if (context!=null && closeOnFinish) {
			context.runOnUiThread(new Runnable() {
				public void run() {
					try {
						context.destroyApplication();
					}
					catch (Exception e) {
						//do nothing
					}
				}
			});
		}
	}
	
	public void setContext(SahMatActivity context) {
		this.context = context;
	}
}
