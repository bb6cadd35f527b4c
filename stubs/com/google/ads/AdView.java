// Stand-in for the old AdMob SDK's AdView: no ad network here, so the banner is an empty
// layout that shows nothing; loadAd and destroy do nothing else.
package com.google.ads;

import android.app.Activity;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout {
	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	public void loadAd(AdRequest request) {
	}

	public void destroy() {
	}
}
