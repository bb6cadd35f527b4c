package com.ixbevia.knight.chess;

import static com.ixbevia.knight.chess.GridTaps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixbevia.knight.chess.model.SahModel;

public class StartPositionTest extends ChessAppTestBase {
	private static int item(int position) {
		return SahModel.getInstance().getItem(position);
	}

	// Job 5: new game, set start position; Qd1-h5, the f7 pawn taken off and put on f6; saved as a
	// problem, played with white first, and listed under the explorer's problems.
	@Test
	public void setStartPositionSaveAsProblemAndPlay() throws Exception {
		start();
		menu(0);
		chooseItem(5);
		StartPositionActivity editor = Robolectric.buildActivity(StartPositionActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		tap(editor, R.id.gridview, 59);
		tap(editor, R.id.gridview, 31);
		tap(editor, R.id.gridview, 13);
		tap(editor, R.id.gridview, 13);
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

		menu(1);
		PGNGameActivity explorer = Robolectric.buildActivity(PGNGameActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		((Spinner)explorer.findViewById(R.id.categoryType)).setSelection(5);
		settle();
		ListView list = (ListView)explorer.findViewById(R.id.gamesList);
		int last = list.getAdapter().getCount() - 1;
		assertEquals("Queen out\nMate in 1 moves",
				((TextView)list.getAdapter().getView(last, null, list).findViewById(R.id.rowDesc)).getText().toString());
	}
}
