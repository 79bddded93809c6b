package tv.wizzard.android.corelib;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;

/**
 * The application object: keeps the central stack of open Activities
 */
public class LSApplication extends Application {
	private static final ArrayList<Activity> sActivities = new ArrayList<Activity>();

	/**
	 * Push an Activity on the stack (called from its onCreate)
	 * @param activity
	 */
	public static void addActivity(Activity activity) {
		synchronized (sActivities) {
			if (!sActivities.contains(activity))
				sActivities.add(activity);
		}
	}

	/**
	 * Remove an Activity from the stack (called from its onDestroy)
	 * @param activity
	 */
	public static void removeActivity(Activity activity) {
		synchronized (sActivities) {
			sActivities.remove(activity);
		}
	}
}
