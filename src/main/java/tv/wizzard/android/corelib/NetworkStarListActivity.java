/*
 * Hosts a NetworkStarListFragment in a frame that fills the screen, passing the launching intent's
 * extras to it as arguments. The fragment is added only on first creation, because the fragment
 * manager restores it after recreation. Start and stop are reported to ResumeManager, and the
 * activity is registered with LSApplication from creation until destruction.
 */
package tv.wizzard.android.corelib;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public class NetworkStarListActivity extends SherlockFragmentActivity
{
	@Override
	protected void onStart() {
		super.onStart();
		new ResumeManager().activityStarted(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		new ResumeManager().activityEnded(this);		
	}
    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		FrameLayout frame = new FrameLayout(this);
		frame.setId(android.R.id.content);

		setContentView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		if (savedInstanceState == null)
		{
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			NetworkStarListFragment newFragment = new NetworkStarListFragment();
			newFragment.setArguments(getIntent().getExtras());
			ft.add(android.R.id.content, newFragment);
	    	ft.commit();
		}
		LSApplication.addActivity(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		LSApplication.removeActivity(this);
	}
}
