/*
 * Hosts an EpisodeExtrasFragment in a full-screen frame and passes the launching intent's extras
 * on as the fragment's arguments. A new ResumeManager is told of each start and stop. The activity
 * registers with LSApplication on create and removes itself on destroy.
 */
package tv.wizzard.android.corelib;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public class EpisodeExtrasActivity extends SherlockFragmentActivity
{
	
	@Override
	protected void onStart() {
		
    	super.onStart();

    	new ResumeManager().activityStarted(this);
    }

    @Override
    protected void onStop() {
    	super.onStop();
		ResumeManager resumeManager = new ResumeManager();
		resumeManager.activityEnded(this);
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        FrameLayout frame = new FrameLayout(this);
        // Giving the frame the content id lets the fragment transaction below target it.
        frame.setId(android.R.id.content);
        setContentView(frame , new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT) );
        
        /**
         * If there was no previous state, the fragment won't exist, so add one
         */
        if (savedInstanceState == null)
        {
            // After recreation the FragmentManager restores the earlier fragment itself, so adding
            // one here again would stack a duplicate.
            FragmentManager fragmentManager   = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction =  fragmentManager.beginTransaction();
            
            EpisodeExtrasFragment fragment      = new EpisodeExtrasFragment();
            // The fragment reads links_text, pdf_url, bonus_url and wallpaper_url from these
            // arguments.
            fragment.setArguments(getIntent().getExtras());
            
            fragmentTransaction.add(android.R.id.content, fragment);                
            fragmentTransaction.commit();
        }
        
        // register with the application's list of activities
        LSApplication.addActivity(this);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();

        LSApplication.removeActivity(this);

    }
    

}
