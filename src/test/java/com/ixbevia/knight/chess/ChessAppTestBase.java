package com.ixbevia.knight.chess;

import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixbevia.knight.chess.common.ChessCommand;
import com.ixbevia.knight.chess.common.CommandType;
import com.ixbevia.knight.chess.common.Player;
import com.ixbevia.knight.chess.model.PNGGamesModel;
import com.ixbevia.knight.chess.model.SettingsModel;
import com.ixbevia.knight.chess.utils.Utils;

import portal.PortalServer;

/**
 * Starts the app from SahMatActivity, with the portal stand-in on this machine, and drives it
 * as a user would: the menu, dialogs, and waiting for the app's background calls.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ChessAppTestBase {
	protected SahMatActivity activity;

	protected SahMatActivity start() throws Exception {
		PortalServer.start();
		activity = Robolectric.buildActivity(SahMatActivity.class).setup().get();
		settle();
		return activity;
	}

	@After
	public void stopPortal() {
		PortalServer.stop();
	}

	// Runs the UI thread until the app's executors have been idle for a few rounds: a task just
	// handed to a pool is not counted as active at once.
	protected void settle() {
		int[] idleRounds = {0};
		waitFor(() -> (idle((ThreadPoolExecutor)SettingsModel.EXECUTOR_SERVICE) && idle((ThreadPoolExecutor)PNGGamesModel.executor)
				&& idle((ThreadPoolExecutor)Utils.executorService) ? ++idleRounds[0] : (idleRounds[0] = 0)) >= 5);
	}

	private static boolean idle(ThreadPoolExecutor executor) {
		return executor.getActiveCount() == 0 && executor.getQueue().isEmpty();
	}

	// Runs the UI thread until the condition holds; fails after 20 s.
	protected void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if(condition.getAsBoolean()) {
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {}
		} while(System.currentTimeMillis() < end);
		throw new AssertionError("timed out waiting");
	}

	protected Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	// Taps an item of the list dialog shown last (the menu, a new game's choices, ...).
	protected void chooseItem(int position) {
		ListView list = ((AlertDialog)latestDialog()).getListView();
		View item = list.getAdapter().getView(position, null, list);
		list.performItemClick(item, position, list.getAdapter().getItemId(position));
		settle();
	}

	// Opens the main menu from its button and taps an item.
	protected void menu(int position) {
		activity.findViewById(R.id.menuButton).performClick();
		chooseItem(position);
	}

	// Builds the screen the app started last, with the intent it sent.
	protected <T extends Activity> T next(Class<T> screen) {
		T opened = Robolectric.buildActivity(screen, shadowOf(activity).getNextStartedActivity()).setup().get();
		settle();
		return opened;
	}

	// Taps cells of a screen's grid; on the board row * 8 + column, a8 = 0, h1 = 63 (as shown).
	protected void tap(Activity screen, int gridId, int... positions) {
		GridView grid = (GridView)screen.findViewById(gridId);
		for(int position : positions) {
			grid.performItemClick(null, position, position);
			settle();
		}
	}

	protected void tap(int... squares) {
		tap(activity, R.id.gridview, squares);
	}

	// The texts a view shows, each followed by a new line; a list's items, laid out or not.
	protected static String texts(View view) {
		String texts = view instanceof TextView && ((TextView)view).length() > 0 ? ((TextView)view).getText() + "\n" : "";
		for(int i = 0; view instanceof AdapterView && i < ((AdapterView<?>)view).getCount(); i++) {
			texts += ((AdapterView<?>)view).getItemAtPosition(i) + "\n";
		}
		for(int i = 0; view instanceof ViewGroup && !(view instanceof AdapterView) && i < ((ViewGroup)view).getChildCount(); i++) {
			texts += texts(((ViewGroup)view).getChildAt(i));
		}
		return texts;
	}

	// The texts of the dialog shown last, if it is still showing.
	protected String dialogText() {
		Dialog dialog = latestDialog();
		return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : "";
	}

	// Whether a dialog shown so far holds this text.
	protected static boolean dialogShown(String text) {
		for(Dialog dialog : ShadowDialog.getShownDialogs()) {
			if(("\n" + texts(dialog.getWindow().getDecorView())).contains("\n" + text + "\n")) {
				return true;
			}
		}
		return false;
	}

	// The app's toasts carry their own layout.
	protected static String toast() {
		return ((TextView)ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
	}

	// Signs in through the menu's sign-in form, which closes once the portal has answered.
	protected void signIn(String username, String password) {
		menu(4);
		SignInActivity signIn = next(SignInActivity.class);
		((EditText)signIn.findViewById(R.id.usernameInputField)).setText(username);
		((EditText)signIn.findViewById(R.id.passwordInputField)).setText(password);
		signIn.findViewById(R.id.signinbutton).performClick();
		waitFor(signIn::isFinishing);
	}

	// A command as the other device sends it.
	protected static ChessCommand command(CommandType type, String gameId, Player player) {
		ChessCommand cmd = new ChessCommand();
		cmd.setType(type);
		cmd.setGameId(gameId);
		cmd.setPlayer(player);
		return cmd;
	}
}
