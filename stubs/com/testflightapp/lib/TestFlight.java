// Stand-in for com.testflightapp.lib.TestFlight (TestFlight SDK, now defunct): remote logging.
// log hands the line to android.util.Log instead.
package com.testflightapp.lib;

import android.util.Log;

public final class TestFlight {

	private TestFlight() {
	}

	public static void log(String message) {
		Log.d("TestFlight", message);
	}
}
