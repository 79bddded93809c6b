/*
 * Hosts the all-episode extras list as one full-screen fragment and passes the launching intent's
 * extras to that fragment as its arguments. The lifecycle hooks come in pairs: onStart and onStop
 * report to ResumeManager, and onCreate and onDestroy add this activity to, then remove it from,
 * the LSApplication stack of open activities.
 */
package tv.wizzard.android.corelib;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public class AllEpisodeExtrasActivity extends SherlockFragmentActivity {
	//-----------------------------------------------------------------------------------------------------------------------------------------
	// onStart
	//-----------------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onStart() {
        super.onStart();
        new ResumeManager().activityStarted(this);
    }
	//-----------------------------------------------------------------------------------------------------------------------------------------
	// onStop
	//-----------------------------------------------------------------------------------------------------------------------------------------
	@Override
	protected void onStop() {
		super.onStop();
        new ResumeManager().activityEnded(this);
	}
	//-----------------------------------------------------------------------------------------------------------------------------------------
	// onCreate (host the extras fragment in a full-screen frame)
	//-----------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout frame = new FrameLayout(this);
		// Giving the frame the platform content id lets the fragment transaction below use it as
		// the container.
		frame.setId(android.R.id.content);
		setContentView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		// This runs only on a fresh start, because after recreation the fragment manager restores
		// the existing fragment, and adding it again would stack a second copy.
		if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			AllEpisodeExtrasFragment list = new AllEpisodeExtrasFragment();	        
			// The fragment reads its show id from the "destId" entry of these extras.
			list.setArguments(getIntent().getExtras());
			ft.add(android.R.id.content, list);
			ft.commit();
		}
		
		// Add us to our central stack of open Activities
		LSApplication.addActivity(this);
    }
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Remove us from our central stack of open Activities
		LSApplication.removeActivity(this);
	}
}
