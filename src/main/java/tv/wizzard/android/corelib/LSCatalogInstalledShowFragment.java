/*
 * Supplies each page fragment with that page's installed shows, taken from
 * ShowDbAdapter.fetchInstalledShowsByPage.
 */
package tv.wizzard.android.corelib;

import android.database.Cursor;

public class LSCatalogInstalledShowFragment extends LSCatalogShowFragment {
	@Override
	protected Cursor fetchShowsByPage(int pageNum) {
		ShowDbAdapter dbHelper = new ShowDbAdapter(getActivity());
		return dbHelper.fetchInstalledShowsByPage(pageNum);
	} 
}
