/*
 * Applies commands from the remote opponent to the shared game held by SahModel. For a MOVE,
 * playMove checks that it belongs to the current game and is the next expected move, and syncs
 * both clocks. It then rebuilds the game's PGN text with the new move appended, parses it against
 * the starting FEN to get a Move, and hands that Move to the activity. A STOP from the opponent
 * ends the game, as an abort when no move has been played yet, otherwise as the opponent's
 * resignation.
 */
package com.ixbevia.knight.chess.plugins;

import android.content.res.Configuration;
import android.view.View;
import android.widget.ImageButton;

import com.ixbevia.knight.chess.R;
import com.ixbevia.knight.chess.common.ChessCommand;
import com.ixbevia.knight.chess.common.CommandType;
import com.ixbevia.knight.chess.components.CustomizeLoadingDialog;
import com.ixbevia.knight.chess.domain.Game;
import com.ixbevia.knight.chess.domain.Move;
import com.ixbevia.knight.chess.model.SahModel;
import com.ixbevia.knight.chess.utils.Utils;
import com.dorvazo.pgnparse.PGNGame;
import com.dorvazo.pgnparse.PGNParser;

public class ChessPlugin {

	/**
	 * Both dialogs are built when the plugin is constructed, so SahModel.context must already be
	 * set by then.
	 */
	protected CustomizeLoadingDialog pDialog = new CustomizeLoadingDialog(SahModel.context, "");
	
	protected CustomizeLoadingDialog waitingForResponseDialog = new CustomizeLoadingDialog(SahModel.context, "");

	protected void playMove(ChessCommand cmd, Boolean currentPlayer) {

		if (CommandType.MOVE.equals(cmd.getType())) {
			try {
				
				Game game = SahModel.getInstance().getGame();
				
				// Commands for any other game id are ignored.
				if (!game.getGameId().equals(cmd.getGameId())) return;
				if (currentPlayer) return;

				// The move id must equal the number of moves already played, e.g. after 3 moves
				// only move id 3 is accepted, so duplicate or out-of-order messages are dropped
				// silently.
				if (game.getMoves().size() != cmd.getMoveId()) return;
				
				if (SahModel.context != null && SahModel.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					SahModel.context.getBkcAdView().hideAd(false);
				}

				// Both clocks are stopped before their times are overwritten with the values
				// carried by the command.
				SahModel.getInstance().getBlackClock().stop();
				SahModel.getInstance().getWhiteClock().stop();
				
				Long whiteClock = currentPlayer ? cmd.getWhiteClock() : cmd.getBlackClock();
				Long blackClock = currentPlayer ? cmd.getBlackClock() : cmd.getWhiteClock();
				
				// Clock times are only applied in games played on the clock; otherwise the clocks
				// just stay stopped.
				if (game.isPlayOnClock()) {
					SahModel.getInstance().getBlackClock().setTime(blackClock);
					SahModel.getInstance().getWhiteClock().setTime(whiteClock);
				}
				
				Utils.vibrate(100);
				
				StringBuffer pgnGameString = new StringBuffer(game.getPgnGameString());
				// Builds the move-number prefix from the zero-based move id: id 0 gives "1. ", an
				// even id such as 4 gives " 3. " (4 / 2 + 1) for White, and an odd id is Black's
				// reply and gets only a space.
				if (cmd.getMoveId() == 0) {
					pgnGameString.append("1. ");
				} else if (cmd.getMoveId() % 2 == 0) {
					pgnGameString.append(" " + (cmd.getMoveId() / 2 + 1) + ". ");
				} else {
					pgnGameString.append(" ");
				}
				pgnGameString.append(cmd.getMove());

				// The whole game is re-parsed from the starting FEN, so a move text that does not
				// parse throws and ends in the unknown-error alert below.
				PGNGame pgnGame = PGNParser.parsePGNGame(pgnGameString.toString(), SahModel.getInstance().getFenString());
				// The new move sits at index moveId in the parsed game, since the ids are
				// zero-based.
				Move move = pgnGame.getMove(cmd.getMoveId()).getMyMove();

				SahModel.context.clearFilters();

				// The pending move is cleared only when the activity reports that the move was
				// played.
				if (SahModel.context.playMove(move)) {
					SahModel.context.setMove(null);
				}
				
			} catch (Exception e) {
				// Nested try, because showing the alert can itself fail, e.g. while the activity
				// is going away.
				try {
					Utils.displayAlertMessage(SahModel.context, SahModel.context.getResources().getString(R.string.unknown_error));
				} catch (Exception e1) {
					// ignore
				}
			}
		} else if (CommandType.STOP.equals(cmd.getType()) && !currentPlayer) {
			try {
				if (!SahModel.context.isFinishing()) {
					Game game = SahModel.getInstance().getGame();
					if (game != null && SahModel.context != null && game.getGameId().equals(cmd.getGameId())) {
						// A stop before any move counts as an abort and sends the user to pick a
						// new game type instead of recording a resignation.
						if (game.getMoves().size() == 0) {
							Utils.displayToastMessage(SahModel.context, SahModel.context.getResources().getString(R.string.the_game_is_aborted));
							Utils.chooseNewGameType(SahModel.context);
							return;
						}
						
						Utils.displayAlertMessage(SahModel.context, cmd.getPlayer().getName() + " " + SahModel.context.getResources().getString(R.string.resigned));
						
						game.setResign(true);
						// The resignation is recorded against player2, the remote side.
						game.resignGame(game.getPlayer2());
						ImageButton buttonPrevious = (ImageButton)SahModel.context.findViewById(R.id.buttonPrevious);
						if (buttonPrevious != null) buttonPrevious.setVisibility(View.INVISIBLE);
					}
				}	
			} catch (Exception e) {
				// ignore
			}
			
		}
		
	}
	
	private String fen;
	
	/**
	 * Getter of the property <tt>fen</tt>
	 * @return  Returns the fen.
	 */
	public String getFen() {
		return fen;
	}

	/**
	 * Setter of the property <tt>fen</tt>
	 * @param fen  The fen to set.
	 */
	public void setFen(String fen) {
		this.fen = fen;
	}
	
}
