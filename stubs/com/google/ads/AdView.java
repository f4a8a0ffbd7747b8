// Stand-in for the old AdMob SDK's AdView, which no registry here serves. It is an empty layout
// that reaches no network: loadAd only logs the request under the tag "Ads", in or out of test
// mode.
package com.google.ads;

import android.app.Activity;
import android.util.Log;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout {
	private final AdSize adSize;
	private final String adUnitId;

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		this.adSize = adSize;
		this.adUnitId = adUnitId;
	}

	public void loadAd(AdRequest request) {
		Log.i("Ads", "Banner " + adSize + " requested for '" + adUnitId + "'"
				+ (request.testing ? " in test mode on " + request.testDevices : ""));
	}
}
