/*
 * Lists chess games and problems, either from a local database cursor filtered by search text and
 * category or from online collections fetched one page at a time. The category spinner picks the
 * source. Offline categories requery PNGGamesModel with a LIKE filter and wrap the result in a
 * PGNGameAdapter. Online categories run BKCCategoriesCall or BKCGamesCall on
 * SettingsModel.EXECUTOR_SERVICE, and the public populateCategories and addGames fill the online
 * lists. Tapping or long-pressing a row reads fen and pgn from whichever adapter is active and
 * passes them to solveProblem or showGame, which close this screen and drive SahModel.context. The
 * search text and selected category live in the PNGGamesModel singleton, so they persist between
 * visits.
 */
package com.ixbevia.knight.chess;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixbevia.knight.chess.adapters.PGNGameAdapter;
import com.ixbevia.knight.chess.calls.BKCCategoriesCall;
import com.ixbevia.knight.chess.calls.BKCGamesCall;
import com.ixbevia.knight.chess.common.BKCCategory;
import com.ixbevia.knight.chess.common.Game;
import com.ixbevia.knight.chess.common.User;
import com.ixbevia.knight.chess.enums.NewGame;
import com.ixbevia.knight.chess.model.PNGGamesModel;
import com.ixbevia.knight.chess.model.SahModel;
import com.ixbevia.knight.chess.model.SettingsModel;
import com.ixbevia.knight.chess.utils.ChessUtil;
import com.ixbevia.knight.chess.utils.Utils;
import com.dorvazo.pgnparse.PGNGame;
import com.dorvazo.pgnparse.PGNParser;

import java.util.List;

public class PGNGameActivity extends Activity {

	/**
	 * Holds the latest offline query result. Each requery closes the previous cursor first, and
	 * onDestroy closes the last one.
	 */
	private Cursor cursor = null;
	/**
	 * Kept as a field so the anonymous listeners and runnables can pass this activity as their
	 * context.
	 */
	private PGNGameActivity context;
	private PGNGameAdapter offlineGamesAdapter;
	/**
	 * Rebuilt by initOnlineAdapter for each online source; addGames appends rows to it.
	 */
	private ArrayAdapter<Game> onlineGamesAdapter;
	/**
	 * Zero-based page for online requests. initOnlineAdapter resets it to 0 and each request for a
	 * further page advances it by one.
	 */
	private Integer page = 0;
	/**
	 * Rows per online request, also used to tell whether a page came back full. Example: page 0
	 * returns 10 rows, the count 10 equals (0+1)*10, so showing row index 9 requests page 1.
	 */
	private Integer pageSize = 10;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	  	super.onCreate(savedInstanceState);
		this.context = this;
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
	  	setContentView(R.layout.pgngames);
		
