// Stand-in for com.amazon.device.ads.AdRegistration (old Amazon Mobile Ads SDK): registers the app's
// ad id. Nothing is registered, as no ad network is contacted.
package com.amazon.device.ads;

import android.content.Context;

public final class AdRegistration {

	private AdRegistration() {
	}

	public static void setAppUniqueId(Context context, String appUniqueId) {
	}
}
