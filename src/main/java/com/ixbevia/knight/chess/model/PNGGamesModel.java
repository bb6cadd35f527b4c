/*
 * Seeds and queries three content-provider tables. Problems get ten hard-coded FEN positions,
 * openings get games parsed from a raw PGN resource, and the games collection is imported from a
 * second PGN resource the first time that category is searched. The constructor checks the problem
 * and opening counts, then hands any import to a shared thread pool, so getInstance returns before
 * seeding ends. The static query methods build selection strings by concatenation and return
 * cursors the caller must close. The instance also holds search state: current game, tags,
 * category index and last search text.
 */
package com.ixbevia.knight.chess.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import com.ixbevia.knight.chess.R;
import com.ixbevia.knight.chess.domain.PNGGame;
import com.ixbevia.knight.chess.domain.PNGOpening;
import com.ixbevia.knight.chess.domain.PNGProblem;
import com.dorvazo.pgnparse.PGNGame;
import com.dorvazo.pgnparse.PGNSource;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PNGGamesModel {

	private PGNGame currentGame;
	
	private Map<String,String> tags;
	private int selectedCategory=0;
	private String lastSearch="";
	
    private static PNGGamesModel model ;
	
	/**
	 * Created when the class loads and shared by both seeding tasks, so the problem and opening
	 * imports can run at the same time on separate pooled threads.
	 */
	public static ExecutorService executor = Executors.newCachedThreadPool();
	
	// Seeds the problems and openings tables in the background when they are empty.
	public PNGGamesModel(){
		// Any exception, including one from a null cursor, lands in the outer catch and leaves the
		// tables unseeded; a failure in the problems check also skips the openings check.
		try {
			Cursor cursorProblems=getProblemsCursor();
			if(cursorProblems.getCount()==0){
				executor.execute(new Runnable() {
					
					@Override
					public void run() {
						try{
						// An SQLException from an insert is dropped, and rows already inserted
						// before it stay in the table.
						importProblems();
						}catch(SQLException e){
							
						}
						
					}
				});
			}
			cursorProblems.close();
			Cursor cursor=getOpeningsCursor();
			if(cursor.getCount()==0){
				executor.execute(new Runnable() {
					
					@Override
					public void run() {
						// A cached pool reuses threads, so this thread keeps the minimum priority
						// for any later task it runs.
						Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
						importOpenings();
					}
				});
			}
			cursor.close();
		} catch (Exception e) {
		}
		
	}
	
	/**
	 * Inserts ten rows one at a time, each with description, fen and mate_in but no png value;
	 * each row gets a fresh ContentValues so no key carries over.
	 */
	private void importProblems(){
		ContentValues values = new ContentValues();
		values.put("description", "Level 1 - Game 1");
		values.put("fen", "r1bqkbnr/ppppp2p/2n3p1/7Q/8/2NBP3/PPPP1PPP/R1B1K1NR w KQkq - 0 0");
		values.put("mate_in", 2);
		SahModel.context.getContentResolver().insert( PNGProblem.PNGProblems.CONTENT_URI, values );
		values = new ContentValues();
		values.put("description", "Level 1 - Game 2");
		values.put("fen", "3R4/1q4pk/2b1p3/pn2P1P1/1p6/2p1B3/PPP5/2K3R1 w KQkq - 0 0");
		values.put("mate_in", 1);
		SahModel.context.getContentResolver().insert( PNGProblem.PNGProblems.CONTENT_URI, values );
		values = new ContentValues();
		values.put("description", "Level 2 - Game 1");
		values.put("fen", "8/p3ppp1/k1K5/p6N/P7/8/8/8 w KQkq - 0 0");
		values.put("mate_in", 3);
		SahModel.context.getContentResolver().insert( PNGProblem.PNGProblems.CONTENT_URI, values );
		values = new ContentValues();
		values.put("description", "Level 2 - Game 2");
		values.put("fen", "q6r/k3p3/4Np1r/7P/2N1Q3/2P2Pnp/4R1p1/4K3 w KQkq - 0 0");
		values.put("mate_in", 2);
		SahModel.context.getContentResolver().insert( PNGProblem.PNGProblems.CONTENT_URI, values );
		values = new ContentValues();
		values.put("description", "Level 3 - Game 1");
		values.put("fen", "8/6p1/3p4/1K1k4/p4pN1/3P4/2B5/4R3 w KQkq - 0 0");
		values.put("mate_in", 2);
		SahModel.context.getContentResolver().insert( PNGProblem.PNGProblems.CONTENT_URI, values );
		values = new ContentValues();
		values.put("description", "Level 3 - Game 2");
		values.put("fen", "r4k1r/ppp3pp/8/3R1PBQ/b1B5/2bK4/Pq4PP/6NR w KQkq - 0 0");
		values.put("mate_in", 2);
		SahModel.context.getContentResolver().insert( PNGProblem.PNGProblems.CONTENT_URI, values );
		values = new ContentValues();
		values.put("description", "Level 4 - Game 1");
		values.put("fen", "7K/8/4B3/Q6p/7k/3r2p1/6n1/6N1 w KQkq - 0 0");
		values.put("mate_in", 2);
		SahModel.context.getContentResolver().insert( PNGProblem.PNGProblems.CONTENT_URI, values );
		values = new ContentValues();
		values.put("description", "Level 4 - Game 2");
		values.put("fen", "5b2/8/1P2RnB1/1K1k4/2pN4/2P5/5n2/8 w KQkq - 0 0");
		values.put("mate_in", 3);
		SahModel.context.getContentResolver().insert( PNGProblem.PNGProblems.CONTENT_URI, values );
		values = new ContentValues();
		values.put("description", "Level 5 - Game 1");
		values.put("fen", "2R5/8/3k4/3N2p1/4K1Q1/8/8/8 w KQkq - 0 0");
		values.put("mate_in", 2);
		SahModel.context.getContentResolver().insert( PNGProblem.PNGProblems.CONTENT_URI, values );
		values = new ContentValues();
		values.put("description", "Level 5 - Game 2");
		values.put("fen", "8/2R5/1K1k2N1/2p1q3/2P1pP2/1P2B3/8/8 w KQkq - 0 0");
		values.put("mate_in", 3);
		SahModel.context.getContentResolver().insert( PNGProblem.PNGProblems.CONTENT_URI, values );
	}
	
	
	/**
	 * Parses every game in R.raw.openings and joins its tags as "key: value" pairs with ",\n"
	 * between them. For example, tags Event=A and Site=B give "Event: A,\nSite: B". The game text
	 * goes under png, and all rows go in one bulkInsert, so a parse failure inserts nothing.
	 */
	private void importOpenings(){
		InputStream is = SahModel.context.getResources().openRawResource(R.raw.openings);
		StringBuffer message = new StringBuffer("");
		try {
			PGNSource source = new PGNSource(is);
			Iterator<PGNGame> i=source.listGames().iterator();
			ArrayList<ContentValues> list=new ArrayList<ContentValues>();
			while(i.hasNext()){
				PGNGame game=i.next();
				Iterator<String> tagsIterator=game.getTagKeysIterator();
				String description="";
				while (tagsIterator.hasNext()) {
					String key = tagsIterator.next();
					description=description+key+": "+game.getTag(key);
					if(tagsIterator.hasNext()){
						description=description+",\n";
					}
				}
				ContentValues values=new ContentValues();
				values.put("description", description);
				values.put("png", game.toString());
				list.add(values);
			}
			SahModel.context.getContentResolver().bulkInsert( PNGOpening.PNGOpenings.CONTENT_URI ,list.toArray(new ContentValues[list.size()]));
		} catch (Exception e) {
			message.append("Error while inserting PGN games!");
		}
	}
	
	/**
	 * Works like importOpenings but reads R.raw.middleg, marks each row with category
	 * games_collection and writes to the games table. It runs on the calling thread.
	 */
	private static void importGames(){
		InputStream is = SahModel.context.getResources().openRawResource(R.raw.middleg);
		try {
			PGNSource source = new PGNSource(is);
			Iterator<PGNGame> i=source.listGames().iterator();
			ArrayList<ContentValues> list=new ArrayList<ContentValues>();
			while(i.hasNext()){
				PGNGame game=i.next();
				Iterator<String> tagsIterator=game.getTagKeysIterator();
				String description="";
				while (tagsIterator.hasNext()) {
					String key = tagsIterator.next();
					description=description+key+": "+game.getTag(key);
					if(tagsIterator.hasNext()){
						description=description+",\n";
					}
				}
				ContentValues values=new ContentValues();
				values.put("description", description);
				values.put("png", game.toString());
				values.put("category", "games_collection");
				list.add(values);
			}
			SahModel.context.getContentResolver().bulkInsert( PNGGame.PNGGames.CONTENT_URI ,list.toArray(new ContentValues[list.size()]));
		} catch (Exception e) {
		}
	}
	
	
	/**
	 * The first call builds the instance and so triggers the seeding checks in the constructor.
	 */
	public static PNGGamesModel getInstance(){
		if(model==null){
			model=new PNGGamesModel();
		}
		return model;
	}

	/**
	 * Matches the row by _id with the id quoted as a string, and returns true whether or not a row
	 * was deleted.
	 */
	public static boolean deleteGame(int id) {
		SahModel.context.getContentResolver().delete(PNGGame.PNGGames.CONTENT_URI,
				"_id = '" + id + "'", null);
		return true;
	}

	/**
	 * A null where returns every games row, with the columns description, png, fen and _id.
	 */
	public static Cursor getGamesCursor(String where) {
		return SahModel.context.getContentResolver().query(
				PNGGame.PNGGames.CONTENT_URI,
				new String[] { "description",
						"png", "fen",
						"_id" }, where, null, null);
	}
	
	public static Cursor getOpeningsCursor() {
		return SahModel.context.getContentResolver().query(
				PNGOpening.PNGOpenings.CONTENT_URI,
				new String[] { "description",
						"png", "fen",
						"_id" }, null, null, null);
	}
	
	/**
	 * Same shape as the openings cursor plus mate_in, read from the problems table.
	 */
	public static Cursor getProblemsCursor() {
		return SahModel.context.getContentResolver().query(
				PNGProblem.PNGProblems.CONTENT_URI,
				new String[] { "description",
						"png", "fen",
						"mate_in","_id" }, null, null, null);
	}

	/**
	 * "openings" queries the openings table with where alone. Any other category queries the games
	 * table with "category = '<category>' AND <where>", so where must be a non-empty condition.
	 * For example, category games_collection with where "description LIKE '%Sicilian%'" becomes
	 * "category = 'games_collection' AND description LIKE '%Sicilian%'".
	 */
	public static Cursor getGamesLike(String where,String category) {
		Cursor cursor=null;
		if("openings".equals(category)){
			cursor= getOpeningsWhere(where);
		}else{
			// If the collection is empty, importGames runs here on the calling thread, so the
			// first search waits until parsing and insertion are done.
			if("games_collection".equals(category)){
				cursor=getGamesCursor("category = '" + category + "'");
				if(cursor.getCount()==0){
					importGames();
				}
				// This count cursor is closed before the real query replaces the variable.
				cursor.close();
			}
			cursor= SahModel.context.getContentResolver().query(
				PNGGame.PNGGames.CONTENT_URI,
				new String[] { "description",
						"png", "fen",
						"_id" }, "category = '" + category + "' AND " + where, null, null);
		}
		return cursor;
	}
	
	/**
	 * mate_in is the second column here but the fourth in getProblemsCursor, so column indexes
	 * differ between the two cursors.
	 */
	public static Cursor getProblemsLike(String where) {
		return SahModel.context.getContentResolver().query(
				PNGProblem.PNGProblems.CONTENT_URI,
				new String[] { "description",
						"mate_in","png", "fen",
						"_id" }, where, null, null);
	}
	
	public static Cursor getOpeningsWhere(String where) {
		return SahModel.context.getContentResolver().query(
				PNGOpening.PNGOpenings.CONTENT_URI,
				new String[] { "description",
						"png", "fen",
						"_id" }, where, null, null);
	}


	/**
	 * These state accessors are never read inside this class; the singleton lets different screens
	 * share the values.
	 */
	public PGNGame getCurrentGame() {
		return currentGame;
	}


	public void setCurrentGame(PGNGame currentGame) {
		this.currentGame = currentGame;
	}


	public String getLastSearch() {
		return lastSearch;
	}


	public void setLastSearch(String lastSearch) {
		this.lastSearch = lastSearch;
	}

	/**
	 * A plain int index, while getGamesLike takes a category name string.
	 */
	public int getSelectedCategory() {
		return selectedCategory;
	}

	public void setSelectedCategory(int selectedCategory) {
		this.selectedCategory = selectedCategory;
	}

	public Map<String, String> getTags() {
		return tags;
	}

	public void setTags(Map<String, String> tags) {
		this.tags = tags;
	}
	
}
