package com.ixbevia.knight.chess;

import static org.robolectric.Shadows.shadowOf;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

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

	protected static String http(String method, String path, String json, String auth) throws Exception {
		HttpURLConnection c = (HttpURLConnection)new URL("http://localhost" + path).openConnection();
		c.setRequestMethod(method);
		if(auth != null) {
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.ISO_8859_1)));
		}
		if(json != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			try(OutputStream out = c.getOutputStream()) {
				out.write(json.getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	// Starts the app, registers both players, signs Bob in with his GCM id and Alice in through the app.
	protected void startSignedIn() throws Exception {
		start();
		http("PUT", "/users2/new", "{\"username\":\"alice1\",\"password\":\"secret1\",\"gender\":\"Female\"}", null);
		http("PUT", "/users2/new", "{\"username\":\"bobby1\",\"password\":\"secret2\",\"gender\":\"Male\"}", null);
		http("POST", "/users2", "{}", "bobby1:secret2");
		http("POST", "/gcm", "{\"username\":\"bobby1\",\"gcmId\":\"" + BOB_GCM + "\"}", null);

		menu(4);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, intent).setup().get();
		((EditText)signIn.findViewById(R.id.usernameInputField)).setText("alice1");
		((EditText)signIn.findViewById(R.id.passwordInputField)).setText("secret1");
		signIn.findViewById(R.id.signinbutton).performClick();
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
		http("PUT", "/gcmmessages", "{\"registrationIds\":[\"" + cmd.getGcmIdTo() + "\"],\"base64String\":\"" + data + "\"}", null);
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

	protected static ChessCommand command(com.ixbevia.knight.chess.common.CommandType type, String gameId) {
		ChessCommand cmd = new ChessCommand();
		cmd.setType(type);
		cmd.setGameId(gameId);
		return cmd;
	}

	protected static String toast() {
		return ((TextView)ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
	}

	// A tap on a square, numbered as the board shows it (0 = top left).
	protected void tap(int position) {
		GridView grid = (GridView)activity.findViewById(R.id.gridview);
		grid.performItemClick(null, position, position);
		settle();
	}
}
