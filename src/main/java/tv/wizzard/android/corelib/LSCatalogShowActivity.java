/*
 * Base activity for the catalog pagers. onCreate inflates the pager layout and reads an optional
 * "_id" row id, from saved state first and then from intent extras. It attaches a FragmentAdapter
 * whose fragment class and page count come from the subclass overrides getFragmentClass and
 * getNumPages. refreshActivity swaps in a fresh adapter so the pages are rebuilt. onStart creates
 * the progress dialog and LSPurchaser that page fragments use for purchases, and onActivityResult
 * passes results to the purchaser first. Subclasses get a cancelable loading dialog, which is
 * closed on pause.
 */
package tv.wizzard.android.corelib;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.Button;

public class LSCatalogShowActivity extends FragmentActivity {	
	protected FragmentAdapter mAdapter;
	
	protected ViewPager mPager;
	protected CirclePageIndicator mCircleIndicator;
	protected Long mRowId;	
	protected ProgressDialog pd;
	protected LSPurchaser mPurchaser;	
	
	private ProgressDialog loadingDialog = null;
	
	/**
	 * Subclasses override both methods; the base class supplies no fragment class and zero pages.
	 */
	protected Class getFragmentClass() {
		return null;
	}
	
	protected int getNumPages() {
		return 0;
	}
	
    public void doLayout(ViewPager aPager, CirclePageIndicator anIndicator, Button firstButton, Button lastButton) {

    }	
    
    public void refreshActivity() {
		// Replaces the adapter instead of updating the old one, so the pager rebuilds its pages
		// and re-reads getNumPages.
		mAdapter = new FragmentAdapter(getSupportFragmentManager(), this.getFragmentClass());
		mPager.setAdapter(mAdapter);    	
    } 
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_pager);
		
		mAdapter = new FragmentAdapter(getSupportFragmentManager(), this.getFragmentClass());
		
        // Saved state takes priority over the intent. Bundle.getLong returns 0 when extras exist
        // but lack "_id", so mRowId is null only when there are no extras at all.
        mRowId = (savedInstanceState == null) ? null : (Long) savedInstanceState.getSerializable("_id");
        if (mRowId == null) {
            Bundle extras = getIntent().getExtras();
            mRowId = extras != null ? extras.getLong("_id") : null;
        }		
        
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        
        mCircleIndicator = (CirclePageIndicator) findViewById(R.id.circles);
        mCircleIndicator.setViewPager(mPager);
        
        LSApplication.addActivity(this);        
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		pd = new ProgressDialog(this);
		// Both are recreated on each start; page fragments read pd and mPurchaser directly.
		mPurchaser = new LSPurchaser(this, pd, true);
		
		ResumeManager rManager = new ResumeManager();
		rManager.activityStarted(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		ResumeManager rManager = new ResumeManager();
		rManager.activityEnded(this);		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LSApplication.removeActivity(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        outState.putSerializable("_id", mRowId);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	protected void startLoadingDialog() {
		try {
			// Only one loading dialog exists at a time. Cancelling it dismisses it and finishes
			// the activity; any exception from showing it is swallowed.
			if(loadingDialog == null) {
				loadingDialog = ProgressDialog.show(this, "","Loading...", true, true, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						finish();
					}
				});
			}
		} catch (Exception e) {
		}		
	}
	
	protected void closeLoadingDialog() {
		// The field is cleared so that startLoadingDialog can create a new dialog later.
		if(loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}
	
	@Override
	protected void onPause() {
		// The loading dialog is dismissed before pausing so it is not left attached to the window.
		closeLoadingDialog();
		super.onPause();
	}

	/**
	 * Builds each page fragment reflectively from the stored class and passes the zero-based page
	 * index as "num".
	 */
	public class FragmentAdapter extends FragmentStatePagerAdapter {
		Class mClass = null;
		
		public FragmentAdapter(FragmentManager fm, Class aClass) {
			super(fm);
			mClass = aClass;
		}

		@Override
		public int getCount() {
			return getNumPages();
		}

		@Override
		public Fragment getItem(int position) {
			Fragment f = null;
			try {
				// The class needs a public no-argument constructor. If creation fails, the stack
				// trace is printed and null is returned.
				f = (Fragment) mClass.newInstance();
				Bundle args = new Bundle();
				args.putInt("num", position);
				f.setArguments(args);
			} catch(Exception e) {
				e.printStackTrace();
			}
			return f;
		}
	}
	
	public void bootShow(LSShow show) {
		Intent intent = new Intent(this, LSRootActivity.class);
		intent.putExtra("destId", show.getDestId());
		startActivity(intent);		
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		// The purchaser gets the result first, and super runs only when it returns false. If
		// mPurchaser is null, super is not called either.
		if((mPurchaser != null) && (mPurchaser.handleActivityResult(requestCode, resultCode, data) == false)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}	
}
