/*
 * Picks a purchasing back end at run time: an empty google_play_key resource gives the Amazon
 * variant, anything else gives the Google one. Both subclasses report outcomes through an
 * LSInAppResult observer.
 */
package tv.wizzard.android.corelib;

import android.app.Activity;
import android.content.Intent;

import com.amazon.inapp.purchasing.BasePurchasingObserver;

public abstract class LSInApp extends BasePurchasingObserver {
	
	public static LSInApp createInApp(Activity activity) {
		String keyString = activity.getString(R.string.google_play_key);
		if (keyString == null || keyString.length() == 0) {
			return new LSInAppAmazon(activity);
		} else {
			return new LSInAppGoogle(activity);
		}
	}
	
	public LSInApp(Activity activity) {
		super(activity);
	}
	
	public abstract void registerObserver(LSInAppResult observer);
	public abstract String initiatePurchaseRequest(String productId);
	public abstract boolean handleActivityResult(int requestCode, int resultCode, Intent intent);
}
