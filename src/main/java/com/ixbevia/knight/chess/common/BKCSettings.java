/*
 * Holds a settings record: an online flag, an info message and an app version string that reads
 * "1.0" until something sets it.
 */
package com.ixbevia.knight.chess.common;

public class BKCSettings extends Base {
	private static final long serialVersionUID = 1L;
	/**
	 * Boxed Boolean, so it stays null until set, which differs from false; unboxing it while null
	 * throws NullPointerException.
	 */
	private Boolean online;
	private String infoMessage;
	private String appVersion = "1.0";

	public Boolean getOnline() {
		return online;
	}

	public void setOnline(Boolean online) {
		this.online = online;
	}

	public String getInfoMessage() {
		return infoMessage;
	}

	public void setInfoMessage(String infoMessage) {
		this.infoMessage = infoMessage;
	}
	
	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

}
