// Stand-in for com.amazon.inapp.purchasing.PurchasingManager (Amazon In-App Purchasing API v1) that
// answers "not paid": initiatePurchaseRequest returns a new request id, and the registered observer
// later gets onPurchaseResponse with status FAILED and that id, posted to the main thread as the real
// store replies asynchronously. No store is contacted, and nothing can make a purchase succeed.
package com.amazon.inapp.purchasing;

import java.util.UUID;

import android.os.Handler;
import android.os.Looper;

public final class PurchasingManager {

	private static BasePurchasingObserver sObserver;

	private PurchasingManager() {
	}

	public static void registerObserver(BasePurchasingObserver observer) {
		sObserver = observer;
	}

	public static String initiatePurchaseRequest(String sku) {
		final String requestId = UUID.randomUUID().toString();
		final BasePurchasingObserver observer = sObserver;
		if (observer != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					observer.onPurchaseResponse(new PurchaseResponse(requestId, PurchaseResponse.PurchaseRequestStatus.FAILED));
				}
			});
		}
		return requestId;
	}
}
