/*
 * Receives a back-end result together with an int tag and a parameter object.
 */
package tv.wizzard.android.corelib;

public interface LSMobileBackendItemCallback {
	public void ItemComplete(int tag, Object parameterObject, Object resultObject);
}
