/*
 * Adapts the Amazon PurchasingManager to LSInApp. registerObserver stores the observer and
 * registers this object with the manager, and initiatePurchaseRequest returns the manager's
 * request id. onPurchaseResponse maps each response status to an LSInAppStatus. registerObserver
 * has to run before a purchase for the response to reach anyone.
 */
package tv.wizzard.android.corelib;

import android.app.Activity;
import android.content.Intent;

import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;

public class LSInAppAmazon extends LSInApp {
	private LSInAppResult mObserver;
	
	public LSInAppAmazon(Activity activity) {
        super(activity);
	} 
	
	public void registerObserver(LSInAppResult observer) {
		mObserver = observer;
		
		PurchasingManager.registerObserver(this);
	}

	/* (non-Javadoc)
	 * @see com.amazon.inapp.purchasing.BasePurchasingObserver#onPurchaseResponse(com.amazon.inapp.purchasing.PurchaseResponse)
	 */
	@Override
	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
	   final PurchaseResponse.PurchaseRequestStatus status = purchaseResponse.getPurchaseRequestStatus();
	   String requestString = purchaseResponse.getRequestId();
	   
	   // Responses that arrive before an observer is registered are dropped. The first argument is
	   // the request id rather than a product id, so it matches what initiatePurchaseRequest
	   // returned.
	   if (mObserver != null) {
		   if (status == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL) {
			   mObserver.purchaseResult(requestString, LSInAppResult.LSInAppStatus.PURCHASED);
		   } else if (status == PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED) {
			   mObserver.purchaseResult(requestString, LSInAppResult.LSInAppStatus.OWNED);
		   } else {
			   // Every status other than the two above becomes FAILED.
			   mObserver.purchaseResult(requestString, LSInAppResult.LSInAppStatus.FAILED);
		   }
	   }
	}

	@Override
	public String initiatePurchaseRequest(String productId) {
		return PurchasingManager.initiatePurchaseRequest(productId);
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Returns false for every request code, because this back end reads no activity results.
		return false;
	}
	
	


}
