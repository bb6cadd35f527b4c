/*
 * Lets the user edit a PGN game and its tag header, then either save it to the games content
 * provider or load it onto the board for analysis. On start, the move text comes from the current
 * SahModel game. The tag text comes from PNGGamesModel's pending tags, or from the game's own tags
 * when none are pending. Saving checks both texts, builds a row with category, combined PGN, FEN
 * and a readable description, asks before replacing a row with the same description, and publishes
 * the game when a user is logged in. Showing parses the game into PNGGamesModel and restarts
 * SahModel in analysis mode.
 */
package com.ixbevia.knight.chess;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.ixbevia.knight.chess.calls.PublishGameCall;
import com.ixbevia.knight.chess.domain.Game;
import com.ixbevia.knight.chess.domain.PNGGame.PNGGames;
import com.ixbevia.knight.chess.enums.NewGame;
import com.ixbevia.knight.chess.model.PNGGamesModel;
import com.ixbevia.knight.chess.model.SahModel;
import com.ixbevia.knight.chess.model.SettingsModel;
import com.ixbevia.knight.chess.utils.ChessUtil;
import com.ixbevia.knight.chess.utils.Utils;
import com.dorvazo.pgnparse.PGNParseException;
import com.dorvazo.pgnparse.PGNParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Map;

public class AddPGNGameActivity extends Activity {

