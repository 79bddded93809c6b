/*
 * Downloads a list of files in the background, one at a time, handing each finished file's path to
 * that item's own callback, then notifying the task's callback on the UI thread once the list is
 * done.
 */
package tv.wizzard.android.corelib;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;

public class FileDownloadTask extends AsyncTask<ArrayList<FileDownloadItem>, Void, Object> {
	private Context mCtx;
	private DownloadCallback callbackObject;
	
    public FileDownloadTask(Context ctx, DownloadCallback cbObject) {
    	mCtx = ctx;
        callbackObject = cbObject;
    }    	


	@Override
	protected void onPostExecute(Object result) {
		if(callbackObject != null) {
			callbackObject.DownloadComplete();
		}
	}		

	@Override
	protected Long doInBackground(ArrayList<FileDownloadItem>... list) {
		
		// Only the first list passed to execute is processed, and cancellation is checked after
		// each item, so the current item always finishes first.
		int count = list[0].size();
		
		for(int i = 0; i < count; i++) {
			FileDownloadItem item = list[0].get(i);
			doItemLoading(item);
			
			if(this.isCancelled()) {
				break;
			}
		}
		return Long.valueOf("1"); 
	}
	
	/**
	 * Reports the item only when a non-empty URL yields an existing file with a non-empty path;
	 * any exception is logged and swallowed, so the loop goes on to the next item.
	 */
	private void doItemLoading(FileDownloadItem item) {
		try {
			if(!LSUtils.empty(item.downloadUrl)) {
				File itemFile = LSUtils.getCacheableFileFromUrl(mCtx, item.downloadUrl, item.subDir, -1L, item.appId, item.saveFilename);
				if(itemFile != null && itemFile.exists()) {
					String itemPath = itemFile.getAbsolutePath();
					if(!LSUtils.empty(itemPath)) {
						item.callbackObject.FileComplete(item.tag, item.parameterObject, itemPath);
					}
				}
				
			}
		} catch(Exception e) {
			LSLog.e("error in creating the splash image " + e.getMessage());
			e.printStackTrace();
		}	
	}
	
}
