/*
 * Single-method callback for handling a back press.
 */
package tv.wizzard.android.corelib;

interface fragmentOnBack {
	public void onBackPressed() ;
}
