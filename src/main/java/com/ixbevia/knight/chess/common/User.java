/*
 * A portal account record built on Base, so it also carries the answer fields key, success,
 * message and timestamp and is Serializable. It keeps login, profile, picture, social login,
 * device id and rating data as fields with plain getters and setters and no checks.
 */
package com.ixbevia.knight.chess.common;

/**
 * A portal account. picture holds the PNG as Base64 text.
 */
public class User extends Base {
	/**
	 * Each class in the chain has its own id; the Base part is read with Base's.
	 */
	private static final long serialVersionUID = 1L;
	private String username;
	private String password;
	private String name;
	private String gender;
	private String country;
	private String city;
	private String about;
	private String picture;
	private String facebookId;
	private String facebookToken;
	/**
	 * Boxed, so it stays null when no expiration was ever set.
	 */
	private Long facebookTokenExpiration;
	private String gcmId;
	/**
	 * Rating and games played are boxed too, so both stay null until set.
	 */
	private Double rating;
	private Integer gamesPlayed;

	public User() {

	}

	/**
	 * Builds an answer that carries only success and message, with every account field left null.
	 */
	public User(boolean success, String message) {
		super(success, message);
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getAbout() {
		return about;
	}

	public void setAbout(String about) {
		this.about = about;
	}

	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public String getFacebookId() {
		return facebookId;
	}

	public void setFacebookId(String facebookId) {
		this.facebookId = facebookId;
	}

	public String getFacebookToken() {
		return facebookToken;
	}

	public void setFacebookToken(String facebookToken) {
		this.facebookToken = facebookToken;
	}

	public Long getFacebookTokenExpiration() {
		return facebookTokenExpiration;
	}

	public void setFacebookTokenExpiration(Long facebookTokenExpiration) {
		this.facebookTokenExpiration = facebookTokenExpiration;
	}

	public String getGcmId() {
		return gcmId;
	}

	public void setGcmId(String gcmId) {
		this.gcmId = gcmId;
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

}
