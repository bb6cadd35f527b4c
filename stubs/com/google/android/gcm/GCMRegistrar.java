// Stands in for the GCM client library's registrar. GCM itself is gone, so the registration ids
// are made here and pushes come from the portal stand-in (portal.PortalServer) in this JVM.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import portal.PortalServer;

public final class GCMRegistrar {

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	// registration id -> application context of the app that holds it
	private static final Map<String, Context> devices = new ConcurrentHashMap<String, Context>();

	private GCMRegistrar() {
	}

	// Any host running this stand-in can take pushes, and the manifest is the app's concern.
	public static void checkDevice(Context context) {
	}

	public static void checkManifest(Context context) {
	}

	public static String getRegistrationId(Context context) {
		return preferences(context).getString(PROPERTY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		final Context app = context.getApplicationContext();
		final String regId = UUID.randomUUID().toString();
		preferences(app).edit().putString(PROPERTY_REG_ID, regId).commit();
		devices.put(regId, app);
		PortalServer.push = GCMRegistrar::deliver;
		post(app, service -> service.onRegistered(app, regId));
	}

	public static void unregister(Context context) {
		final Context app = context.getApplicationContext();
		final String regId = getRegistrationId(app);
		preferences(app).edit().remove(PROPERTY_REG_ID).commit();
		devices.remove(regId);
		post(app, service -> service.onUnregistered(app, regId));
	}

	// A push from the portal: false when the id is not held by an app in this JVM.
	static boolean deliver(String regId, Map<String, String> data) {
		Context app = devices.get(regId);
		if (app == null) {
			return false;
		}
		final Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		for (Map.Entry<String, String> entry : data.entrySet()) {
			intent.putExtra(entry.getKey(), entry.getValue());
		}
		post(app, service -> service.onHandleIntent(intent));
		return true;
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	// Runs a callback on a fresh <package>.GCMIntentService, on the main looper as a push would.
	private static void post(final Context app, final Consumer<GCMBaseIntentService> callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				GCMBaseIntentService service;
				try {
					service = (GCMBaseIntentService) Class.forName(app.getPackageName() + ".GCMIntentService")
							.getDeclaredConstructor().newInstance();
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
				service.attach(app);
				callback.accept(service);
			}
		});
	}
}