	/**
	 * Holds this activity so the anonymous listeners can use it as a Context and call finish on
	 * it.
	 */
	private AddPGNGameActivity context;
	Cursor cursor = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.addpnggame);
		final EditText addGame = (EditText) findViewById(R.id.add_game);
		final EditText add_game_title = (EditText) findViewById(R.id.add_game_title);
		Button add_game_button = (Button) findViewById(R.id.add_game_button);
		Button show_game_button = (Button) findViewById(R.id.show_game_button);
		
		Map<String, String> tags;
		
		// Pending tags in PNGGamesModel take priority. They are set by the show button and cleared
		// after a save, so a fresh open after saving falls back to the current game's tags.
		if(PNGGamesModel.getInstance().getTags() != null) {
			tags = PNGGamesModel.getInstance().getTags();
		} else {
			tags = SahModel.getInstance().getGame().getTags();
		}
		
		addGame.setText(SahModel.getInstance().getGame().getPgnGameString());
		
		// Rebuilds the header as one PGN tag pair per line, in the map's key order; key Event with
		// value Open gives [Event "Open"] followed by a newline.
		StringBuffer tagSaveString = new StringBuffer();
		for(String key : tags.keySet()) {
			tagSaveString.append("[" + key + " \"" + tags.get(key) + "\"]\n");
		}
		
		// Drops the final newline left by the loop; with no tags the buffer stays empty and
		// nothing is cut.
		if(tagSaveString.toString().contains("]")) {
			tagSaveString = new StringBuffer(tagSaveString.substring(0, tagSaveString.length() - 1));
		}
		
		add_game_title.setText(tagSaveString);
		
		add_game_button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					// Checks the tag text first so bad tags get their own message and nothing is
					// stored; the parsed result is not used here.
					PGNParser.parseTags(add_game_title.getText().toString());
				} catch(PGNParseException e) {
					Utils.displayToastMessage(context, context.getResources()
							.getString(R.string.error_parsing_tags));
					return;
				}
				String tagString = add_game_title.getText().toString();
				final ContentValues values = new ContentValues();
				// Saved games always go into category 0, the same category searched for duplicates
				// below.
				values.put("category",
						ChessUtil.getCategoryName(0));
				// The stored PGN joins the tag header and the move text with a newline, and this
				// combined text is what parsePGNGame checks below.
				values.put("png", tagString + "\n"
						+ addGame.getText().toString());
				values.put("fen", SahModel.getInstance().getFenString());
				// Add one more value for the description column
				tagString = tagString.replace("[", "").replace("]", "")
						.replace("\"", "");

				// Each tag line, with brackets and quotes already stripped, has its first space
				// turned into a colon and space, so [Event "Open"] becomes Event: Open followed by
				// a newline.
				BufferedReader br = new BufferedReader(new StringReader(
						tagString));
				String line;
				final StringBuffer stringBuffer = new StringBuffer();
				try {
					while ((line = br.readLine()) != null) {
						line = line.replaceFirst("[ ]", ": ");
						stringBuffer.append(line + "\n");
					}
				} catch (IOException e1) {
					// do nothing
				}
				final String description = stringBuffer.toString();
				// Quotes doubled so the description is safe inside an SQL string literal
				final String escapedDescription = description.replace("'", "''");

				// The stored description keeps single quotes as typed; only the query and delete
				// strings use the escaped copy.
				values.put("description", description);

				try {
					// Parsing checks the combined PGN against the current FEN; any exception in
					// this block, including one from the query or insert, ends in the cannot-parse
					// toast.
					PGNParser.parsePGNGame(values.getAsString("png"), values.getAsString("fen"));
					// Duplicates are rows in category 0 whose description matches exactly.
					Cursor cursor  = PNGGamesModel.getGamesLike("description = '" + escapedDescription + "'", ChessUtil.getCategoryName(0));
					// A match asks before replacing: the replace path deletes every row with this
					// description and then inserts the new one, while cancel leaves the activity
					// open for edits.
					if(cursor.getCount() > 0) {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setMessage(context.getResources().getString(R.string.game_exist_replace)).setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
				            	SahModel.context.getContentResolver().delete(PNGGames.CONTENT_URI, "description = '" + escapedDescription + "'", null);
				            	SahModel.context.getContentResolver().insert(PNGGames.CONTENT_URI, values);	
				            	publishGame(values);
				            	Utils.displayToastMessage(context, context.getResources().getString(R.string.game_inserted_success));
								// Clearing pending tags makes the next opening of this screen use
								// the current game's tags.
								PNGGamesModel.getInstance().setTags(null);
								finish();
							}
						}).setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// User cancelled the dialog
							}
						});
						
						builder.create().show();
					} else {
						SahModel.context.getContentResolver().insert(PNGGames.CONTENT_URI,values);
						publishGame(values);
						Utils.displayToastMessage(context, context.getResources().getString(R.string.game_inserted_success));
						PNGGamesModel.getInstance().setTags(null);
						finish();
					}
					// The cursor is closed right after the dialog is shown, without waiting for
					// the user's choice; the dialog callbacks do not read it.
					cursor.close();
				} catch(Exception e){
					Utils.displayToastMessage(context, context.getResources().getString(R.string.cannot_parse_pgn));
					return;
				}
			}
		});
		show_game_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Parses the move text against the current FEN and parses the tag text, storing
				// both in PNGGamesModel. It then resets the board to that FEN, names the players
				// and loads the parsed moves before finishing and starting analysis mode.
				Runnable run = new Runnable() {
					public void run() {
						try {
							PNGGamesModel.getInstance().setCurrentGame(
									PGNParser.parsePGNGame(
											addGame.getText().toString(),
											SahModel.getInstance().getFenString()));
							PNGGamesModel
							.getInstance()
							.setTags(
									PGNParser.parseTags(add_game_title
											.getText().toString()));
												
							PNGGamesModel
							.getInstance()
							.getCurrentGame()
							.setTags(PNGGamesModel.getInstance().getTags());
							// Player names default to White and Black when the tags lack those
							// keys.
							String white = "White";
							String black = "Black";
							if (PNGGamesModel.getInstance().getCurrentGame().getTags().containsKey("White")) {
								white = PNGGamesModel.getInstance().getCurrentGame().getTags().get("White");
							}
							if (PNGGamesModel.getInstance().getCurrentGame().getTags().containsKey("Black")) {
								black = PNGGamesModel.getInstance().getCurrentGame().getTags().get("Black");
							}
							// getGame is read after the reset, so names and moves go on the game
							// object current at that point.
							SahModel.getInstance().reset(SahModel.getInstance().getFenString());
							Game game = SahModel.getInstance().getGame();
							game.getPlayer1().setName(white);
							game.getPlayer2().setName(black);
							game.setMoves(PNGGamesModel.getInstance().getCurrentGame().toMoves());
							
							context.finish();
							
							SahModel.context.playNewGame(NewGame.ANALIZE, false);
							} catch (Exception e) {
							Utils.displayToastMessage(context, context	.getResources().
									getString(R.string.cannot_parse_pgn));
							return;
						}
					}
				};
				
				// finishGame also receives the runnable; this handler runs it directly only when
				// that call returns true.
				boolean continueFlow = Utils.finishGame(context, false,
						run);
				if (continueFlow) {
					run.run();
				}
			}
		});
	}
	/**
	 * Sends the saved game to the server only when a user is logged in, by running a
	 * PublishGameCall on the shared executor. A category of my_games becomes MyGames- plus the
	 * username, so user k7 gets MyGames-k7; any other category is sent as is. The description sent
	 * is the raw tag text from the title field, not the colon-formatted description stored
	 * locally.
	 */
	private void publishGame(ContentValues values) {
		if(SettingsModel.getInstance(context).getLoggedUser() != null) {
			EditText add_game_title = (EditText) findViewById(R.id.add_game_title);
			com.ixbevia.knight.chess.common.Game publishedGame = new com.ixbevia.knight.chess.common.Game();
			if("my_games".equals(values.getAsString("category"))) {
				publishedGame.setCategory("MyGames" + "-" + SettingsModel.getInstance(context).getLoggedUser().getUsername());
			} else{
				publishedGame.setCategory(values.getAsString("category"));
			}
			publishedGame.setPgn(values.getAsString("png"));
			publishedGame.setFen(values.getAsString("fen"));
			publishedGame.setDescription(add_game_title.getText().toString());
			PublishGameCall call = new PublishGameCall(publishedGame, null, SahModel.context);
			SettingsModel.EXECUTOR_SERVICE.execute(call);
		}
	}

}
