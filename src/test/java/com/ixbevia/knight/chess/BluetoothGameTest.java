package com.ixbevia.knight.chess;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.Collections;
import java.util.Date;
import java.util.UUID;

import org.junit.Test;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.ixbevia.knight.chess.common.ChessCommand;
import com.ixbevia.knight.chess.common.CommandType;
import com.ixbevia.knight.chess.common.Player;
import com.ixbevia.knight.chess.components.ChatDialog;
import com.ixbevia.knight.chess.domain.Game;
import com.ixbevia.knight.chess.enums.NewGame;
import com.ixbevia.knight.chess.model.ChatModel;
import com.ixbevia.knight.chess.model.SahModel;

/** The app hosts a Bluetooth game against a paired phone played by the test. */
public class BluetoothGameTest extends BluetoothPeerBase {
	@Test
	public void hostsGameAgainstPairedPhone() throws Exception {
		start();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice peer = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(peer).setName("Peer phone");
		shadowOf(adapter).setBondedDevices(Collections.singleton(peer));

		// New game, Bluetooth host: the app asks to turn Bluetooth on, then lists the paired phone
		menu(0);
		chooseItem(3);
		Intent enable = shadowOf(activity).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
		shadowOf(adapter).setEnabled(true);
		shadowOf(activity).receiveResult(enable, Activity.RESULT_OK, null);
		settle();
		assertEquals("Peer phone\n00:11:22:33:44:55", ((AlertDialog)latestDialog()).getListView().getAdapter().getItem(0).toString());
		// the shadow gives every device the same socket: its far ends are the peer's
		peerOn(peer.createRfcommSocketToServiceRecord(UUID.randomUUID()));
		chooseItem(0);

		// connected: the app invites, the peer accepts and the app plays white
		ChessCommand request = peerReads();
		assertEquals(CommandType.NEW_GAME_REQUEST, request.getType());
		assertTrue(request.getPlayer().isWhitePlayer());
		peerSends(command(CommandType.NEW_GAME_ACCEPTANCE, request.getGameId(), new Player("Peer phone")), () -> NewGame.BLUETOOTH.equals(SahModel.getInstance().getGame().getGameType()));
		Game game = SahModel.getInstance().getGame();
		assertTrue(game.getPlayer1().isWhitePlayer());

		// a frame that holds no command is passed over
		peerSends(new Date(), () -> true);

		// e2-e4, then the peer's e5
		tap(52);
		tap(36);
		assertEquals("e4", peerReads().getMove());
		ChessCommand move = command(CommandType.MOVE, request.getGameId(), null);
		move.setMove("e5");
		move.setMoveId(1);
		move.setWhiteClock(0L);
		move.setBlackClock(0L);
		peerSends(move, () -> game.getMoves().size() == 2);
		assertEquals("1. e4 e5", game.getPgnGameString());

		// a chat line each way; the app's own line shows once it is written
		activity.findViewById(R.id.buttonNext).performClick();
		ChatDialog chat = (ChatDialog)latestDialog();
		((EditText)chat.findViewById(R.id.messageInputField)).setText("hi peer");
		chat.findViewById(R.id.sendMessageButton).performClick();
		assertEquals("hi peer", peerReads().getMessage());
		ChessCommand line = command(CommandType.CHAT_MESSAGE, null, new Player("Peer phone"));
		line.setMessage("hi host");
		peerSends(line, () -> ChatModel.getInstance().getAdapter().getCount() == 2);

		// the app resigns: the peer is told and wins
		activity.findViewById(R.id.buttonPrevious).performClick();
		((AlertDialog)latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(CommandType.STOP, peerReads().getType());
		assertSame(game.getPlayer2(), game.getWinner());
	}
}
