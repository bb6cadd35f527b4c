/*
 * Exposes the pnggames table through the shared provider, with the games content type.
 */
package com.ixbevia.knight.chess.providers;

import com.ixbevia.knight.chess.domain.PNGGame;

public class PNGGamesContentProvider extends PNGTableContentProvider {
	public PNGGamesContentProvider() {
		super("pnggames", PNGGame.PNGGames.CONTENT_TYPE);
	}
}
