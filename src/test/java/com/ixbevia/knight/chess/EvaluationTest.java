package com.ixbevia.knight.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import android.preference.PreferenceManager;
import android.widget.TextView;

import com.ixbevia.knight.chess.domain.Move;
import com.ixbevia.knight.chess.model.SahModel;
import com.ixbevia.knight.chess.model.SettingsModel;
import com.ixbevia.knight.chess.utils.Utils;

public class EvaluationTest extends ChessAppTestBase {
	private String evalText() {
		return ((TextView)activity.findViewById(R.id.evalTextView)).getText().toString();
	}

	// The square marked with flag (4 origin, 5 target of the recommended move), or -1.
	private static int marked(int flag) {
		int[] flags = SahModel.getInstance().getSelectedFlags();
		for(int i = 0; i < 64; i++) {
			if(flags[i] == flag) {
				return i;
			}
		}
		return -1;
	}

	private void newHumanGame() {
		menu(0);
		chooseItem(0);
	}

	// Evaluation, recognition and recommendation on, stored as the settings screen
	// does: a marked move for the side to move, the opening's name after 1. e4 d5, the material
	// after captures.
	@Test
	public void evaluationRecommendationAndOpening() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("showEvaluation", true).putBoolean("recognizeGame", true)
				.putBoolean("recommendMove", true).commit();
		start();
		newHumanGame();
		tap(52, 36);
		waitFor(() -> marked(4) >= 0 && marked(5) >= 0);
		assertTrue(Move.isFigureBlack(SahModel.getInstance().getItem(marked(4))));
		tap(11, 27);
		assertEquals("ECO: B01,\nOpening: Scandinavian Defence", evalText());
		waitFor(() -> marked(4) >= 0 && marked(5) >= 0);
		assertTrue(Move.isFigureWhite(SahModel.getInstance().getItem(marked(4))));
		tap(36, 27);
		assertEquals("Evaluation: 100", evalText());
		tap(3, 27);
		assertEquals("Evaluation: 0", evalText());
	}

	// The start of a longer line, a line out of book, a game set up from a FEN;
	// then evaluation and recognition switched off.
	@Test
	public void openingRecognitionMatching() throws Exception {
		start();
		newHumanGame();
		tap(52, 36);
		tap(10, 26);
		tap(62, 45);
		assertEquals("ECO: B90,\nOpening: Sicilian Defence,\nVariation: Najdorf", evalText());
		tap(1, 18);
		assertEquals("Evaluation: 0", evalText());

		Utils.chooseNewGameType(activity, "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", "White", "Black", false);
		chooseItem(0);
		tap(52, 36);
		assertEquals("Evaluation: 0", evalText());

		SettingsModel.getInstance().setShowEvaluation(false);
		SettingsModel.getInstance().setRecognizeGame(false);
		newHumanGame();
		tap(52, 36);
		assertEquals("", evalText());
	}
}
