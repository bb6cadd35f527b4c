/*
 * Declares the content URI, MIME type and column names for stored openings from a content
 * provider.
 */
package com.ixbevia.knight.chess.domain;

import android.net.Uri;
import android.provider.BaseColumns;

public class PNGOpening {
	public static final class PNGOpenings implements BaseColumns {
		// This class cannot be instantiated
		private PNGOpenings() {
		}

		public static final Uri CONTENT_URI = Uri.parse("content://com.ixbevia.knight.chess.providers.PNGOpeningsContentProvider/pngopenings");
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.chess.pngopenings";
		/**
		 * Named like the game key but belongs to openings; it equals BaseColumns._ID's "_id".
		 */
		public static final String PNG_GAME_ID = "_id";
		public static final String FEN = "fen";
		public static final String PNG = "png";
		public static final String DESCRIPTION = "description";
	}
}
