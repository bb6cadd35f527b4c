/*
 * Static helpers for the chess screen: a promotion-piece picker, dispatch of a move according to
 * the current game type, conversions between board indices, square names, piece letters and
 * drawable ids, an opening lookup against the openings table, and category keys. chooseFigure
 * hands the chosen piece to playMove. playMove reads shared state from the SahModel singleton and
 * its static context, so a game must be loaded first. For Bluetooth and cloud games, an accepted
 * move is sent as a command carrying the move text, move index, game id and both clocks.
 */
package com.ixbevia.knight.chess.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ixbevia.knight.chess.R;
import com.ixbevia.knight.chess.SahMatActivity;
import com.ixbevia.knight.chess.common.ChessCommand;
import com.ixbevia.knight.chess.common.CommandType;
import com.ixbevia.knight.chess.common.User;
import com.ixbevia.knight.chess.domain.DeviceItem;
import com.ixbevia.knight.chess.domain.Game;
import com.ixbevia.knight.chess.domain.Move;
import com.ixbevia.knight.chess.enums.NewGame;
import com.ixbevia.knight.chess.model.PNGGamesModel;
import com.ixbevia.knight.chess.model.SahModel;
import com.ixbevia.knight.chess.model.SettingsModel;
import com.ixbevia.knight.chess.plugins.BluetoothPlugin;
import com.ixbevia.knight.chess.plugins.GCMPlugin;

