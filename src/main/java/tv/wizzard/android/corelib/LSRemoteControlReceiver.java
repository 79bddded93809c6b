/*
 * Logs the attached key event for media button broadcasts only; any other broadcast action is
 * ignored, and nothing else happens.
 */
package tv.wizzard.android.corelib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LSRemoteControlReceiver extends BroadcastReceiver {

	  @Override
	  public void onReceive(Context ctx, Intent i) {
	    if (Intent.ACTION_MEDIA_BUTTON.equals(i.getAction())) {
	      LSLog.i("MEDIA BUTTON PRESSED!!!!!! EXTRA KEY EVENT " + i.getParcelableExtra(Intent.EXTRA_KEY_EVENT));
	    }
	  }

	
}
