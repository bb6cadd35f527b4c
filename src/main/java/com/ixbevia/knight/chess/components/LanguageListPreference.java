/*
 * Shows a two-row language picker with a flag icon beside each name, and updates its own summary
 * to name the current language. When the dialog is prepared, refreshSummary reads the stored code
 * from SettingsModel and builds the icon adapter. A tap stores "ba" or "ee", applies it through
 * Utils.setLanguage and finishes the hosting settings screen. It then starts SahMatActivity from
 * SahModel.context.
 */
package com.ixbevia.knight.chess.components;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ixbevia.knight.chess.R;
import com.ixbevia.knight.chess.SahMatActivity;
import com.ixbevia.knight.chess.SettingsActivity;
import com.ixbevia.knight.chess.domain.DeviceItem;
import com.ixbevia.knight.chess.model.SahModel;
import com.ixbevia.knight.chess.model.SettingsModel;
import com.ixbevia.knight.chess.utils.Utils;

import java.util.ArrayList;

public class LanguageListPreference extends ListPreference {
	/**
	 * Rebuilt on every dialog preparation, so each opening sees freshly loaded strings.
	 */
	ListAdapter mAdapter = null;
	Context mContext;

	public LanguageListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		Resources resources = getContext().getResources();

		// Runs each time the dialog is about to open, so the summary tracks a language changed
		// since the last opening.
		refreshSummary(resources);

		// The row order is the contract with the click listener: index 0 maps to "ba" and index 1
		// to "ee", so reordering or adding a row means changing both places.
		final ArrayList<DeviceItem> languages = new ArrayList<DeviceItem>();
		languages.add(new DeviceItem(resources.getString(R.string.bosnian_text), R.drawable.bih));
		languages.add(new DeviceItem(resources.getString(R.string.english_text), R.drawable.eng));

		mAdapter = new ArrayAdapter<DeviceItem>(getContext(), android.R.layout.select_dialog_item, android.R.id.text1, languages) {
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView textView = (TextView) view.findViewById(android.R.id.text1);
				textView.setCompoundDrawablesWithIntrinsicBounds(languages.get(position).icon, 0, 0, 0);
				textView.setTextSize(18);
				final float scale = getContext().getResources().getDisplayMetrics().density;
				// Converts 5 dp to pixels, rounded to nearest: at density 2.0 this is 5*2+0.5 =
				// 10.5, truncated to 10; at density 1.5 it is 8.0, giving 8.
				int dpAsPixels = (int) (5 * scale + 0.5f);
				textView.setCompoundDrawablePadding(dpAsPixels);
				return view;
			}
		};

		builder.setAdapter(mAdapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// Any other index leaves the stored code as it was, but the language is still
				// reapplied and the activities still restart.
				if (item == 0) {
					SettingsModel.getInstance().setLanguage("ba");
				} else if (item == 1) {
					SettingsModel.getInstance().setLanguage("ee");
				}

				// Reads the value back from the model rather than using a local, so whatever the
				// model holds is what gets applied.
				Utils.setLanguage(SettingsModel.getInstance().getLanguage(), getContext());

				// Restart the main activity so the new language takes effect; CLEAR_TOP replaces the
				// old one, as its finish() exits the app
				((SettingsActivity) getContext()).finish();
				Intent llIntent = new Intent();
				llIntent.setClass(SahModel.context, SahMatActivity.class);
				llIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				SahModel.context.startActivity(llIntent);
			}
		});

		// A null positive button means the only way to choose is tapping a row.
		builder.setPositiveButton(null, null);
	}

	/**
	 * Summary is "<current language label>: <language name>"; for a code other than "ba" or "ee"
	 * it is left unchanged.
	 */
	public void refreshSummary(Resources res) {
		if ("ba".equals(SettingsModel.getInstance().getLanguage())) {
			setSummary(res.getString(R.string.current_language) + ": " + res.getString(R.string.bosnian_text));
		} else if ("ee".equals(SettingsModel.getInstance().getLanguage())) {
			setSummary(res.getString(R.string.current_language) + ": " + res.getString(R.string.english_text));
		}
	}
}
