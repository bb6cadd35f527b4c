package com.ixbevia.knight.chess.common;

import java.io.Serializable;
import java.util.Date;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Common part of the portal's answers. Serializable because a User travels in a Bundle; unknown
 * JSON properties are skipped so that extra server fields do not break parsing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Base implements Serializable {
	private static final long serialVersionUID = 1L;
	private String key;
	private boolean success;
	private String message;
	private Date timestamp;

	public Base() {

	}

	public Base(boolean success, String message) {
		this.success = success;
		this.message = message;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public boolean getSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

}
