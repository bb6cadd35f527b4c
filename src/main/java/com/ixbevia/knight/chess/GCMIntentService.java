/*
 * Handles Google Cloud Messaging callbacks for the app. On registration or unregistration it
 * stores or clears the GCM id on the logged-in user from SettingsModel, then sends that user to
 * the server through a GCMCall on the shared executor. An incoming message carries a Base64
 * payload under the bkcdata extra. That payload is decoded into an object and rebroadcast with
 * RECEIVE_MESSAGE_ACTION, with the object under EXTRA_MESSAGE. Errors and deleted-message notices
 * are only logged.
 */
package com.ixbevia.knight.chess;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixbevia.knight.chess.calls.GCMCall;
import com.ixbevia.knight.chess.common.User;
import com.ixbevia.knight.chess.common.utils.Utils;
import com.ixbevia.knight.chess.model.SettingsModel;
import com.google.android.gcm.GCMBaseIntentService;

import java.io.Serializable;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {

	@SuppressWarnings("hiding")
	private static final String TAG = "GCMIntentService";
	public static final String RECEIVE_MESSAGE_ACTION = "com.ixbevia.knight.chess.RECEIVE_MESSAGE";
	public static final String EXTRA_MESSAGE = "message";

	public GCMIntentService() {
		// Passes the project id to the superclass as the sender id that registration uses.
		super(Utils.PROJECT_ID);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		User user = SettingsModel.getInstance().getLoggedUser();
		user.setGcmId(registrationId);
		GCMCall call = new GCMCall(user, this);
		SettingsModel.EXECUTOR_SERVICE.execute(call);
		Log.i(TAG, "Device registered: regId = " + registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		User user = SettingsModel.getInstance().getLoggedUser();
		user.setGcmId(null);
		GCMCall call = new GCMCall(user, this);
		SettingsModel.EXECUTOR_SERVICE.execute(call);
		Log.i(TAG, "Device unregistered");
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.i(TAG, "Received message");
		String base64string = intent.getStringExtra("bkcdata");
		// The decoded payload must be Serializable, because the cast fails otherwise and the
		// object is put into the intent as a Serializable extra.
		Serializable obj = (Serializable) com.ixbevia.knight.chess.utils.Utils.base64StringToObject(base64string);
		receiveMessage(context, obj);
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		Log.i(TAG, "Received deleted messages notification");
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.i(TAG, "Received error: " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		// log message
		Log.i(TAG, "Received recoverable error: " + errorId);
		// The superclass result decides whether the library retries after this error.
		return super.onRecoverableError(context, errorId);
	}

	/**
	 * Broadcasts an object received from the server to the rest of the app.
	 */
	static void receiveMessage(Context context, Serializable object) {
		// Receivers must listen for RECEIVE_MESSAGE_ACTION and read the object from EXTRA_MESSAGE.
		Intent intent = new Intent(RECEIVE_MESSAGE_ACTION);
		intent.putExtra(EXTRA_MESSAGE, object);
		context.sendBroadcast(intent);
	}
}
