/*
 * Plays a full online game in which the app is Alice and Bob is simulated over the portal's
 * message queue: bobSends pushes a command to Alice's GCM id, and bobReceives takes the next
 * command the app sent to Bob. The steps must run in this order (invitation, acceptance, moves,
 * chat, resignation, rematch). Each bobReceives consumes exactly one queued command, so an extra
 * or missing send on either side shifts every later assertion.
 */
package com.ixbevia.knight.chess;

import static org.junit.Assert.*;

import org.junit.Test;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixbevia.knight.chess.common.ChessCommand;
import com.ixbevia.knight.chess.common.CommandType;
import com.ixbevia.knight.chess.components.ChatDialog;
import com.ixbevia.knight.chess.domain.Game;
import com.ixbevia.knight.chess.enums.NewGame;
import com.ixbevia.knight.chess.model.ChatModel;
import com.ixbevia.knight.chess.model.SahModel;

/** Alice invites Bob over Google Cloud, they move and chat, she resigns and asks a rematch. */
public class CloudGameTest extends CloudTestBase {

	@Test
	public void playsOnlineGameAgainstSecondPlayer() throws Exception {
		startSignedIn();

		// New game, play online: Bob is listed and tapped
		menu(0);
		// The current dialog is kept so the wait below can tell when the player list has replaced
		// it.
		Dialog choices = latestDialog();
		chooseItem(2);
		waitFor(() -> latestDialog() != choices);
		ListView players = ((AlertDialog)latestDialog()).getListView();
		View row = players.getAdapter().getView(0, null, players);
		assertEquals("bobby1\n[1200.0 / 0]", ((TextView)row.findViewById(R.id.nameTextView)).getText().toString());
		chooseItem(0);
		ChessCommand request = bobReceives();
		assertEquals(CommandType.NEW_GAME_REQUEST, request.getType());
		assertEquals("alice1", request.getPlayer().getName());

		// Bob's acceptance reuses the request's game id, and every later command from Bob carries
		// that same id.
		bobSends(command(CommandType.NEW_GAME_ACCEPTANCE, request.getGameId(), bob()));
		Game game = SahModel.getInstance().getGame();
		assertEquals(NewGame.CLOUD_GAME, game.getGameType());
		// Player 1, the inviter Alice, is white and so makes the first move.
		assertTrue(game.getPlayer1().isWhitePlayer());
		assertEquals("Request accepted", toast());

		// e2-e4, then Bob's e5
		tap(52);
		// Cells count from a8 row by row, so 52 = 6*8+4 is e2 and 36 = 4*8+4 is e4.
		tap(36);
		ChessCommand sent = bobReceives();
		assertEquals("e4", sent.getMove());
		// Alice's first move carries id 0, so Bob's reply is numbered 1.
		assertEquals(0, (int)sent.getMoveId());
		ChessCommand move = command(CommandType.MOVE, request.getGameId(), null);
		move.setMove("e5");
		move.setMoveId(1);
		move.setWhiteClock(0L);
		move.setBlackClock(0L);
		bobSends(move);
		assertEquals("1. e4 e5", game.getPgnGameString());

		// a chat line each way
		activity.findViewById(R.id.buttonNext).performClick();
		ChatDialog chat = (ChatDialog)latestDialog();
		((EditText)chat.findViewById(R.id.messageInputField)).setText("hi bob");
		chat.findViewById(R.id.sendMessageButton).performClick();
		assertEquals("hi bob", bobReceives().getMessage());
		ChessCommand line = command(CommandType.CHAT_MESSAGE, request.getGameId(), bob());
		line.setMessage("hi alice");
		bobSends(line);
		assertEquals(2, ChatModel.getInstance().getAdapter().getCount());
		assertFalse(ChatModel.getInstance().getAdapter().getItem(1).left);
		assertEquals("hi alice", toast());

		// Alice resigns: Bob is told, the game is published with its result
		activity.findViewById(R.id.buttonPrevious).performClick();
		((AlertDialog)latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Let the resign confirmation run before Bob's queue is read.
		settle();
		assertEquals(CommandType.STOP, bobReceives().getType());
		// The result is published in the background, so this polls until the game reports it.
		waitFor(game::getPublished);

		// the finished game offers a rematch, which invites Bob again
		tap(0);
		((AlertDialog)latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The rematch choice sends its invitation only after the looper has run.
		settle();
		assertEquals(CommandType.NEW_GAME_REQUEST, bobReceives().getType());
	}
}
