/*
 * Callback for a back-end parse, which either completes or times out.
 */
package tv.wizzard.android.corelib;

public interface LSMobileBackendCallback {
	public void ParsingComplete();
	public void ParsingTimeout();
}
