package com.ixbevia.knight.chess;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its host would: the portal stand-in on this machine, then SahMatActivity
 * under Robolectric. Prints what the screen shows and saves it as target/screenshot.png.
 * Run: mvn -B test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
	// The texts a view shows, list items included, in screen order.
	private static String texts(View view) {
		if(view instanceof TextView) {
			String text = ((TextView)view).getText().toString().replace("\n", " ");
			return text.isEmpty() ? "" : "\n  " + text;
		}
		String texts = "";
		for(int i = 0; view instanceof AdapterView && i < ((AdapterView<?>)view).getCount(); i++) {
			texts += "\n  " + ((AdapterView<?>)view).getItemAtPosition(i);
		}
		for(int i = 0; view instanceof ViewGroup && !(view instanceof AdapterView) && i < ((ViewGroup)view).getChildCount(); i++) {
			texts += texts(((ViewGroup)view).getChildAt(i));
		}
		return texts;
	}

	@Test
	public void start() throws Exception {
		portal.PortalServer.start();
		SahMatActivity activity = Robolectric.buildActivity(SahMatActivity.class).setup().get();
		// The portal settings call runs on the app's executor and answers on the UI thread.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();

		for(Dialog dialog : ShadowDialog.getShownDialogs()) {
			System.out.println("Dialog:" + texts(dialog.getWindow().getDecorView()));
		}
		System.out.println("Board header:" + texts(activity.findViewById(R.id.textViewWhite)) + texts(activity.findViewById(R.id.textViewBlack)));

		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screenshot.png");
		try(FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
		portal.PortalServer.stop();
	}
}
