// Stand-in for tv.wizzard.android.iab.Purchase (Google Play In-app Billing v3 sample helper):
// a completed purchase. The code only names the type; no purchase is ever made here, so none is created.
package tv.wizzard.android.iab;

public class Purchase {

	Purchase() {
	}
}
