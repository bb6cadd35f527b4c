package com.ixbevia.knight.chess;

import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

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
}
