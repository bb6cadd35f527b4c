package com.ixbevia.knight.chess;

import static com.ixbevia.knight.chess.GridTaps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.ixbevia.knight.chess.model.SPModel;
import com.ixbevia.knight.chess.model.SahModel;

public class StartPositionEditorTest extends ChessAppTestBase {
	// From the standard start: the h1 rook to h3 (white keeps O-O-O only); the black king refused
	// next to the white king on e2, then put on d6 (no black castling); a pawn refused on a8, then
	// taken off a2; the queen refused on the white king, taken off and put back on d5 from the
	// list. Black to move, the game starts from that FEN.
	@Test
	public void editorRulesAndFen() throws Exception {
		start();
		menu(0);
		chooseItem(5);
		StartPositionActivity editor = Robolectric.buildActivity(StartPositionActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		int[] taps = {63, 47, 4, 52, 19, 48, 0, 48, 59, 60, 59};
		for(int position : taps) {
			tap(editor, R.id.gridview, position);
		}
		assertEquals(R.drawable.wp, (int)SPModel.getInstance().getDestroyedFiguresWhite()[0]);
		tap(editor, R.id.destroyedWhiteFigures, 1);
		tap(editor, R.id.gridview, 27);
		assertEquals(R.drawable.empty, (int)SPModel.getInstance().getDestroyedFiguresWhite()[1]);
		String fen = "rnbq1bnr/pppppppp/3k4/3Q4/8/7R/1PPPPPPP/RNB1KBN1 w Q - 0 1";
		assertEquals(fen, SPModel.getInstance().getFEN());

		editor.findViewById(R.id.playGameButton).performClick();
		chooseItem(1);
		chooseItem(0);
		assertEquals(fen.replace(" w ", " b "), SahModel.getInstance().getFenString());
		assertFalse(SahModel.getInstance().getGame().isWhitePlay());
		assertEquals(R.drawable.bk, (int)SahModel.getInstance().getItem(19));
	}
}
