/*
 * Lists the activities a user can be doing in the app, each constant paired with a readable
 * English label that getMessage returns for display.
 */
package com.ixbevia.knight.chess.common;

public enum ActivityEnum {
	AUTO_SIGN_IN("Sign in automatically"), SIGN_IN("Sign in"), FACEBOOK_AUTO_SIGN_IN("Sign in automatically with facebook"),
	FACEBOOK_SIGN_IN("Sign in with facebook"), SIGN_OUT(
			"Sign out"), PLAYING_AGAINST_ANDROID_HARD("Playing against android (hard)"), PLAYING_AGAINST_ANDROID_NORMAL(
			"Playing against android (normal)"), PLAYING_AGAINST_ANDROID_EASY("Playing against android (easy)"), PLAYING_AGAINST_HUMAN(
			"Playing against human"), SOLVING_CHESS_PROBLEMS("Solving chess problems"), PLAYING_THROUGH_BLUETOOTH_AGAINST(
			"Playing through bluetooth"), PLAYING_ONLINE_AGAINST("Playing online"), ANALYZING_GAMES("Analyzing games"), CREATING_START_POSITION("Creating start position"), UNKNOWN_ACTIVITY("Unknown activity");
	/**
	 * Set once per constant by the constructor and never changed, since there is no setter.
	 */
	private String message;

	ActivityEnum(String msg) {
		message = msg;
	}

	public String getMessage() {
		return message;
	}

}
