package tv.wizzard.android.corelib;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

/**
 * Runs each item's backend request in turn on a background thread, then reports a single
 * completion or timeout to the callback on the UI thread.
 */
public class LSMobileBackendTask extends AsyncTask<ArrayList<LSMobileBackendItem>, Void, Object> {

	// Context
	private Context mCtx;

	// Timeout for retry in seconds
	private static int PARSE_TIMEOUT = 3; // 3 seconds
	/**
	 * Set by any item that gives up waiting for the network, so one timed-out item makes the whole
	 * run report a timeout.
	 */
	private boolean mTimeout = false;

	private LSMobileBackendCallback callbackObject = null;
	
	/**
	 * Constructor
	 * 
	 * @param ctx
	 *            The Context from which the task is started
	 */
	public LSMobileBackendTask(Context ctx, LSMobileBackendCallback cbObject) {
		this.mCtx = ctx;
		this.callbackObject = cbObject;
	}

	/** Task's completion */
	@Override
	protected void onPostExecute(Object result) {
		// Completion callback
		if (callbackObject != null)
			if (mTimeout) {
				callbackObject.ParsingTimeout();
			} else {
				callbackObject.ParsingComplete();
			}

		// Reset timeout
		mTimeout = false;
	}

	/** Main job method - here the url is parsed and data is collected */
	@Override
	protected Long doInBackground(ArrayList<LSMobileBackendItem>... items) {

		// Only the first list passed to execute() is processed; any further lists are ignored.
		int count = items[0].size();

		for (int i = 0; i < count; i++) {
			// Load the item's data
			doItemLoading(items[0].get(i));

			// If the task is cancelled, break the cycle
            if (isCancelled()) break;
		}

		return Long.valueOf("1");
	}

	/*
	 * Loads the data of a single item, waiting for the network if needed
	 */
	private void doItemLoading(LSMobileBackendItem item) {
        // check if connected
        int parseCount = 0;
        // Polls once a second. parseCount must exceed 3 before giving up, so the item is abandoned
        // after about 4 seconds (sleeps at counts 0, 1, 2 and 3).
        while (!LSUtils.isNetworkAvailable(mCtx)) {
            // check if retry count exhausted
            if (parseCount > PARSE_TIMEOUT) {
            	// Set timeout flag
            	mTimeout = true;
                return;
            }
           	try {
				if (isCancelled())
					return;
				else
					Thread.sleep(1000); // 1000ms
			} catch (InterruptedException e) {
			}
			parseCount++;
        }

        try {
			// Items without a backend URL are skipped silently and their callback is never called.
			if(!LSUtils.empty(item.backendUrl))
			{
				Object obj;
				if(!LSUtils.empty(item.urlParams))
					obj = LSMobileBackend.getData(item.backendUrl, item.urlParams);
				else
					obj = LSMobileBackend.getData(item.backendUrl);
				
				// A null result from the backend means the item's callback is not notified.
				if(obj != null && (item.callbackObject != null))
						item.callbackObject.ItemComplete(item.tag, item.parameterObject, obj);
			}
		} catch (Exception e) {
			LSLog.e("error in creating the splash image "  + e.getMessage());
			e.printStackTrace();
		}
	}
}
