/*
 * Exposes the pngproblems table through the shared provider, with the problems content type.
 */
package com.ixbevia.knight.chess.providers;

import com.ixbevia.knight.chess.domain.PNGProblem;

public class PNGProblemsContentProvider extends PNGTableContentProvider {
	public PNGProblemsContentProvider() {
		super("pngproblems", PNGProblem.PNGProblems.CONTENT_TYPE);
	}
}
