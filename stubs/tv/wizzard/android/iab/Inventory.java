// Stand-in for tv.wizzard.android.iab.Inventory (Google Play In-app Billing v3 sample helper):
// the purchases the user owns. Here it is always empty: nothing is ever owned.
package tv.wizzard.android.iab;

public class Inventory {

	Inventory() {
	}

	public boolean hasPurchase(String sku) {
		return false;
	}
}
