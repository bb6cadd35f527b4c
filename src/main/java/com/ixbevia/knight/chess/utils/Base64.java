package com.ixbevia.knight.chess.utils;

/**
 * Standard Base64 with padding and no line breaks.
 */
public class Base64 {

	public static String encodeBytes(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}

}
