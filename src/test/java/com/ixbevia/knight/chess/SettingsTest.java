/*
 * Opens the settings screen from the board's menu and works its rows as a user would: tap finds a
 * row by key and clicks it, and slide and the text checks then act on the dialog that click
 * opened. find walks a dialog's view tree for the first view of a type, since the inner views are
 * not looked up by id here. Changes are checked through the summaries, the intents started, and a
 * new game on the board after it resumes; the language test checks that a choice finishes settings
 * and restarts the board in that language.
 */
package com.ixbevia.knight.chess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowInstrumentation;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixbevia.knight.chess.model.SettingsModel;

// The settings screen from the menu, and the language choice.
public class SettingsTest extends ChessAppTestBase {
	private SettingsActivity openSettings() {
		menu(3);
		return next(SettingsActivity.class);
	}

	// Taps the settings row with this key.
	private void tap(SettingsActivity settings, String key) {
		// Rows are matched by key, not position, so reordering the screen does not break tests; a
		// missing key fails with its name.
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		for(int i = 0; i < adapter.getCount(); i++) {
			if(key.equals(((Preference)adapter.getItem(i)).getKey())) {
				// The adapter's own view for the row is clicked, and settling lets the dialog or
				// activity it opens appear.
				list.performItemClick(adapter.getView(i, null, list), i, i);
				settle();
				return;
			}
		}
		throw new AssertionError("no preference " + key);
	}

	private static String summary(SettingsActivity settings, String key) {
		// String.valueOf turns a null summary into "null" rather than throwing.
		return String.valueOf(settings.findPreference(key).getSummary());
	}

	/**
	 * Depth first with children in order, returning the view itself when it matches, so the first
	 * match in layout order wins, or null when there is none.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if(type.isInstance(view)) {
			return type.cast(view);
		}
		for(int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++) {
			T found = find(((ViewGroup)view).getChildAt(i), type);
			if(found != null) {
				return found;
			}
		}
		return null;
	}

	// The Facebook image that the last settings row adds.
	private static View shareButton(SettingsActivity settings) {
		// The row view is built fresh for the list, and the share image is its last child.
		ViewGroup row = (ViewGroup)settings.findPreference("developedBy").getView(null, settings.getListView());
		return row.getChildAt(row.getChildCount() - 1);
	}

	private void slide(SettingsActivity settings, String key, int progress) {
		tap(settings, key);
		AlertDialog dialog = (AlertDialog)latestDialog();
		find(dialog.getWindow().getDecorView(), SeekBar.class).setProgress(progress);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
	}

	/**
	 * Opens the menu and reads one entry's label, so the board's language can be checked after a
	 * restart.
	 */
	private String menuItem(int position) {
		activity.findViewById(R.id.menuButton).performClick();
		return String.valueOf(((AlertDialog)latestDialog()).getListView().getAdapter().getItem(position));
	}

	@Test
	public void settingsFromMenu() throws Exception {
		start();
		SettingsActivity settings = openSettings();
		// No name is set yet, so the summary ends right after its label.
		assertEquals("Current name: ", summary(settings, "playerName"));
		assertEquals("1.0", summary(settings, "appVersion"));

		tap(settings, "playerName");
		AlertDialog dialog = (AlertDialog)latestDialog();
		find(dialog.getWindow().getDecorView(), EditText.class).setText("Amra");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("Current name: Amra", summary(settings, "playerName"));

		// the sliders start at their minimum: 1 minute, 50 %
		slide(settings, "gameDuration", 4);
		// Progress 4 above the 1-minute minimum gives 1 + 4 = 5 minutes.
		assertEquals("Current value: 5 min", summary(settings, "gameDuration"));
		// Progress 20 above the 50 % minimum sets the board to 70 % of the screen side.
		slide(settings, "tableSize", 20);
		// Tapping the checkbox row turns evaluation display off, as checked once the board
		// resumes.
		tap(settings, "showEvaluation");

		tap(settings, "aboutApplication");
		assertEquals(settings.getString(R.string.about_content),
				((TextView)latestDialog().findViewById(android.R.id.message)).getText().toString());
		tap(settings, "sendFeedback");
		// Feedback leaves as a send intent addressed to a single mail address.
		Intent mail = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] {"feedback@boardgame.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		tap(settings, "visitOnline");
		assertEquals("http://www.boardgame.example", shadowOf(settings).getNextStartedActivity().getDataString());
		// a settings screen opened again has its own Facebook button
		shareButton(settings);
		settings.finish();
		SettingsActivity again = openSettings();
		// The button's context must be the new screen, not the finished one.
		assertSame(again, shareButton(again).getContext());

		// back on the board, a new game takes the new settings
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(activity);
		assertFalse(SettingsModel.getInstance().isShowEvaluation());
		menu(0);
		chooseItem(0);
		// the player name names white
		assertEquals("Amra\n05:00", ((TextView)activity.findViewById(R.id.textViewWhite)).getText().toString());
		// 70 % of the 320-pixel screen side
		assertEquals(224, activity.findViewById(R.id.gridview).getLayoutParams().width);
	}

	@Test
	public void languageChoiceRestartsBoardInThatLanguage() throws Exception {
		start();
		SettingsActivity settings = openSettings();
		assertEquals("Current language: English", summary(settings, "languagePref"));
		// Item 0 of the language list is Bosnian; choosing it finishes settings and starts the
		// board again, whose menu then reads in that language.
		tap(settings, "languagePref");
		chooseItem(0);
		assertTrue(settings.isFinishing());
		activity = next(SahMatActivity.class);
		assertEquals("Postavke", menuItem(3));

		settings = openSettings();
		assertEquals("Trenutni jezik: Bosanski", summary(settings, "languagePref"));
		tap(settings, "languagePref");
		// Item 1 switches back to English the same way and restarts the board again.
		chooseItem(1);
		activity = next(SahMatActivity.class);
		assertEquals("Settings", menuItem(3));
	}
}
