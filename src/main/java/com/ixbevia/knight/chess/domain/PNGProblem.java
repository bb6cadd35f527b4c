/*
 * Declares the content URI, MIME type and column names for stored chess problems, as served by a
 * content provider.
 */
package com.ixbevia.knight.chess.domain;

import android.net.Uri;
import android.provider.BaseColumns;

public class PNGProblem {
	public static final class PNGProblems implements BaseColumns {
		// This class cannot be instantiated
		private PNGProblems() {
		}

		public static final Uri CONTENT_URI = Uri.parse("content://com.ixbevia.knight.chess.providers.PNGProblemsContentProvider/pngproblems");
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.chess.pngproblems";
		public static final String PNG_PROBLEM_ID = "_id";
		public static final String FEN = "fen";
		public static final String PNG = "png";
		public static final String DESCRIPTION = "description";
		/**
		 * Only this contract carries the mate-in column, which the game and opening contracts
		 * lack.
		 */
		public static final String MATE_IN = "mate_in";
	}

}
