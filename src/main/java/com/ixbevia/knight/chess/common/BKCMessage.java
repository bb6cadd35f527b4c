package com.ixbevia.knight.chess.common;

/**
 * A message the portal relays over GCM: a Base64-encoded ChessCommand and its receivers.
 */
public class BKCMessage {
	private String[] registrationIds;
	private String base64String;

	public String[] getRegistrationIds() {
		return registrationIds;
	}

	public void setRegistrationIds(String[] registrationIds) {
		this.registrationIds = registrationIds;
	}

	public String getBase64String() {
		return base64String;
	}

	public void setBase64String(String base64String) {
		this.base64String = base64String;
	}

}
