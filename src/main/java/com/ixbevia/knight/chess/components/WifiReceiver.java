/*
 * Suspends and restores the logged-in session in SettingsModel as Wi-Fi connectivity changes. When
 * the supplicant reports a disconnect, the logged user moves into a temporary slot and a toast is
 * shown. When the network state reports a connection, BKCSettingsCall is queued on the shared
 * executor. If a user was stashed, that user is restored with a reconnect toast, so a restore only
 * follows an earlier stash.
 */
package com.ixbevia.knight.chess.components;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.ixbevia.knight.chess.R;
import com.ixbevia.knight.chess.calls.BKCSettingsCall;
import com.ixbevia.knight.chess.model.SettingsModel;
import com.ixbevia.knight.chess.utils.Utils;

public class WifiReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		SettingsModel model = SettingsModel.getInstance(context);
		if (intent.getAction().equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
			boolean connected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
			if (!connected) {
				// Stashes only when someone is logged in, so repeated disconnect broadcasts cannot
				// overwrite a stashed user with null.
				if (model.getLoggedUser() != null) {
					model.setTempLoggedUser(SettingsModel.getInstance(context).getLoggedUser());
					model.setLoggedUser(null);
					Utils.displayToastMessage(context, context.getResources().getString(R.string.unable_to_connect_to_server));
				}
			}
		} else if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
			NetworkInfo netInfo = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			if (netInfo.isConnected()) {
				// Queued on every connected broadcast, whether or not a user is restored.
				BKCSettingsCall task = new BKCSettingsCall(context);
				SettingsModel.EXECUTOR_SERVICE.execute(task);
				if (model.getTempLoggedUser() != null) {
					model.setLoggedUser(model.getTempLoggedUser());
					model.setTempLoggedUser(null);
					Utils.displayToastMessage(context, context.getResources().getString(R.string.reconnect_to_server));
				}
			}
		}
	}
}
