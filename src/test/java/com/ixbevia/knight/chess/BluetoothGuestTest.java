/*
 * Drives the app as a Bluetooth guest, with the test playing the host phone on the far ends of the
 * app's socket. The app is told to listen, the test connects through the listening socket's
 * shadow, and then sends commands with peerSends and reads the replies with peerReads. The steps
 * depend on each other in order: the connection, a declined invitation, an accepted one, a move
 * and a resignation. Throughout, the app's state is checked through the SahModel singleton and the
 * dialog shown last.
 */
package com.ixbevia.knight.chess;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixbevia.knight.chess.common.ChessCommand;
import com.ixbevia.knight.chess.common.CommandType;
import com.ixbevia.knight.chess.common.Player;
import com.ixbevia.knight.chess.domain.Game;
import com.ixbevia.knight.chess.enums.NewGame;
import com.ixbevia.knight.chess.model.SahModel;
import com.ixbevia.knight.chess.plugins.BluetoothPlugin;

/** The app as Bluetooth guest: a host phone, played by the test, connects and invites it. */
public class BluetoothGuestTest extends BluetoothPeerBase {
	@Test
	public void answersInvitationsAndPlaysAsGuest() throws Exception {
		start();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		BluetoothDevice host = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
		shadowOf(host).setName("Host phone");
		Player hostPlayer = new Player("Host phone");
		hostPlayer.setWhitePlayer(true);

		// New game, Bluetooth guest: the app listens and waits
		menu(0);
		chooseItem(4);
		assertEquals(activity.getString(R.string.waiting_for_player) + "\n", dialogText());
		// The listening server socket is reached by reflection through the service's accept
		// thread, and deviceConnected on its shadow returns the socket the app receives, whose far
		// ends peerOn takes.
		Object listener = ReflectionHelpers.getField(BluetoothPlugin.getInstance().getService(), "acceptThread");
		BluetoothServerSocket server = ReflectionHelpers.getField(listener, "serverSocket");
		peerOn(shadowOf(server).deviceConnected(host));
		// dialogText gives an empty string while no dialog is showing, so the wait keeps polling
		// until the connected message appears.
		waitFor(() -> dialogText().startsWith("Connected to Host phone!"));

		// declined: the host is told and the app waits for the next invitation
		peerSends(command(CommandType.NEW_GAME_REQUEST, "b1", hostPlayer), () -> latestDialog() instanceof AlertDialog);
		((AlertDialog)latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// settle lets the app's executors finish writing the declination before peerReads looks
		// for it.
		settle();
		assertEquals(CommandType.NEW_GAME_DECLINATION, peerReads().getType());
		assertEquals(activity.getString(R.string.waiting_for_player) + "\n", dialogText());

		// accepted: the app plays black and answers with its own player
		ChessCommand request = command(CommandType.NEW_GAME_REQUEST, "b2", hostPlayer);
		// A duration of 5 is set here so the later check shows that the game takes its length from
		// the host's request.
		request.setGameDuration(5);
		peerSends(request, () -> latestDialog() instanceof AlertDialog);
		((AlertDialog)latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		ChessCommand reply = peerReads();
		assertEquals(CommandType.NEW_GAME_ACCEPTANCE, reply.getType());
		assertEquals("b2", reply.getGameId());
		assertFalse(reply.getPlayer().isWhitePlayer());
		Game game = SahModel.getInstance().getGame();
		assertEquals(NewGame.BLUETOOTH, game.getGameType());
		assertEquals(5, (int)game.getGameDuration());

		// the host's move is played; its resignation ends the game for the app
		ChessCommand move = command(CommandType.MOVE, "b2", hostPlayer);
		move.setMove("d4");
		// Move id 0 is the opening move, and the host plays white, so d4 starts the game.
		move.setMoveId(0);
		move.setWhiteClock(0L);
		move.setBlackClock(0L);
		peerSends(move, () -> game.getMoves().size() == 1);
		assertEquals("1. d4", game.getPgnGameString());
		peerSends(command(CommandType.STOP, "b2", hostPlayer), () -> game.getWinner() != null);
		// The resignation text is read from the first child of the dialog's custom view.
		assertEquals("Host phone resigned", ((TextView)((ViewGroup)latestDialog().findViewById(android.R.id.custom)).getChildAt(0)).getText().toString());
		assertSame(game.getPlayer1(), game.getWinner());
	}
}
