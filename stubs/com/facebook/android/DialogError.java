// Stand-in for the Facebook Android SDK's DialogError: an error of the sign-in dialog.
package com.facebook.android;

public class DialogError extends Throwable {
	public DialogError(String message) {
		super(message);
	}
}
