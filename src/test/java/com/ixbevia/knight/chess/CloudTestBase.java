package com.ixbevia.knight.chess;

import static com.ixbevia.knight.chess.PortalCalls.register;

import java.util.ArrayList;
import java.util.List;

import com.ixbevia.knight.chess.common.ChessCommand;
import com.ixbevia.knight.chess.common.Player;
import com.ixbevia.knight.chess.model.SettingsModel;
import com.ixbevia.knight.chess.utils.Utils;

import portal.PortalServer;

/**
 * The app signed in as alice1 with Google Cloud on, and a second player, bobby1, who is just
 * another HTTP client of the portal stand-in.
 */
public abstract class CloudTestBase extends ChessAppTestBase {
	protected static final String BOB_GCM = "bob-gcm-id";
	private final List<ChessCommand> bobInbox = new ArrayList<ChessCommand>();

	// Starts the app, registers both players (Bob with his GCM id) and signs Alice in through the app.
	protected void startSignedIn() throws Exception {
		start();
		register("alice1", "\"gender\":\"Female\"");
		register("bobby1", "\"gender\":\"Male\",\"gcmId\":\"" + BOB_GCM + "\"");
		signIn("alice1", "secret1");
		waitFor(() -> SettingsModel.getInstance().getLoggedUser() != null && SettingsModel.getInstance().getLoggedUser().getGcmId() != null);
		settle();
	}

	protected static Player bob() {
		Player bob = new Player("bobby1");
		bob.setGcmId(BOB_GCM);
		return bob;
	}

	// Bob sends a command to the app through the portal.
	protected void bobSends(ChessCommand cmd) throws Exception {
		cmd.setGcmIdFrom(BOB_GCM);
		cmd.setGcmIdTo(SettingsModel.getInstance().getLoggedUser().getGcmId());
		String data = Utils.objectToBase64String(cmd).replace("\n", "\\n");
		PortalCalls.call("PUT", "/gcmmessages", "{\"registrationIds\":[\"" + cmd.getGcmIdTo() + "\"],\"base64String\":\"" + data + "\"}");
		settle();
	}

	// The next command the app sent to Bob.
	protected ChessCommand bobReceives() {
		waitFor(() -> {
			for(String data : PortalServer.takeMessages(BOB_GCM)) {
				bobInbox.add((ChessCommand)Utils.base64StringToObject(data));
			}
			return !bobInbox.isEmpty();
		});
		return bobInbox.remove(0);
	}
}
