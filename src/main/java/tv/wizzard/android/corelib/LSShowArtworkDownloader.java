/*
 * Downloads the splash, background and icon artwork of queued shows one show at a time, then
 * writes each saved file's local path back into the show's record. addShow appends to pendingShows
 * and starts work only when isWorking is false. doDownloading builds a download list for the head
 * item and runs one FileDownloadTask with this object as the callback. FileComplete updates the
 * matching URL column for each finished file, and DownloadComplete notifies the head item's
 * callback, removes it and starts the next. The show being downloaded stays at the head of
 * pendingShows until DownloadComplete removes it.
 */
package tv.wizzard.android.corelib;

import android.content.Context;

import java.util.ArrayList;

/**
 * Class used to download artwork for shows, one show at a time
 */
public class LSShowArtworkDownloader implements FileDownloadCallback, DownloadCallback {

	private class pendShowListItem {
		private LSShow show;
		private int position;
		private Context ctx;
		private ShowArtworkDownloadCallback callbackObject; 
	}
	
	private ArrayList<pendShowListItem> pendingShows = null;
	private boolean isWorking = false;
	private FileDownloadTask mArtworkDownloadTask = null;
    /**
     * Tags tell FileComplete which column a finished file belongs to; the values only need to
     * differ.
     */
    private static final int TAG_BG = 2;
    private static final int TAG_ICON = 1;
    private static final int TAG_SPLASH = 3;
	
	public LSShowArtworkDownloader() {
		pendingShows = new ArrayList<pendShowListItem>();
	}
	
	public interface ShowArtworkDownloadCallback {
		public void ShowArtworkDownloadComplete(int position); 
	} 
	
	public void addShow(Context ctx, LSShow show, int position, ShowArtworkDownloadCallback callbackObject) {
		LSLog.i("Adding show" + show.getAppId());
		
		pendShowListItem newItem = new pendShowListItem();
		newItem.show = show;
		newItem.position = position;
		newItem.ctx = ctx;
		newItem.callbackObject = callbackObject;
		pendingShows.add(newItem);
		
		if (isWorking == false) {
			doDownloading();
		}
	}
	
	private void doDownloading() {
		// Clearing isWorking on an empty queue lets the next addShow restart the loop.
		if (pendingShows.size() == 0) {
			isWorking = false;
		} else {
			isWorking = true;
			pendShowListItem curItem = pendingShows.get(0);
			ArrayList<FileDownloadItem> downloadList = new ArrayList<FileDownloadItem>();
			addShowToDownloadList(downloadList, curItem.show);
			mArtworkDownloadTask = new FileDownloadTask(curItem.ctx.getApplicationContext(), this);
			mArtworkDownloadTask.execute(downloadList);	
		}
	}
	
    /**
     * Add all of the downloadable artwork for a show to a download list
     * 
     * @param downloadList - where to put the list
     * @param show - the show with the artwork
     */
    private void addShowToDownloadList(ArrayList<FileDownloadItem> downloadList, LSShow show) {
		addItemToDownloadList(downloadList, show, show.getSplashUrl(), "splash.png", TAG_SPLASH);
		addItemToDownloadList(downloadList, show, show.getBgUrl(), "bg.png", TAG_BG);
		addItemToDownloadList(downloadList, show, show.getIconUrl(), "icon.png", TAG_ICON);
    }

    /**
     * A single artwork item is added to the download list
     * 
     * @param downloadList - where to put the list
     * @param show - the show with the artwork
     */
   private void addItemToDownloadList(ArrayList<FileDownloadItem> downloadList, LSShow show, 
		   String url, String fName, int tag) {
		// A null or empty URL adds no item, so a show with no artwork URLs gives an empty list.
		if ((url == null) || (url.equals(""))) {
			return;
		}
		FileDownloadItem item = new FileDownloadItem();
		item.appId = show.getAppId();
		item.downloadUrl = url;
		item.saveFilename = fName;
		// Files go in a subdirectory named after the destination id, e.g. destId 42 gives "42".
		item.subDir = String.valueOf(show.getDestId());
		item.callbackObject = this;
		item.parameterObject = show;
		item.tag = tag;
		downloadList.add(item);
    }	
	
	public void cancel() {
		// If DownloadComplete fires after a cancel, the cleared queue makes it return early.
		if (mArtworkDownloadTask != null) mArtworkDownloadTask.cancel(false);
		pendingShows.clear();
		isWorking = false;
	}
	
	@Override
	public void DownloadComplete() {
		if ((pendingShows == null) || (pendingShows.size() == 0)) {
			return;
		}
		
		pendShowListItem curItem = pendingShows.get(0);
		
		if (curItem.callbackObject != null) {
			curItem.callbackObject.ShowArtworkDownloadComplete(curItem.position);
		}
		// The item is removed only after its callback, and doDownloading then takes the new head.
		pendingShows.remove(0);
		
		try {
			doDownloading();
		} catch (Exception ex) {
		
		}
	}

	@Override
	public void FileComplete(int tag, Object parameter, String localUrl) {
		// Each setter writes to the database right away, so the show's next getter requeries and
		// returns the local path.
		if (tag == TAG_SPLASH) {
			((LSShow)parameter).setSplashUrl(localUrl);							
		} else if (tag == TAG_ICON) {
			((LSShow)parameter).setIconUrl(localUrl);							
		} else if (tag == TAG_BG) {
			((LSShow)parameter).setBgUrl(localUrl);							
		}				
	}

}
