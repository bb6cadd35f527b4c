package com.ixbevia.knight.chess.common;

/**
 * What a user is doing, published to the portal. activity is an ActivityEnum name.
 */
public class Activity {
	private String activity;
	private String username;
	private String name;
	private String details;

	public String getActivity() {
		return activity;
	}

	public void setActivity(String activity) {
		this.activity = activity;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

}
