/*
 * Creates and versions the local SQLite store with three tables for openings, games and problems,
 * each holding a description, a FEN column and a move-text column. Android's open helper calls
 * onCreate on first open and onUpgrade when the stored version is lower than DATABASE_VERSION.
 */
package com.ixbevia.knight.chess.providers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "blackknightchess.db";
	/**
	 * Raising this number makes the next open run onUpgrade, which discards every stored row.
	 */
	private static final int DATABASE_VERSION = 14;
	DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);  
	}
	@Override
	public void onCreate(SQLiteDatabase db) {   
		db.execSQL("CREATE TABLE pngopenings (_id INTEGER PRIMARY KEY AUTOINCREMENT," + 
                "description VARCHAR," +
                "fen VARCHAR," +
                "png VARCHAR);"); 
		db.execSQL("CREATE TABLE pnggames (_id INTEGER PRIMARY KEY AUTOINCREMENT," + 
                "description VARCHAR," + 
                "category VARCHAR," +
                "fen VARCHAR," +
                "png VARCHAR);"); 
		db.execSQL("CREATE TABLE pngproblems (_id INTEGER PRIMARY KEY AUTOINCREMENT," + 
                "description VARCHAR," +                 
                "mate_in INTEGER," +
                "fen VARCHAR," +
                "png VARCHAR);");
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// No data is migrated: all three tables are dropped, and IF EXISTS lets this run even when
		// a table was never created.
		db.execSQL("DROP TABLE IF EXISTS pngopenings");   
		db.execSQL("DROP TABLE IF EXISTS pnggames");   
		db.execSQL("DROP TABLE IF EXISTS pngproblems");   		       
		// Re-creating through onCreate keeps the schema defined in one place.
		onCreate(db);		
	}
}
