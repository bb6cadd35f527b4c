package com.ixbevia.knight.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.ixbevia.knight.chess.domain.Game;
import com.ixbevia.knight.chess.domain.Move;
import com.ixbevia.knight.chess.enums.NewGame;
import com.ixbevia.knight.chess.model.SahModel;
import com.ixbevia.knight.chess.utils.Utils;

public class ComputerGameTest extends ChessAppTestBase {
	private static int item(int position) {
		return SahModel.getInstance().getItem(position);
	}

	// Starts a game from fen as the start-position editor does, against the computer at a level.
	private Game playComputerFrom(String fen, int level) {
		Utils.chooseNewGameType(activity, fen, "White", "Black", false);
		chooseItem(1);
		chooseItem(level);
		return SahModel.getInstance().getGame();
	}

	// Menu, new game, computer, normal; the engine answers e2-e4 on the board.
	@Test
	public void computerAnswersHumanMove() throws Exception {
		start();
		menu(0);
		chooseItem(1);
		chooseItem(1);
		Game game = SahModel.getInstance().getGame();
		assertEquals(NewGame.COMPUTER, game.getGameType());
		assertEquals("Android (Normal)", ((TextView)activity.findViewById(R.id.textViewBlack)).getText().toString());
		tap(52, 36);
		waitFor(() -> game.getSelectedIndex() == 2);
		Move reply = game.getMoves().get(1);
		assertTrue(Move.isFigureBlack(item(reply.getNewPosition())));
		assertEquals(R.drawable.empty, item(reply.getPosition()));
		assertTrue(game.isWhitePlay());
	}

	// a1=Q (or R) mates; easy and normal search one ply, hard 5000 ms. Losing offers a rematch,
	// which asks for the level again.
	@Test
	public void engineMatesInOneAtEachLevel() throws Exception {
		start();
		for(int level = 0; level < 3; level++) {
			Game game = playComputerFrom("8/8/8/8/8/6k1/p7/7K b - - 0 1", level);
			waitFor(() -> game.getSelectedIndex() == 2);
			assertTrue(game.isSahMat());
			assertEquals("0-1", game.getResult());
			assertTrue(item(56) == R.drawable.bq || item(56) == R.drawable.br);
		}
		Utils.gameFinishedAlert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		settle();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(activity.getString(R.string.computer_device_easy_level),
				((AlertDialog)latestDialog()).getListView().getAdapter().getItem(0).toString());
	}
}
