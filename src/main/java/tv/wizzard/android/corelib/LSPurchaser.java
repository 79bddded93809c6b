package tv.wizzard.android.corelib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;

/**
 * Class to execute in-app purchase attempts
 */
public class LSPurchaser implements LSInAppResult {
	
	/** The context/activity associated with this object */
	private Activity mActivity;
	
	/** The ProgressDialog used to display while the transaction to purchase an item is performed */
	private ProgressDialog mPd;

	/** Flag to indicate whether the activity should close after a purchase event */
	private boolean mExitAfterPurchase = false;
	
	/** The in-app purchase handler */
	private LSInApp mLSInApp;
	
	/**
	 * Creates a new LSPurchaser instance
	 * @param newActivity the Activity used for the purchase flow
	 * @param newPd the ProgressDialog to display/dismiss during the transaction
	 * @param exitAfterPurchase whether the activity should finish after a successful purchase
	 */
	public LSPurchaser(final Activity newActivity, final ProgressDialog newPd, boolean exitAfterPurchase) {
		// Registering as observer is what routes purchase outcomes back into purchaseResult.
		mActivity = newActivity;
		mPd = newPd;
		mExitAfterPurchase = exitAfterPurchase;
		mLSInApp = LSInApp.createInApp(mActivity);
		mLSInApp.registerObserver(this);
	}
	
	/**
	 * Initiates an in-app purchase request for the product with the given id
	 * @param productId the product id
	 * @return the request id of this in-app purchase request
	 */
	public String initiatePurchaseRequest(String productId) {
		return mLSInApp.initiatePurchaseRequest(productId);
	}
	
	@Override
	public void purchaseResult(String requestId, LSInAppStatus status) {
		// The progress dialog is dismissed for every status, including ones that show nothing
		// else.
		if (mPd != null) mPd.dismiss();
		// An item that is already owned is handled exactly like a new purchase: the show is added
		// and opened.
		if (status == LSInAppStatus.PURCHASED || status == LSInAppStatus.OWNED) {
			LSLog.i("Purchase was SUCCESSFUL!!");
			Intent intent = new Intent(mActivity, LSRootActivity.class);
			// The show is looked up by the purchase request id. If none is found, the purchase
			// still succeeded but there is nothing to open.
			LSShow show = LSShow.newInstanceByRequestId(mActivity, requestId);
			if (show != null)
			{
				show.addShowToCatalog(mActivity);
				intent.putExtra("destId", show.getDestId());
				mActivity.startActivity(intent);
				
				// Finishing happens only after the root activity has been started and only on
				// success with a found show.
				if (mExitAfterPurchase) mActivity.finish();
			}
			else
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setPositiveButton("Done", null);
				builder.setTitle("Coming Soon");
				builder.setMessage("This show is coming soon.  Please check back later to add!");
				builder.show();
			}
		} else if (status == LSInAppStatus.FAILED) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setPositiveButton("Done", null);
			builder.setTitle("Coming Soon");
			builder.setMessage("This show is coming soon.  Please check back later to add!");
			builder.show();
		}		
	}
	
	/**
	 * Passes an activity result on to the in-app purchase handler.
	 * @param requestCode the request code of the result
	 * @param resultCode the result code of the purchase confirmation
	 * @param data the Intent data
	 * @return true if the code was handled, false otherwise
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return mLSInApp.handleActivityResult(requestCode, resultCode, data);
	}
}
