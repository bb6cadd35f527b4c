// Stands in for the GCM client library's base service: the app's GCMIntentService extends it and
// gets registrations and pushed messages through these callbacks.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected void onDeletedMessages(Context context, int total) {
	}

	// true asks for a retry, as the library does
	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	// Only pushed messages come this way in the stand-in; their data keys are the extras.
	@Override
	protected final void onHandleIntent(Intent intent) {
		onMessage(getApplicationContext(), intent);
	}

	// GCMRegistrar calls the service directly, so it gives it the context the system would.
	void attach(Context context) {
		attachBaseContext(context);
	}
}
