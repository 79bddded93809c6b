/*
 * Shows the no_stars image as the whole screen. It registers with LSApplication between onCreate
 * and onDestroy and reports start and stop to ResumeManager.
 */
package tv.wizzard.android.corelib;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

public class StarredActivity extends Activity {
	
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
        
        ImageView img = new ImageView(this);
        img.setImageResource(R.drawable.no_stars);
        setContentView(img);
     		
        LSApplication.addActivity(this);
    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LSApplication.removeActivity(this);
	}

}
