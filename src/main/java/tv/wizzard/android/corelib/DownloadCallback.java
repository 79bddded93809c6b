/*
 * Listener interface declaring one no-argument method, DownloadComplete, returning nothing.
 */
package tv.wizzard.android.corelib;

public interface DownloadCallback {
	public void DownloadComplete();
}
