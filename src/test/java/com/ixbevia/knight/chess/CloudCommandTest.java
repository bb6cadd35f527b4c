package com.ixbevia.knight.chess;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixbevia.knight.chess.common.ChessCommand;
import com.ixbevia.knight.chess.common.CommandType;
import com.ixbevia.knight.chess.common.Player;
import com.ixbevia.knight.chess.domain.Game;
import com.ixbevia.knight.chess.enums.NewGame;
import com.ixbevia.knight.chess.model.SahModel;

/** How the app, invited by Bob, handles each ChessCommand type that reaches it over Google Cloud. */
public class CloudCommandTest extends CloudTestBase {

	private void request(String gameId) throws Exception {
		Player bob = bob();
		bob.setWhitePlayer(true);
		ChessCommand request = command(CommandType.NEW_GAME_REQUEST, gameId, bob);
		request.setGameDuration(10);
		request.setPlayOnClock(true);
		bobSends(request);
	}

	private void bobMoves(String san, int moveId, String gameId) throws Exception {
		ChessCommand move = command(CommandType.MOVE, gameId, null);
		move.setMove(san);
		move.setMoveId(moveId);
		move.setWhiteClock(300000L);
		move.setBlackClock(1000L);
		bobSends(move);
	}

	private void answer(int button) {
		((AlertDialog)latestDialog()).getButton(button).performClick();
		settle();
	}

	@Test
	public void handlesInvitationsMovesAndStops() throws Exception {
		startSignedIn();

		// declined: Bob gets the declination for his game
		request("g1");
		answer(DialogInterface.BUTTON_NEGATIVE);
		ChessCommand reply = bobReceives();
		assertEquals(CommandType.NEW_GAME_DECLINATION, reply.getType());
		assertEquals("g1", reply.getGameId());
		assertEquals(BOB_GCM, reply.getGcmIdTo());

		// accepted: Alice plays black on Bob's terms; a stop before any move aborts the game
		request("g2");
		answer(DialogInterface.BUTTON_POSITIVE);
		reply = bobReceives();
		assertEquals(CommandType.NEW_GAME_ACCEPTANCE, reply.getType());
		assertEquals("alice1", reply.getPlayer().getName());
		Game game = SahModel.getInstance().getGame();
		assertEquals(NewGame.CLOUD_GAME, game.getGameType());
		assertFalse(game.getPlayer1().isWhitePlayer());
		assertEquals(10, (int)game.getGameDuration());
		bobSends(command(CommandType.STOP, "g2", null));
		assertEquals("The game is aborted.", toast());
		assertTrue(((AlertDialog)latestDialog()).getListView().getAdapter().getCount() > 2);

		// moves of another game or out of turn are dropped; Bob's clocks are taken seat for seat
		request("g3");
		answer(DialogInterface.BUTTON_POSITIVE);
		bobReceives();
		game = SahModel.getInstance().getGame();
		bobMoves("e4", 0, "g2");
		bobMoves("e4", 1, "g3");
		assertEquals(0, game.getMoves().size());
		bobMoves("e4", 0, "g3");
		assertEquals("1. e4", game.getPgnGameString());
		// Bob's time stands, Alice's runs on from what Bob's message gave her
		assertEquals(300000L, SahModel.getInstance().getBlackClock().elapsedTime());
		long alice = SahModel.getInstance().getWhiteClock().elapsedTime();
		assertTrue(alice >= 1000L && alice < 300000L);

		// Alice's e7-e5 on the turned board, then Bob's Nf3
		tap(63 - 12);
		tap(63 - 28);
		reply = bobReceives();
		assertEquals("e5", reply.getMove());
		assertEquals(1, (int)reply.getMoveId());
		bobMoves("Nf3", 2, "g3");
		assertEquals("1. e4 e5 2. Nf3", game.getPgnGameString());


		// Bob resigns: Alice wins and the game is published with its result; she may share it
		bobSends(command(CommandType.STOP, "g3", bob()));
		assertEquals("bobby1 resigned", ((TextView)((ViewGroup)latestDialog().findViewById(android.R.id.custom)).getChildAt(0)).getText().toString());
		assertSame(game.getPlayer1(), game.getWinner());
		waitFor(game::getPublished);
		String published = PortalCalls.call("GET", "/games?page=0&pageSize=10&pgnFile=Chess%20Cloud", null);
		assertTrue(published, published.contains("\"key\":\"g3\"") && published.contains("\"result\":\"0-1\""));
		tap(0);
		answer(DialogInterface.BUTTON_NEGATIVE);
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("http://localhost/?gameId=g3", share.getStringExtra(Intent.EXTRA_TEXT));

		// a declination of Alice's own invitation
		bobSends(command(CommandType.NEW_GAME_DECLINATION, null, null));
		assertEquals("Request declined", toast());
	}
}
