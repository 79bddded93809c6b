package tv.wizzard.android.corelib;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		LocalBackend.start();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
		Class<? extends Activity> cls = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
		final Activity root = Robolectric.buildActivity(cls, main).setup().get();
		LocalBackend.waitFor(() -> ((TabWidget) root.findViewById(android.R.id.tabs)).getChildCount() > 0);
		TabWidget tabs = (TabWidget) root.findViewById(android.R.id.tabs);
		for (int i = 0; i < tabs.getChildCount(); i++)
			System.out.println("tab: " + ((TextView) tabs.getChildAt(i).findViewById(android.R.id.title)).getText());
	}
}
