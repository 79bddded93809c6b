// Stand-in for tv.wizzard.android.iab.IabResult (Google Play In-app Billing v3 sample helper):
// the outcome of a billing operation, a response code (0 = success) and a message.
package tv.wizzard.android.iab;

public class IabResult {

	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage + " (response " + mResponse + ")";
	}
}