public class ChessUtil {	
	/**
	 * Offers queen, rook, knight and bishop in the moving piece's colour, stores the chosen
	 * drawable id as the move's derived figure, and then plays the move.
	 */
	public static void chooseFigure(final SahMatActivity activity, final Move move) {
		final DeviceItem[] whiteFigures = {
				new DeviceItem(activity.getResources().getString(R.string.queen), R.drawable.wq),				
				new DeviceItem(activity.getResources().getString(R.string.rock), R.drawable.wr),
				new DeviceItem(activity.getResources().getString(R.string.knight), R.drawable.wn),
				new DeviceItem(activity.getResources().getString(R.string.bishop), R.drawable.wb)};

		final DeviceItem[] blackFigures = {
				new DeviceItem(activity.getResources().getString(R.string.queen), R.drawable.bq),				
				new DeviceItem(activity.getResources().getString(R.string.rock), R.drawable.br),
				new DeviceItem(activity.getResources().getString(R.string.knight), R.drawable.bn),
				new DeviceItem(activity.getResources().getString(R.string.bishop), R.drawable.bb) };

		final DeviceItem[] items = Move.isFigureWhite(move.getFigure()) ? whiteFigures : blackFigures;	
		ListAdapter adapter = new ArrayAdapter<DeviceItem> (
				activity,
				android.R.layout.select_dialog_item,
				android.R.id.text1,
				items){
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				TextView tv = (TextView)v.findViewById(android.R.id.text1);
				tv.setCompoundDrawablesWithIntrinsicBounds(items[position].icon, 0, 0, 0);
				// Converts 5 dp to pixels with rounding; for example, a density of 2.0 gives 10.5,
				// which truncates to 10.
				int dip = (int)(5 * activity.getResources().getDisplayMetrics().density + 0.5f);
				tv.setCompoundDrawablePadding(dip);
				return v;
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getResources().getString(R.string.choose_figure));
		// The dialog cannot be dismissed, so the move only goes on once a piece is picked.
		builder.setCancelable(false);
		builder.setAdapter( adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				move.setDerivedFigure(items[item].icon);
				playMove(activity, move);
			}
		} );


		AlertDialog alert = builder.create();
		alert.show();
	}
	/**
	 * Returns true when the move was taken for the current game type. Human and analysis games
	 * leave validation to the activity, while the other types call move.check() first.
	 */
	public static boolean playMove(SahMatActivity activity, Move move) {
		boolean result = false;
		NewGame gameType = SahModel.getInstance().getGame().getGameType();
		if (NewGame.BLUETOOTH.equals(gameType) || NewGame.CLOUD_GAME.equals(gameType)) {
			if (move.check()) {
				Game game = SahModel.getInstance().getGame();
				// The move is executed on the model first. Both outcomes then replay the model at
				// the selected index, drop the last entry of the move list and toggle the player.
				// Only the branch where isSah is false goes on to play the move on screen and send
				// it.
				move.execute(game.getSelectedIndex(), true);	
				if (move.isSah()) {
					Utils.displayAlertMessage(activity, activity.getResources().getString(R.string.check) + " " +
									activity.getResources().getString(R.string.invalid_move));
					SahModel.getInstance().play(game.getSelectedIndex(), true);
					game.getMoves().remove(game.getMoves().size() - 1);
					game.togglePlayer();
				}else {
					SahModel.getInstance().play(game.getSelectedIndex(), true);
					game.getMoves().remove(game.getMoves().size() - 1);
					game.togglePlayer();
					// The move id is the move count after that removal; for example, 12 remaining
					// moves give id 12.
					move.setMoveId(game.getMoves().size());
					SahModel.context.clearFilters();
					if (SahModel.context.playMove(move)) {
						SahModel.context.setMove(null);
					}
					ChessCommand cmd = new ChessCommand();
					cmd.setType(CommandType.MOVE);		
					cmd.setMove(move.getPGNMove());
					cmd.setMoveId(move.getMoveId());
					cmd.setGameId(game.getGameId());
					cmd.setWhiteClock(SahModel.getInstance().getWhiteClock().elapsedTime());
					cmd.setBlackClock(SahModel.getInstance().getBlackClock().elapsedTime());
					// Cloud commands also carry the sender's and the opponent's ids and go through
					// the GCM plugin; Bluetooth commands carry no ids.
					if (NewGame.CLOUD_GAME.equals(gameType)) {					
						cmd.setGcmIdFrom(getUser().getGcmId());
						cmd.setGcmIdTo(game.getPlayer2().getGcmId());
						GCMPlugin.getInstance().sendCommand(cmd, false);
						if ((SahModel.context != null) && (SahModel.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE))
							SahModel.context.getBkcAdView().requestAd();
					} else if (NewGame.BLUETOOTH.equals(gameType)) {	
						BluetoothPlugin.getInstance().sendCommand(cmd);
						if ((SahModel.context != null) && (SahModel.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE))
							SahModel.context.getBkcAdView().requestAd();
					} 
				}
				// Set whenever check() passed, including the isSah branch.
				result = true;	
			} 
		} else if ((NewGame.HUMAN.equals(gameType) && (activity.playMove(move)))			
				|| ((NewGame.ANALIZE.equals(gameType) && activity.playMove(move)))) {			
			activity.setMove(null);
			result = true;
		} else if ((NewGame.COMPUTER.equals(gameType)) || (NewGame.SOLVE_PROBLEM.equals(gameType))) {
			SahModel.context.clearFilters();	
			if (move.check()) {
				if (activity.playMove(move)){
					activity.setMove(null);
					result = true;					
				}
			} else {				
				Utils.displayAlertMessage(activity, activity.getResources().getString(R.string.invalid_move));													
			}
		}
		return result;
	}	
	/**
	 * Maps a file letter to a 0-based column; for example, 'e' gives 4. There is no range check.
	 */
	public static int getChessATOI(char alfa) {
		return alfa - 'a';
	}
	public static String getColumnFlag(int col) {
		char column = (char)('a' + col);
		return String.valueOf(column);
	}
	/**
	 * v counts rows from the top, so (4, 6) gives "e2".
	 */
	public static String getChessCoords(int h, int v) {
		char hColumn = (char)('a' + h);
		return new StringBuilder(String.valueOf(hColumn)).append(8 - v).toString();
	}
	/**
	 * Returns the algebraic piece letter regardless of colour. Pawns and unknown ids give an empty
	 * string, matching SAN, which writes no pawn letter.
	 */
	public static String getFigureFlag(int figure) {
		String result = "";
		if ((figure == R.drawable.bb) || (figure == R.drawable.wb))  {
			result = "B";
		}else if ((figure == R.drawable.bq) || (figure == R.drawable.wq)) {
			result = "Q";
		}else if ((figure == R.drawable.wk) || (figure == R.drawable.bk)) {
			result = "K";
		}else if ((figure == R.drawable.bn) || (figure == R.drawable.wn)) {
			result = "N";
		}else if ((figure == R.drawable.br) || (figure == R.drawable.wr)) {
			result = "R";
		}
		return result;
	}
	/**
	 * Letter case encodes colour as in FEN: lowercase for black, uppercase for white, including
	 * pawns.
	 */
	public static String getFigureFANFlag(int figure) {
		String result = "";
		if (figure == R.drawable.bb) {
			result = "b";
		}else if (figure == R.drawable.bq) {
			result = "q";
		}else if (figure == R.drawable.bk) {
			result = "k";
		}else if (figure == R.drawable.bn) {
			result = "n";
		}else if (figure == R.drawable.br) {
			result = "r";
		}else if (figure == R.drawable.bp) {
			result = "p";
		}else if (figure == R.drawable.wb) {
			result = "B";
		}else if (figure == R.drawable.wq) {
			result = "Q";
		}else if (figure == R.drawable.wk) {
			result = "K";
		}else if (figure == R.drawable.wn) {
			result = "N";
		}else if (figure == R.drawable.wr) {
			result = "R";
		}else if (figure == R.drawable.wp) {
			result = "P";
		}
		return result;
	}

	/**
	 * Inverse of getFigureFANFlag. Any other character, such as a FEN digit, gives the
	 * empty-square drawable.
	 */
	public static Integer getFigure(char figure) {
		Integer result = R.drawable.empty;
		if ('b' == figure) {
			result = R.drawable.bb;
		}else if ('q' == figure) {
			result = R.drawable.bq;
		}else if ('k' == figure) {
			result = R.drawable.bk;
		}else if ('n' == figure) {
			result = R.drawable.bn;
		}else if ('r' == figure) {
			result = R.drawable.br;
		}else if ('p' == figure) {
			result = R.drawable.bp;
		}else if ('B' == figure)  {
			result = R.drawable.wb;
		}else if ('Q' == figure) {
			result = R.drawable.wq;
		}else if ('K' == figure) {
			result = R.drawable.wk;
		}else if ('N' == figure) {
			result = R.drawable.wn;
		}else if ('R' == figure) {
			result = R.drawable.wr;
		}else if ('P' == figure) {
			result = R.drawable.wp;
		}
		return result;
	}

	/**
	 * Returns null when a FEN start position is set, when the game has no move text, or when
	 * SQLite throws. Otherwise it returns the description of the first matching opening.
	 */
	public static String getCurrentOpening() {
		String opening = null;
		try {
			if (SahModel.getInstance().getFenString() != null) {
				return null;
			}
			String pgnGame = SahModel.getInstance().getGame().toPGNGame();
			if ((pgnGame == null) || (pgnGame.length() == 0)) {
				return null;
			}
			// quotes are doubled so the game text stays a single SQL literal
			String escaped = pgnGame.replace("'", "''");
			// An exact match on the full move text is tried first.
			Cursor c = PNGGamesModel.getOpeningsWhere("png = '" + escaped + "'");
			if (!c.moveToFirst()) {
				c.close();
				// If there is no exact match, the first row whose move text contains the game's
				// text is used instead.
				c = PNGGamesModel.getOpeningsWhere("png like '%" + escaped + "%'");				
			}				
			if (c.moveToFirst()) {			
				opening = c.getString(c.getColumnIndex("description"));				
			}
			c.close();
		} catch (SQLiteException e) {
			
		}
		return opening;
	}
	public static void displayCurrentOpening() {		
		String opening = getCurrentOpening();
		if (opening != null) {
			if (SahModel.context.getEvalTextView() != null)
				SahModel.context.getEvalTextView().setText(opening);
		}		
	}
	/**
	 * Maps a category number from 0 to 6 to its key; any other value gives an empty string.
	 */
	public static String getCategoryName(int category) {
		String categoryName = "";
		if (category == 0) {
			categoryName = "my_games";
		} else if (category == 1) {
			categoryName = "games_collection";
		} else if (category == 2) {
			categoryName = "my_online_games";
		} else if (category == 3) {
			categoryName = "chess_cloud";
		} else if (category  == 4) {						
			categoryName = "online_games_collection";
		} else if (category  == 5) {						
			categoryName = "problems";
		} else if (category  == 6) {						
			categoryName = "openings";
		} 
		return categoryName;
	}
	/**
	 * Clouds games read the sender's id from this user, so a user must be logged in before a cloud
	 * move is sent.
	 */
	public static User getUser() {
		return SettingsModel.getInstance().getLoggedUser();
	}
}
