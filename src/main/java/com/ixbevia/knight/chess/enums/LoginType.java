/*
 * Declares two login type constants, BKC and FACEBOOK, without fields or behavior.
 */
package com.ixbevia.knight.chess.enums;

public enum LoginType {
	
	BKC,FACEBOOK;

}
