/*
 * Hosts an LSLinksFragment in a full-screen frame and hands it the intent's extras as its
 * arguments. It reports its lifecycle to ResumeManager on start and stop, and to LSApplication on
 * create and destroy.
 */
package tv.wizzard.android.corelib;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public class LSLinksActivity extends SherlockFragmentActivity {
 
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
   public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);

       // Create a frame to be the root of the fragment UI
       FrameLayout frame = new FrameLayout(this);
       // Giving the frame the standard content id lets the fragment transaction below target it by
       // that id.
       frame.setId(android.R.id.content);
       setContentView(frame, new ViewGroup.LayoutParams(
                   ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

       // If this is the original creation of the activity, instantiate
       // the first fragment.
       if (savedInstanceState == null) {
           FragmentManager fm = getSupportFragmentManager();
           FragmentTransaction ft = fm.beginTransaction();
           LSLinksFragment newFragment = new LSLinksFragment();
           newFragment.setArguments(getIntent().getExtras());
           ft.add(android.R.id.content, newFragment);
           ft.commit();
       }
       
       // Registered on create and removed in onDestroy, so each add has one matching remove.
       LSApplication.addActivity(this);
   }
   
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		LSApplication.removeActivity(this);
	}

}
