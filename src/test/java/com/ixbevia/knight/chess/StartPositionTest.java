package com.ixbevia.knight.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.ixbevia.knight.chess.model.SPModel;
import com.ixbevia.knight.chess.model.SahModel;

public class StartPositionTest extends GamesTestBase {
	private static int item(int position) {
		return SahModel.getInstance().getItem(position);
	}

	// New game, set start position: the editor, from the standard start as in a new process (its
	// position lives for the process).
	private StartPositionActivity editor() {
		ReflectionHelpers.setStaticField(SPModel.class, "instance", null);
		menu(0);
		chooseItem(5);
		return next(StartPositionActivity.class);
	}

	// New game, set start position; Qd1-h5, the f7 pawn taken off and put on f6; saved as a
	// problem, played with white first, and listed under the explorer's problems.
	@Test
	public void setStartPositionSaveAsProblemAndPlay() throws Exception {
		start();
		StartPositionActivity editor = editor();
		tap(editor, R.id.gridview, 59, 31, 13, 13);
		tap(editor, R.id.destroyedBlackFigures, 0);
		tap(editor, R.id.gridview, 21);

		editor.findViewById(R.id.saveProblemButton).performClick();
		AlertDialog save = (AlertDialog)latestDialog();
		((EditText)save.findViewById(R.id.mateInField)).setText("1");
		((EditText)save.findViewById(R.id.problemNameField)).setText("Queen out");
		save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		editor.findViewById(R.id.playGameButton).performClick();
		chooseItem(0);
		assertTrue(editor.isFinishing());
		chooseItem(0);
		assertEquals("rnbqkbnr/ppppp1pp/5p2/7Q/8/8/PPPPPPPP/RNB1KBNR w KQkq - 0 1", SahModel.getInstance().getFenString());
		assertEquals(R.drawable.wq, item(31));
		assertEquals(R.drawable.empty, item(59));
		assertEquals(R.drawable.bp, item(21));
		assertEquals(R.drawable.empty, item(13));

		PGNGameActivity explorer = explorer();
		category(explorer, R.id.categoryType, 5);
		assertEquals("Queen out\nMate in 1 moves", row(explorer, list(explorer).getAdapter().getCount() - 1));
	}

	// From the standard start: the h1 rook to h3 (white keeps O-O-O only); the black king refused
	// next to the white king on e2, then put on d6 (no black castling); a pawn refused on a8, then
	// taken off a2; the queen refused on the white king, taken off and put back on d5 from the
	// list. Black to move, the game starts from that FEN.
	@Test
	public void editorRulesAndFen() throws Exception {
		start();
		StartPositionActivity editor = editor();
		tap(editor, R.id.gridview, 63, 47, 4, 52, 19, 48, 0, 48, 59, 60, 59);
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
		assertEquals(R.drawable.bk, item(19));
	}
}
