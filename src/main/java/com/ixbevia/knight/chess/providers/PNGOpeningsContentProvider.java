/*
 * Exposes the pngopenings table through the shared provider, with the openings content type.
 */
package com.ixbevia.knight.chess.providers;

import com.ixbevia.knight.chess.domain.PNGOpening;

public class PNGOpeningsContentProvider extends PNGTableContentProvider {
	public PNGOpeningsContentProvider() {
		super("pngopenings", PNGOpening.PNGOpenings.CONTENT_TYPE);
	}
}
