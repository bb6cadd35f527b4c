package com.ixbevia.knight.chess.common.utils;

/**
 * Portal address and GCM sender id. Only the scheme and host of SERVICE_URL are used for calls.
 */
public class Utils {
	public static final String SERVICE_URL = "http://localhost";
	public static final String PROJECT_ID = "481516234200";
}
