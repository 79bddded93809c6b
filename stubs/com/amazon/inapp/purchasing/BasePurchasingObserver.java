// Stand-in for com.amazon.inapp.purchasing.BasePurchasingObserver (Amazon In-App Purchasing API v1):
// the observer registered with PurchasingManager; subclasses override onPurchaseResponse.
package com.amazon.inapp.purchasing;

import android.content.Context;

public abstract class BasePurchasingObserver {

	public BasePurchasingObserver(Context context) {
	}

	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
	}
}
