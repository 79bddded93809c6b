package tv.wizzard.android.corelib;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Hosts a NetworkContactFragment and passes it this intent's extras as fragment arguments.
 */
public class NetworkContactActivity extends SherlockFragmentActivity {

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

		FrameLayout frame = new FrameLayout(this);
		frame.setId(android.R.id.content); // NOTE: this id is what allows us to display the fragment
		setContentView(frame, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		// The fragment is added only on first creation. On recreation the fragment manager
		// restores it, so adding it again would stack a second copy.
		if (savedInstanceState == null) {
			// Do first time initialization – add contact fragment

			// Add the fragment on initial activity setup
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			NetworkContactFragment fragment = new NetworkContactFragment();
			fragment.setArguments(getIntent().getExtras());
			fragmentTransaction.add(android.R.id.content, fragment);

			fragmentTransaction.commit();
			
		}
		
		// for finishing on destroy action situation
		LSApplication.addActivity(this);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LSApplication.removeActivity(this);
	}

}
