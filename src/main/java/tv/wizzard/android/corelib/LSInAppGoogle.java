/*
 * Runs a Google billing purchase as a chain of asynchronous steps. The constructor starts helper
 * setup and sets isInit on success. initiatePurchaseRequest then queries the inventory, and
 * onQueryInventoryFinished either reports OWNED or launches the purchase flow.
 * onIabPurchaseFinished reports PURCHASED or FAILED. The activity has to forward its results
 * through handleActivityResult for the flow to finish. mProductId holds one product at a time, so
 * a second request replaces it.
 */
package tv.wizzard.android.corelib;

import android.app.Activity;
import android.content.Intent;

import tv.wizzard.android.iab.IabHelper;
import tv.wizzard.android.iab.IabResult;
import tv.wizzard.android.iab.Inventory;
import tv.wizzard.android.iab.Purchase;

public class LSInAppGoogle  extends LSInApp implements IabHelper.OnIabPurchaseFinishedListener, IabHelper.QueryInventoryFinishedListener {

	private Activity mActivity;
	private IabHelper mHelper;
	private String mProductId;
	private LSInAppResult mObserver;
	private boolean isInit = false;
	
	/**
	 * Request code given to launchPurchaseFlow. handleActivityResult passes every result to the
	 * helper along with its code.
	 */
	final static int RC_REQUEST = 45454;
	
	public LSInAppGoogle(Activity activity) {
		super(activity);
		
		mActivity = activity;
        
		String keyString = mActivity.getString(R.string.google_play_key);
		mHelper = new IabHelper(activity, keyString);

		mHelper.enableDebugLogging(false);		
		// Setup finishes asynchronously. Until it succeeds, initiatePurchaseRequest returns null,
		// and a failed setup leaves isInit false for the life of this object.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) 
			{
				if (!result.isSuccess()) {
					LibsynToast.show(mActivity, "Error setting up inapp billing");
				} else {
					isInit = true;
				}
			}
		});

	}

	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		if (result.isFailure()) {
			if (mObserver != null) {
				mObserver.purchaseResult(mProductId, LSInAppResult.LSInAppStatus.FAILED);
			}
	          
		} else {
		    Boolean isPurchased = inventory.hasPurchase(mProductId);
			if (isPurchased) {
				
				if (mObserver != null) {
					mObserver.purchaseResult(mProductId, LSInAppResult.LSInAppStatus.OWNED);
				}
			} else {
				mHelper.launchPurchaseFlow(mActivity, mProductId, RC_REQUEST, this);
			}
		}

	}

	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase info) {
        
		if (result == null || result.isFailure()) {
			if (mObserver != null) {
				mObserver.purchaseResult(mProductId, LSInAppResult.LSInAppStatus.FAILED);
			}
		} else {
			if (mObserver != null) {
				mObserver.purchaseResult(mProductId, LSInAppResult.LSInAppStatus.PURCHASED);
			}
		}
	}

	@Override
	public void registerObserver(LSInAppResult observer) {
		mObserver = observer;
	}

	@Override
	public String initiatePurchaseRequest(String productId) {
		if (!isInit) {
			return null;
		}
		// The lower-cased id is used for both the inventory check and the purchase, and observers
		// receive it in that form. For example, "Premium_Show" becomes "premium_show".
		mProductId = productId.toLowerCase();
		
		mHelper.queryInventoryAsync(this);
		
		return mProductId;
	}
	
	@Override
	public boolean handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}



}
