package com.ixbevia.knight.chess.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.ixbevia.knight.chess.R;
import com.ixbevia.knight.chess.common.Player;
import com.ixbevia.knight.chess.model.SahModel;

/**
 * One seat's clock in the board header. It counts the player's time down from GAME_DURATION,
 * shows it under the name in the seat's TextView and on a small dial, and ends the game on
 * time-out for its player.
 */
public class ChessClock extends View {
	// Milliseconds each player has; Game sets it from the game duration.
	public static long GAME_DURATION = 15L * 60 * 1000;

	// The main looper, because SahModel (and so the clock) may be built on an executor thread.
	private final Handler handler = new Handler(Looper.getMainLooper());
	private long elapsed;
	private long startedAt;
	private boolean running;
	private TextView textView;
	private Player player;

	private final Runnable tick = new Runnable() {
		public void run() {
			if (elapsedTime() >= GAME_DURATION) {
				stop();
				SahModel.getInstance().getGame().timeOut(player);
			} else {
				show();
				handler.postDelayed(this, 250);
			}
		}
	};

	public ChessClock(Context context) {
		super(context);
	}

	public void start() {
		if (!running) {
			startedAt = SystemClock.elapsedRealtime();
			running = true;
			handler.post(tick);
		}
	}

	public void stop() {
		if (running) {
			elapsed = elapsedTime();
			running = false;
			handler.removeCallbacks(tick);
		}
		show();
	}

	/**
	 * Sets the time used so far, e.g. the value the peer sent with its move.
	 */
	public void setTime(Long time) {
		if (time != null) {
			elapsed = time;
			startedAt = SystemClock.elapsedRealtime();
			show();
		}
	}

	public long elapsedTime() {
		return running ? elapsed + SystemClock.elapsedRealtime() - startedAt : elapsed;
	}

	/**
	 * Time left as mm:ss.
	 */
	public String getFormatedTime() {
		long s = Math.max(0, GAME_DURATION - elapsedTime()) / 1000;
		return (s / 60 < 10 ? "0" : "") + s / 60 + ":" + (s % 60 < 10 ? "0" : "") + s % 60;
	}

	public void setTextView(TextView textView) {
		this.textView = textView;
	}

	public void setPlayer(Player player) {
		this.player = player;
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int size = (int) (32 * getResources().getDisplayMetrics().density);
		setMeasuredDimension(size, size);
	}

	// The hands show the minutes and seconds left.
	protected void onDraw(Canvas canvas) {
		long left = Math.max(0, GAME_DURATION - elapsedTime()) / 1000;
		draw(canvas, R.drawable.clock_dial, 0);
		draw(canvas, R.drawable.clock_hand_minute, left / 60 * 6);
		draw(canvas, R.drawable.clock_hand_second, left % 60 * 6);
	}

	private void draw(Canvas canvas, int id, float degrees) {
		Drawable drawable = getResources().getDrawable(id);
		drawable.setBounds(0, 0, getWidth(), getHeight());
		canvas.save();
		canvas.rotate(degrees, getWidth() / 2f, getHeight() / 2f);
		drawable.draw(canvas);
		canvas.restore();
	}

	// Same label as SahMatActivity.refreshHeader: the name cut to 20 characters, then the time.
	private void show() {
		if (textView != null && player != null && SahModel.getInstance().getGame().isPlayOnClock()) {
			String name = player.getName();
			if (name.length() > 20) {
				name = name.subSequence(0, 20) + "...";
			}
			textView.setText(name + "\n" + getFormatedTime());
		}
		invalidate();
	}
}
