/*
 * Contract through which purchase back ends report a product as purchased, already owned or
 * failed.
 */
package tv.wizzard.android.corelib;

interface LSInAppResult {
	public enum LSInAppStatus {PURCHASED, OWNED, FAILED};
	public void purchaseResult(String productId, LSInAppStatus status);
}
