package com.ixbevia.knight.chess;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * Starts the app as its host would: the portal stand-in on this machine, then SahMatActivity
 * under Robolectric. Prints what the screen shows and saves it as target/screenshot.png.
 * Run: mvn -B test -Dtest=AppLauncher
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher extends ChessAppTestBase {
	@Test
	public void launch() throws Exception {
		start();
		for(Dialog dialog : ShadowDialog.getShownDialogs()) {
			System.out.println("Dialog:\n" + texts(dialog.getWindow().getDecorView()));
		}
		System.out.println("Board header:\n" + texts(activity.findViewById(R.id.textViewWhite)) + texts(activity.findViewById(R.id.textViewBlack)));

		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screenshot.png");
		try(FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}
}
