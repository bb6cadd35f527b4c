/*
 * Shows a banner ad in the activity's adViewContainer and cycles it on timers: requestAd puts up a
 * new banner and schedules hideAd one minute later, and hideAd with refresh true schedules
 * requestAd one minute after that. Both timer tasks return to the UI thread through
 * SahModel.context before touching views. All three methods act only while the display-ads setting
 * is on, except that destroy cancels the timer regardless. The adView and timer fields are the
 * shared state, and each new schedule cancels the old timer first.
 */
package com.ixbevia.knight.chess.components;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.ixbevia.knight.chess.R;
import com.ixbevia.knight.chess.model.SahModel;
import com.ixbevia.knight.chess.model.SettingsModel;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class BKCAdView {
	private Activity context;
	private Timer timer;
	private Set<String> testDevices;
	private AdView adView;
	public BKCAdView(Activity context) {
		this.context = context;
		testDevices = new HashSet<String>();
		testDevices.add("5A105317DD8A63D51FCA88E1C15AEA94");
	}
	
	public void requestAd() {
		if (SettingsModel.getInstance(context).getDisplayAds()) {
			try {
				LinearLayout adViewContainer = (LinearLayout) context.findViewById(R.id.adViewContainer);
				if (adViewContainer != null) {
					adViewContainer.setVisibility(View.VISIBLE);
					// Clearing the container and destroying the old banner before building a new
					// one keeps only one AdView alive at a time.
					adViewContainer.removeAllViews();
					if (adView != null) {
						adView.destroy();
					}
					adView = new AdView(SahModel.context, AdSize.SMART_BANNER, "a14fc9eeca674ca");
					adView.setGravity(Gravity.RIGHT);
					adViewContainer.addView(adView);
					adViewContainer.setGravity(Gravity.RIGHT);
					AdRequest req = new AdRequest();
					adView.loadAd(req);
					if (timer != null) {
						timer.cancel();
					}
					timer = new Timer();
					// After 60000 ms, one minute, hideAd(true) removes this banner and starts the
					// next cycle.
					timer.schedule(new TimerTask() {

						@Override
						public void run() {
							SahModel.context.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									hideAd(true);
								}
							});
						}
					}, 60000);
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Removes the banner only while the ads setting is on; the timer, which may still run after
	 * the ads were turned off, is cancelled either way.
	 */
	public void destroy() {
		if (SettingsModel.getInstance(context).getDisplayAds()) {
			if (adView != null) {
				// Destroy the AdView.
				LinearLayout adViewContainer = (LinearLayout) context.findViewById(R.id.adViewContainer);
				if (adViewContainer != null) {
					adViewContainer.removeView(adView);
				}
				adView.destroy();
			}
		}
		if (timer != null) {
			timer.cancel();
		}
	}
	
	public void hideAd(boolean refresh) {
		if (SettingsModel.getInstance(context).getDisplayAds()) {
			try {
				LinearLayout adViewContainer = (LinearLayout) context.findViewById(R.id.adViewContainer);
				if (adViewContainer != null) {
					adViewContainer.setVisibility(View.INVISIBLE);
					adViewContainer.removeAllViews();
				}
				
				if (adView != null) {
					adView.destroy();
					// Nulling the field lets destroy and the next requestAd skip a banner that is
					// already torn down.
					adView = null;
				}
				if (timer != null) {
					timer.cancel();
				}
				if (refresh) {
					timer = new Timer();
					timer.schedule(new TimerTask() {

						@Override
						public void run() {
							SahModel.context.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									requestAd();
								}
							});
						}
					}, 60000);
				}
			} catch (Exception e) {

			}
		}
	}
}
