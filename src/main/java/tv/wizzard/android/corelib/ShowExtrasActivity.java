/*
 * Shows ShowExtrasFragment full screen. It builds a FrameLayout carrying the content id and passes
 * the launching intent's extras to the fragment as its arguments. It reports start and stop to
 * ResumeManager, and creation and destruction to LSApplication.
 */
package tv.wizzard.android.corelib;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public class ShowExtrasActivity extends SherlockFragmentActivity {
	
	@Override
	protected void onStart() {
		super.onStart();
		ResumeManager rm = new ResumeManager();
		rm.activityStarted(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
        ResumeManager rm = new ResumeManager();
        rm.activityEnded(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    FrameLayout frame = new FrameLayout(this);
	    frame.setId(android.R.id.content);
	    setContentView(frame, 
	            new ViewGroup.LayoutParams(
	                    ViewGroup.LayoutParams.MATCH_PARENT, 
	                    ViewGroup.LayoutParams.MATCH_PARENT));

	    // The fragment is added only on a fresh launch, because after recreation the fragment
	    // manager restores the existing one and adding again would stack a second copy.
	    if (savedInstanceState == null) {
	    	FragmentManager fragmentManager = getSupportFragmentManager();
	    	FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

			ShowExtrasFragment fragment = new ShowExtrasFragment(); 
	    	fragment.setArguments(getIntent().getExtras());
	    	fragmentTransaction.add(android.R.id.content, fragment);
        	fragmentTransaction.commit();
        }
	    
	    LSApplication.addActivity(this);
	}
	
	@Override 
	protected void onDestroy() { 
		super.onDestroy(); 
		LSApplication.removeActivity(this); 
	}

}
