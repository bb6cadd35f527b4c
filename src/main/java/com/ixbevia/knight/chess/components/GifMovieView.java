package com.ixbevia.knight.chess.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Plays an animated GIF in a loop. A null stream gives an empty view.
 */
public class GifMovieView extends View {
	private Movie movie;
	private long start;

	public GifMovieView(Context context, InputStream stream) {
		super(context);
		// Movie does not draw on a hardware canvas
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		if (stream != null) {
			movie = Movie.decodeStream(new BufferedInputStream(stream));
			try {
				stream.close();
			} catch (IOException e) {}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (movie != null) {
			setMeasuredDimension(movie.width(), movie.height());
		} else {
			setMeasuredDimension(0, 0);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (movie == null) {
			return;
		}
		long now = SystemClock.uptimeMillis();
		if (start == 0) {
			start = now;
		}
		int duration = movie.duration();
		movie.setTime(duration > 0 ? (int) ((now - start) % duration) : 0);
		movie.draw(canvas, 0, 0);
		// keep the animation running
		invalidate();
	}
}
