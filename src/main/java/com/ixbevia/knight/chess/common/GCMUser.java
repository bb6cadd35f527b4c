/*
 * A bean for one listed player, filled from JSON; properties the class lacks are skipped instead
 * of failing the read. All its fields are text or boxed numbers, with plain getters and setters
 * and no logic.
 */
package com.ixbevia.knight.chess.common;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A player available for online play. activity is an ActivityEnum name, details the opponent.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GCMUser {
	private String username;
	/**
	 * Boxed, like gamesPlayed, so a value missing from the JSON stays null rather than 0.
	 */
	private Double rating;
	private Integer gamesPlayed;
	private String gender;
	private String activity;
	private String details;
	private String gcmId;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public Double getRating() {
		return rating;
	}

	public void setRating(Double rating) {
		this.rating = rating;
	}

	public Integer getGamesPlayed() {
		return gamesPlayed;
	}

	public void setGamesPlayed(Integer gamesPlayed) {
		this.gamesPlayed = gamesPlayed;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getActivity() {
		return activity;
	}

	public void setActivity(String activity) {
		this.activity = activity;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public String getGcmId() {
		return gcmId;
	}

	public void setGcmId(String gcmId) {
		this.gcmId = gcmId;
	}

}
