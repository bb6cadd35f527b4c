/*
 * Edits one stored int through a dialog. onSetInitialValue loads or seeds the value, and
 * onBindDialogView sets the bar to run from 0 to max - min and places it at value - min. The
 * listener shows each bar position with min added back, and onDialogClosed stores it only on a
 * positive close. setMin and setDisplaySize are read when the dialog is bound and shown, so set
 * them before it opens.
 */
package com.ixbevia.knight.chess.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Dialog preference with a seek bar, storing an int under its key. The upper bound comes from
 * android:max, the lower bound from setMin. With a display size set, the value is taken as a
 * percentage of it and the resulting size in pixels is shown too.
 */
public class SeekBarPreference extends DialogPreference {
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	private int min = 0;
	private int max;
	private int value;
	private int displaySize;
	private SeekBar seekBar;
	private TextView valueText;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Without android:max in the XML, the upper bound is 100.
		max = attrs.getAttributeIntValue(ANDROID_NS, "max", 100);
	}

	public void setMin(int min) {
		this.min = min;
	}

	public int getProgress() {
		return value;
	}

	public void setDisplaySize(int displaySize) {
		this.displaySize = displaySize;
	}

	@Override
	protected View onCreateDialogView() {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		// Converts 16 dp of padding to pixels: a density of 2.0 gives 32.
		int pad = (int) (16 * getContext().getResources().getDisplayMetrics().density);
		layout.setPadding(pad, pad, pad, pad);
		valueText = new TextView(getContext());
		valueText.setGravity(Gravity.CENTER_HORIZONTAL);
		layout.addView(valueText);
		seekBar = new SeekBar(getContext());
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// Shows the real value rather than the bar position: with min 10, bar position 25
				// shows 35.
				showValue(progress + min);
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
			}
		});
		layout.addView(seekBar);
		return layout;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		// the bar starts at 0, so it holds value - min
		seekBar.setMax(max - min);
		seekBar.setProgress(value - min);
		showValue(value);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			int newValue = seekBar.getProgress() + min;
			// A listener that returns false leaves both the field and the stored int unchanged.
			if (callChangeListener(newValue)) {
				value = newValue;
				persistInt(newValue);
			}
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		if (restorePersistedValue) {
			// With nothing stored yet, the current field value is kept.
			value = getPersistedInt(value);
		} else {
			value = (Integer) defaultValue;
			persistInt(value);
		}
	}

	private void showValue(int v) {
		if (displaySize > 0) {
			// Integer division: a display size of 480 and a value of 75 give "75% (360 px)".
			valueText.setText(v + "% (" + (displaySize * v / 100) + " px)");
		} else {
			valueText.setText(String.valueOf(v));
		}
	}
}
