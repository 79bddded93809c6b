// Stand-in for com.amazon.device.ads.AdLayout (old Amazon Mobile Ads SDK): the ad banner view.
// It is an empty FrameLayout; loadAd fetches nothing, so no ad is ever shown.
package com.amazon.device.ads;

import android.app.Activity;
import android.widget.FrameLayout;

public class AdLayout extends FrameLayout {

	public enum AdSize {
		AD_SIZE_320x50
	}

	public AdLayout(Activity activity, AdSize adSize) {
		super(activity);
	}

	public void loadAd(AdTargetingOptions options) {
	}

	public void destroy() {
	}
}