	  	// Placeholder shown while the search box is empty. The text watcher ignores it, so it is
	  	// never searched for.
	  	final String search_autocomplete = this.context.getResources().getString(R.string.search_autocomplete);
		final ListView gamesList = (ListView)findViewById(R.id.gamesList);
		Spinner categoryType = (Spinner) findViewById(R.id.categoryType);
		categoryType.setPrompt(getResources().getString(R.string.choose_category));
		final EditText autoCompleteTextView = (EditText)findViewById(R.id.autocomplete_game);
		// The text watcher is attached later, so restoring the stored search or the placeholder
		// here triggers no requery.
		autoCompleteTextView.setText(PNGGamesModel.getInstance().getLastSearch());
		if(autoCompleteTextView.getText().toString().length() == 0) {
			autoCompleteTextView.setText(search_autocomplete);
		}
		// Clears the placeholder on focus and puts it back on blur if the box was left empty.
		autoCompleteTextView.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus && autoCompleteTextView.getText().toString().equals(search_autocomplete)) {
					autoCompleteTextView.setText("");
				} else if(!hasFocus && autoCompleteTextView.getText().toString().length() == 0) {
					autoCompleteTextView.setText(search_autocomplete);
				}
			}
		});
		autoCompleteTextView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String lastSearch = PNGGamesModel.getInstance().getLastSearch();
				// Requeries only when the text differs from the stored search and is not the
				// placeholder, so setting the same text again or showing the placeholder does nothing.
				if(!s.toString().equals(lastSearch) && !s.toString().equals(search_autocomplete)) {
					PNGGamesModel.getInstance().setLastSearch(s.toString());
					if(cursor != null) {
						cursor.close();
					}
					// For problems the stored search is used; it was just set to s, so both
					// branches filter on the same text.
					String cat = ChessUtil.getCategoryName(PNGGamesModel.getInstance().getSelectedCategory());
					if("problems".equals(cat)) {
						cursor = PNGGamesModel.getProblemsLike("description like '%" + escapeLike(PNGGamesModel.getInstance().getLastSearch()) + "%'");
					} else {
						cursor = PNGGamesModel.getGamesLike("description like '%" + escapeLike(s.toString()) + "%'", ChessUtil.getCategoryName(PNGGamesModel.getInstance().getSelectedCategory()));
					}
					// A new adapter is created for each accepted change, but offlineGamesAdapter
					// still refers to the earlier one.
					gamesList.setAdapter(new PGNGameAdapter(context, cursor));
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		// The position in this array is the category index that ChessUtil.getCategoryName turns
		// into a name such as "problems" or "chess_cloud".
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, 
		       R.array.category_type, 
		       android.R.layout.simple_spinner_item);
		   adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		   categoryType.setAdapter(adapter);
		   // Restores the category chosen on the previous visit.
		   categoryType.setSelection(PNGGamesModel.getInstance().getSelectedCategory());
		   categoryType.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				// Closed before any branch, including the online ones, which do not replace it.
				if(cursor != null) {
					cursor.close();
				}
				PNGGamesModel.getInstance().setSelectedCategory(position);
				String cat = ChessUtil.getCategoryName(position);
				// Only the category list is fetched here; games load once a category is picked in
				// the spinner filled by populateCategories.
				if("online_games_collection".equals(cat)) {
					BKCCategoriesCall call = new BKCCategoriesCall(context);
					SettingsModel.EXECUTOR_SERVICE.execute(call);
				} else {
					Spinner onlineCategoryType = (Spinner)findViewById(R.id.onlineCategoryType);
					// The online category spinner is collapsed to zero height and the search box
					// is restored. Calling setLayoutParams again makes the changed height take
					// effect.
					onlineCategoryType.getLayoutParams().height = 0;
					onlineCategoryType.setLayoutParams(onlineCategoryType.getLayoutParams());
					EditText autocompleteGame = (EditText)findViewById(R.id.autocomplete_game);
					autocompleteGame.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
					autocompleteGame.setLayoutParams(autocompleteGame.getLayoutParams());
					if("chess_cloud".equals(cat)) {
						// initOnlineAdapter resets page to 0 before the call is built, so the
						// first request is always page 0.
						initOnlineAdapter("Chess Cloud", null);
						BKCGamesCall call = new BKCGamesCall(context, "Chess Cloud", null, page, pageSize);
						SettingsModel.EXECUTOR_SERVICE.execute(call);
					} else if("my_online_games".equals(cat)) {
						User user = SettingsModel.getInstance(context).getLoggedUser();
						if(user != null) {
							initOnlineAdapter("MyGames-" + user.getUsername(), user.getUsername());
							BKCGamesCall call = new BKCGamesCall(context, "MyGames-" + user.getUsername(), user.getUsername(), page, pageSize);
							SettingsModel.EXECUTOR_SERVICE.execute(call);
						} else {
							// Without a logged-in user the list is emptied and no request is made.
							initOnlineAdapter("MyGames", null);
						}
					} else {
						if("problems".equals(cat)) {
							cursor = PNGGamesModel.getProblemsLike("description like '%" + escapeLike(PNGGamesModel.getInstance().getLastSearch()) + "%'");
						} else {
							cursor = PNGGamesModel.getGamesLike("description like '%" + escapeLike(PNGGamesModel.getInstance().getLastSearch()) + "%'", cat);
						}
						offlineGamesAdapter = new PGNGameAdapter(context, cursor);
						gamesList.setAdapter(offlineGamesAdapter);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});
		// Initial offline query from the stored search and category. It runs on the main thread
		// before the screen is shown.
		cursor = PNGGamesModel.getGamesLike("description like '%" + escapeLike(PNGGamesModel.getInstance().getLastSearch()) + "%'", ChessUtil.getCategoryName(PNGGamesModel.getInstance().getSelectedCategory()));
		
		// A null or closed cursor closes both this screen and the SahModel.context activity, then
		// starts SahMatActivity again from that activity.
		if (cursor == null || cursor.isClosed()) {
			this.context.finish();
			SahModel.context.finish();
			Intent intent = new Intent();
			intent.setClass(SahModel.context, SahMatActivity.class);
			SahModel.context.startActivity(intent);
		} else {
			// The context menu is registered only when the initial query succeeded.
			registerForContextMenu(gamesList);
			offlineGamesAdapter = new PGNGameAdapter(this.context, cursor);
			gamesList.setAdapter(offlineGamesAdapter);
			gamesList.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					String fen;
					String pgn;
					Integer mateIn = null;
					String cat = ChessUtil.getCategoryName(PNGGamesModel.getInstance().getSelectedCategory());
					// The adapter type tells the source. Cursor rows come from the database, and
					// Game items come from an online list, whose pgn is prefixed with the
					// description line.
					if(adapterView.getAdapter() instanceof PGNGameAdapter) {
						CursorAdapter adapter = (CursorAdapter) adapterView.getAdapter();
						Cursor cursor = adapter.getCursor();
						// The cursor must be moved to the clicked row before reading. The "png"
						// column holds the PGN text.
						cursor.moveToPosition(position);
						fen = cursor.getString(cursor.getColumnIndex("fen"));
						pgn = cursor.getString(cursor.getColumnIndex("png"));
						if(cat.equals("problems")) {
							// mate_in is read only for problems; for other rows mateIn stays null.
							mateIn = cursor.getInt(cursor.getColumnIndex("mate_in"));
						}
					} else {
						ArrayAdapter<Game> adapter = (ArrayAdapter<Game>) gamesList.getAdapter();
						Game game = adapter.getItem(position);
						fen = game.getFen();
						pgn = game.getDescription() + "\n" + game.getPgn();
					}
					if("problems".equals(cat)) {
						solveProblem(fen, mateIn);
					} else {
						showGame(fen, pgn);
					}
				}
			});
		}
	}
	
	/** Doubles single quotes so the search text stays inside the SQL string literal. */
	private static String escapeLike(String text) {
		// Example: O'Neil becomes O''Neil, giving description like '%O''Neil%'. A null search
		// stays null.
		return text == null ? null : text.replace("'", "''");
	}
	
	/**
	 * cat and user are captured so that getView can request later pages for the same source.
	 */
	private void initOnlineAdapter(final String cat, final String user) {
		this.onlineGamesAdapter = new ArrayAdapter<Game>(context,
			    android.R.layout.select_dialog_item, android.R.id.text1) {

				@Override
				public View getView(final int position, View convertView, ViewGroup parent) {
					LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					// A fresh row is inflated on every call; convertView is not reused.
					View view = inflater.inflate(R.layout.game_row, null);
					TextView textViewId = (TextView)view.findViewById(R.id.rowId);
					TextView textView = (TextView)view.findViewById(R.id.rowDesc);
					Game game = onlineGamesAdapter.getItem(position);
					String descString = game.getDescription();
					// Rows are numbered from 1, and the numbers continue across appended pages.
					textViewId.setText((position + 1) + ". "); 
					textView.setText(descString);
					// Reaching the last row of a full page loads the next page, once
					if(position == onlineGamesAdapter.getCount() - 1 && onlineGamesAdapter.getCount() == (page + 1) * pageSize) {
						page++;
						BKCGamesCall call = new BKCGamesCall(context, cat, user, page, pageSize);
						SettingsModel.EXECUTOR_SERVICE.execute(call);
					}
					return view;
				}
		}; 
		// The list is cleared and paging starts again from page 0 before the adapter is attached.
		this.onlineGamesAdapter.clear();
		page = 0;
		ListView gamesList = (ListView)findViewById(R.id.gamesList);
		gamesList.setAdapter(onlineGamesAdapter);
	}
	
	/**
	 * Appends one page of online results. initOnlineAdapter must have run first,
	 * because onlineGamesAdapter is used without a null check.
	 */
	public void addGames(List<Game> games) {
		// For these two categories the search box is collapsed while results are shown.
		String cat = ChessUtil.getCategoryName(PNGGamesModel.getInstance().getSelectedCategory());
		if(cat.equals("chess_cloud") || cat.equals("my_online_games")) {
			EditText autocompleteGame = (EditText)findViewById(R.id.autocomplete_game);
			autocompleteGame.getLayoutParams().height = 0;
			autocompleteGame.setLayoutParams(autocompleteGame.getLayoutParams());
		}
		// Games are appended in the order received, after any earlier pages.
		for(Game game : games) {
			this.onlineGamesAdapter.add(game);
		}
		this.onlineGamesAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Shows the online category spinner, hides the search box and fills the spinner. Picking an
	 * entry restarts paging for that category key.
	 */
	public void populateCategories(List<BKCCategory> categories) {
		
		Spinner onlineCategoryType = (Spinner)findViewById(R.id.onlineCategoryType);
		onlineCategoryType.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
		onlineCategoryType.setLayoutParams(onlineCategoryType.getLayoutParams());
		EditText autocompleteGame = (EditText)findViewById(R.id.autocomplete_game);
		autocompleteGame.getLayoutParams().height = 0;
		autocompleteGame.setLayoutParams(autocompleteGame.getLayoutParams());
		onlineCategoryType.setPrompt(getResources().getString(R.string.choose_category));
		final ArrayAdapter<BKCCategory> adapter = new ArrayAdapter<BKCCategory>(this, android.R.layout.simple_spinner_dropdown_item);
		for(BKCCategory bkcCategory : categories) {
			adapter.add(bkcCategory);
		}
		adapter.notifyDataSetChanged();
		onlineCategoryType.setAdapter(adapter);
		onlineCategoryType.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				// The adapter is reset first so the request below uses page 0.
				initOnlineAdapter(adapter.getItem(position).getKey(), null);
				BKCGamesCall call = new BKCGamesCall(context, adapter.getItem(position).getKey(), null, page, pageSize);
				SettingsModel.EXECUTOR_SERVICE.execute(call);
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});
	}
	
	/**
	 * Utils.finishGame receives the same Runnable. When it returns true, the Runnable runs here at
	 * once.
	 */
	private void solveProblem(final String fen, final Integer mateIn) {
		final Runnable run = new Runnable() {

			@Override
			public void run() {
				// This screen is closed before the main activity starts the problem.
				context.finish();
				SahModel.context.solveProblem(fen, mateIn);
			}
		};
		boolean isFinished = Utils.finishGame(this, false, run);
		if(isFinished) {
			run.run();
		}
	}
	
	private void showGame(final String fen, final String pgn) {
		final Runnable run = new Runnable() {

			@Override
			public void run() {
				try {
					// The PGN is parsed against the starting fen and stored as the current game.
					// Missing White or Black tags fall back to those literal words.
					PNGGamesModel.getInstance().setCurrentGame(PGNParser.parsePGNGame(pgn, fen));
					final String white = PNGGamesModel.getInstance().getCurrentGame().getTags().containsKey("White") ? PNGGamesModel.getInstance().getCurrentGame().getTags().get("White") : "White";
					final String black = PNGGamesModel.getInstance().getCurrentGame().getTags().containsKey("Black") ? PNGGamesModel.getInstance().getCurrentGame().getTags().get("Black") : "Black";
					// Games with an end marker open for analysis with the clock off and all moves
					// loaded. Other games go to the new-game-type choice.
					if(PNGGamesModel.getInstance().getCurrentGame().isEndGameMarked()) {
						context.finish();
						SahModel.getInstance().reset(fen);
						com.ixbevia.knight.chess.domain.Game game = SahModel.getInstance().getGame();
						game.setPlayOnClock(false);
						game.getPlayer1().setName(white);
						game.getPlayer2().setName(black);
						game.setMoves(PNGGamesModel.getInstance().getCurrentGame().toMoves());
						SahModel.context.playNewGame(NewGame.ANALIZE, false);
					} else {
						context.finish();
						Utils.chooseNewGameType(SahModel.context, fen, white, black, PNGGamesModel.getInstance().getCurrentGame().toMoves());
					}
				} catch (Exception e) {
					Utils.displayToastMessage(context, "Cannot parse pgn game!");
				}
			}
		};
		boolean isFinished = Utils.finishGame(context, false, run);
		if(isFinished) {
			run.run();
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		// The header comes from the row description. Every item uses id 0, so
		// onContextItemSelected tells them apart by title.
		if (v.getId() == R.id.gamesList) {
		    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		    ListView gamesList = (ListView) findViewById(R.id.gamesList);
		    if(gamesList.getAdapter() instanceof PGNGameAdapter) {
		    	Cursor cursor = (Cursor) gamesList.getAdapter().getItem(info.position);
			    menu.setHeaderTitle(cursor.getString(cursor.getColumnIndex("description")));
		    } else {
		    	ArrayAdapter<Game> adapter = (ArrayAdapter<Game>) gamesList.getAdapter();
		    	Game game = adapter.getItem(info.position);
			    menu.setHeaderTitle(game.getDescription());
		    }
		    String cat = ChessUtil.getCategoryName(PNGGamesModel.getInstance().getSelectedCategory());
		    // Only my_games rows offer edit and delete.
		    if("problems".equals(cat)) {
		    	menu.add(0, 0, 0, context.getResources().getString(R.string.solve));
		    } else if("my_games".equals(cat)) {
		    	menu.add(0, 0, 0, context.getResources().getString(R.string.open));
		    	menu.add(0, 0, 0, context.getResources().getString(R.string.edit));
		    	menu.add(0, 0, 0, context.getResources().getString(R.string.delete));
		    } else {
		    	menu.add(0, 0, 0, context.getResources().getString(R.string.open));
		    }
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		ListView gamesList = (ListView)findViewById(R.id.gamesList);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		String fen;
		String pgn;
		Integer mateIn = null;
		Integer pgnGameId = null;
		String cat = ChessUtil.getCategoryName(PNGGamesModel.getInstance().getSelectedCategory());
		// The row is read as in onItemClick, but online pgn gets no description prefix. _id exists
		// only for cursor rows, so edit and delete do nothing for online rows.
		if(gamesList.getAdapter() instanceof PGNGameAdapter) {
			CursorAdapter adapter = (CursorAdapter) gamesList.getAdapter();
			Cursor cursor = adapter.getCursor();
			cursor.moveToPosition(info.position);
			fen = cursor.getString(cursor.getColumnIndex("fen"));
			pgn = cursor.getString(cursor.getColumnIndex("png"));
			if(cat.equals("problems")) {
				mateIn = cursor.getInt(cursor.getColumnIndex("mate_in"));
			}
			pgnGameId = cursor.getInt(cursor.getColumnIndex("_id"));
		} else {
			ArrayAdapter<Game> adapter = (ArrayAdapter<Game>) gamesList.getAdapter();
			Game game = adapter.getItem(info.position);
			fen = game.getFen();
			pgn = game.getPgn();
		}
		// Items are matched by their localized title text because they all share id 0.
		if (item.getTitle().equals(context.getResources().getString(R.string.solve))){
			// mateIn is set only for problems read from a cursor.
			if(mateIn != null) {
				solveProblem(fen, mateIn);
			}
		} else if(item.getTitle().equals(context.getResources().getString(R.string.open))) {
			showGame(fen, pgn);
		} else if (item.getTitle().equals(context.getResources().getString(R.string.edit))){
			if(pgnGameId != null) {
				try {
					// The parsed game, fen and tags are placed in the models for
					// AddPGNGameActivity before it starts and this screen closes. A parse failure
					// is ignored and leaves the screen as it is.
					PGNGame pgnGame = PGNParser.parsePGNGame(pgn, fen);
					SahModel.getInstance().getGame().setPgnGameString(pgnGame.toString());
					SahModel.getInstance().setFenString(fen);
					PNGGamesModel.getInstance().setTags(pgnGame.getTags());
					Intent intent = new Intent();
			    	intent.setClass(this, AddPGNGameActivity.class);
			    	startActivity(intent);
			    	finish();
				} catch (Exception e) {
				}
			}
		}  else if (item.getTitle().equals(context.getResources().getString(R.string.delete))){
			if(pgnGameId != null) {
				// The database row is removed by its _id.
				PNGGamesModel.deleteGame(pgnGameId);
			}
		} 
		return true;
	}
	
	@Override
	protected void onDestroy() {
		// Releases the last offline cursor before the activity is destroyed.
		if(cursor != null) {
			cursor.close();
		}
		super.onDestroy();
	}
}
