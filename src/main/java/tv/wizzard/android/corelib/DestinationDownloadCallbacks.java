/*
 * Notified when a destination download ends, with failure and modified-items flags.
 */
package tv.wizzard.android.corelib;

interface DestinationDownloadCallbacks {
	public void complete(boolean exitingOnBadTerms, boolean modifiedItems);
}
