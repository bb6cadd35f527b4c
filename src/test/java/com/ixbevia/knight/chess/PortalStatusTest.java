package com.ixbevia.knight.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import com.ixbevia.knight.chess.model.SettingsModel;

import portal.PortalServer;

// The portal's message at the start, the signed-in user's activity published, and the
// sign-out and back in as Wi-Fi goes and comes back. Alone in its class: auto sign-in runs only
// at the process's first start.
public class PortalStatusTest extends ChessAppTestBase {
	@Test
	public void portalMessageAndPublishedActivity() throws Exception {
		PortalServer.start();
		PortalCalls.register("amra", "\"name\":\"Amra\",\"gender\":\"Female\",\"gcmId\":\"device-amra\"");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("autoLogIn", true).putString("username", "amra").putString("password", "secret1").commit();
		activity = Robolectric.buildActivity(SahMatActivity.class).setup().get();
		waitFor(() -> dialogShown("Welcome to the chess portal."));
		// the players list shows what each player does
		waitFor(() -> PortalCalls.call("GET", "/gcm", null).contains("\"activity\":\"AUTO_SIGN_IN\""));
		assertEquals("amra", SettingsModel.getInstance().getLoggedUser().getUsername());

		activity.sendBroadcast(new Intent(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION).putExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false));
		settle();
		assertNull(SettingsModel.getInstance().getLoggedUser());
		assertEquals("Unable to connect to server", toast());

		// back on Wi-Fi the portal's status is fetched again and the user signed in again
		PortalServer.online = false;
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		activity.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
		waitFor(() -> !SettingsModel.getInstance().getPortalSettings().getOnline());
		PortalServer.online = true;
		assertEquals("amra", SettingsModel.getInstance().getLoggedUser().getUsername());
		assertEquals("Connected to server again", toast());
	}
}
