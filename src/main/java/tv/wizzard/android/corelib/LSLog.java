/*
 * Static logging helpers that prefix each message with a level marker and the native heap in use.
 * Each message goes to the Android log under one tag and also to TestFlight.log. Setting
 * productionRelease to true turns every method here into a no-op.
 */
package tv.wizzard.android.corelib;

import android.os.Debug;
import android.util.Log;

import com.testflightapp.lib.TestFlight;

public final class LSLog {
	/**
	 * Every method here checks this flag before doing any work.
	 */
	public static final boolean productionRelease = false;
	
	public static void i(String message) {
		
		if (!productionRelease) {
			// Converts bytes to whole megabytes by integer division. For example, 5,500,000 bytes
			// gives 5 MB.
			int memoryUsedMb = (int)(Debug.getNativeHeapAllocatedSize() / 1048576L);
			String mems = String.format(" - Memory Used: %d MB", memoryUsedMb);

			Log.i("PODCAST-APP", "(" + mems + ") *LS-INFO* " + message);
			TestFlight.log("(" + mems + ") *LS-INFO* " + message);
		}
	}

	public static void e(String message) {
		
		if (!productionRelease) {
			int memoryUsedMb = (int)(Debug.getNativeHeapAllocatedSize() / 1048576L);
			String mems = String.format(" - Memory Used: %d MB", memoryUsedMb);

			Log.e("PODCAST-APP", "(" + mems + ") *LS-ERROR* " + message);
			TestFlight.log("(" + mems + ") *LS-ERROR* " + message);
		}
	}

	public static void d(String message) {
		
		if (!productionRelease) {
			int memoryUsedMb = (int)(Debug.getNativeHeapAllocatedSize() / 1048576L);
			String mems = String.format(" - Memory Used: %d MB", memoryUsedMb);

			Log.d("PODCAST-APP", "(" + mems + ") *LS-DEBUG* " + message);
			TestFlight.log("(" + mems + ") *LS-DEBUG* " + message);
		}
	}
	
	/**
	 * Same as i, but with its own marker, and the Android log line also carries a separator bar.
	 */
	public static void f(String message) {
		
		if (!productionRelease) {
			int memoryUsedMb = (int)(Debug.getNativeHeapAllocatedSize() / 1048576L);
			String mems = String.format(" - Memory Used: %d MB", memoryUsedMb);

			Log.i("PODCAST-APP", "(" + mems + ") *LS-FFUUUUUU* |||||||||||||| " + message);
			TestFlight.log("(" + mems + ") *LS-FFUUUUUU* " + message);
		}
	}
}
