package com.ixbevia.knight.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import com.ixbevia.knight.chess.common.BKCSettings;
import com.ixbevia.knight.chess.model.SettingsModel;

import portal.PortalServer;

// The portal's status as the app reads it at the start: offline blocks the portal's screens, and
// its message is shown once for each time the portal (re)starts.
public class PortalRulesTest extends ChessAppTestBase {
	@After
	public void portalBackOnline() {
		PortalServer.online = true;
		PortalServer.infoMessage = "Welcome to the chess portal.";
	}

	@Test
	public void offlinePortalBlocksProfileAndHighscore() throws Exception {
		PortalServer.online = false;
		PortalServer.infoMessage = "Down for maintenance.";
		start();
		waitFor(() -> dialogShown("Down for maintenance."));
		menu(5);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("The portal is offline.", toast());
		menu(4);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("The portal is offline.", toast());
	}

	@Test
	public void portalMessageShownOncePerPortalStart() throws Exception {
		start();
		waitFor(() -> dialogShown("Welcome to the chess portal."));
		// the board opened again on the same portal: its new message is not shown
		PortalServer.infoMessage = "Tournament tonight.";
		BKCSettings before = SettingsModel.getInstance().getPortalSettings();
		activity = Robolectric.buildActivity(SahMatActivity.class).setup().get();
		waitFor(() -> SettingsModel.getInstance().getPortalSettings() != before);
		settle();
		assertFalse(dialogShown("Tournament tonight."));
		// the portal restarted
		start();
		waitFor(() -> dialogShown("Tournament tonight."));
	}
}
