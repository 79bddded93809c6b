/*
 * Shows installed shows in the shared pager. The page count comes from the highest install
 * position at nine per page, and it is recomputed on each resume and each refresh.
 */
package tv.wizzard.android.corelib;

public class LSCatalogInstalledShowActivity extends LSCatalogShowActivity {
	private int mNumPages = 0;
	
	@Override
	protected Class getFragmentClass() {
		return LSCatalogInstalledShowFragment.class;
	}

	private void determineNumberPages() {
		ShowDbAdapter dbHelper = new ShowDbAdapter(this);
		int maxPosition = dbHelper.getMaxInstallPosition();
		// A highest position of 17 gives 17/9+1 = 2 pages; 0 gives 1 page.
		mNumPages = (maxPosition / 9) + 1;
		mPager.getAdapter().notifyDataSetChanged();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		refreshActivity();
	}
	
	@Override
	public void refreshActivity() {
		super.refreshActivity();
		determineNumberPages();
	}	
	
	@Override
	protected int getNumPages() {
		return mNumPages;
	}
}
