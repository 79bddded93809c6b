// Stand-in for com.amazon.inapp.purchasing.PurchaseResponse (Amazon In-App Purchasing API v1):
// the answer to one purchase request, identified by its request id.
package com.amazon.inapp.purchasing;

public class PurchaseResponse {

	public enum PurchaseRequestStatus {
		SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_ENTITLED
	}

	private final String mRequestId;
	private final PurchaseRequestStatus mStatus;

	PurchaseResponse(String requestId, PurchaseRequestStatus status) {
		mRequestId = requestId;
		mStatus = status;
	}

	public String getRequestId() {
		return mRequestId;
	}

	public PurchaseRequestStatus getPurchaseRequestStatus() {
		return mStatus;
	}
}
