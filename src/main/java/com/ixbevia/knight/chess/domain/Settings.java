/*
 * Holds the key names for stored user settings, covering account and login data, the linked social
 * account and token, board display, clock, sound, vibration and move aids. BaseColumns adds the
 * _ID and _COUNT names. The private constructor leaves the constants as the class's only use.
 */
package com.ixbevia.knight.chess.domain;

import android.provider.BaseColumns;

public class Settings implements BaseColumns {

	// This class cannot be instantiated
	private Settings() {
	}

	/**
	 * Each constant's string is the key itself, so changing a value changes the key that every
	 * reader and writer using the constant works with.
	 */
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	public static final String PLAYER_NAME = "playerName";
	public static final String TABLE_SIZE = "tableSize";
	public static final String LANGUAGE = "language";
	public static final String LAST_PORTAL_MESSAGE_DATE = "lastPortalMessageDate";
	public static final String FACEBOOK_ID = "facebookId";
	public static final String FACEBOOK_TOKEN = "facebookToken";
	/**
	 * Kept as a key separate from the token itself, so expiry can be checked apart from the stored
	 * token.
	 */
	public static final String FACEBOOK_TOKEN_EXPIRATION = "facebookTokenExpiration";
	public static final String BACKGROUND_COLOR = "backgroundColor";
	public static final String ANIMATE_MOVE = "animateMove";
	public static final String MARK_LAST_MOVE = "markLastMove";
	public static final String GAME_DURATION = "gameDuration";
	public static final String PLAY_ON_CLOCK = "playOnClock";
	public static final String VIBRATION = "vibration";
	public static final String PLAY_SOUND = "playSound";
	public static final String AUTO_LOG_IN = "autoLogIn";
	public static final String AUTO_LOG_IN_FACEBOOK = "autoLogInFacebook";
	public static final String RECOGNIZE_GAME = "recognizeGame";
	public static final String AUTO_ROTATE = "autoRotate";
	public static final String MARK_FIELDS = "markFields";
	public static final String RECOMMEND_MOVE = "recommendMove";
	public static final String SHOW_EVALUATION = "showEvaluation";
}
