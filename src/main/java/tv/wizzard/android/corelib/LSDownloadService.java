/*
 * Downloads episode files listed in the episode database, one at a time, on a background
 * AsyncTask, and queues any other requests until the current one ends. downloadFile checks free
 * storage, then either starts a DLTask or queues a DownloadRequest. When the task ends,
 * onPostExecute calls finishDownload, which releases the wake lock and starts the next queued
 * request. The task streams the URL into a file, updates one progress notification and the shared
 * byte counters, then records the file as downloaded; a Handler loop broadcasts those counters
 * every two seconds. A cancel, whether by broadcast or direct call, sets a volatile flag that the
 * transfer loop checks between chunks.
 */
package tv.wizzard.android.corelib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;

public class LSDownloadService extends Service {

	/**
	 * One ID is shared by the progress, finished and foreground notifications, so each notify
	 * replaces the one shown before it.
	 */
	private static final int DOWNLOAD_NOTEMAN_ID = 123098;
	private static final String TAG = "LSDownloadService";

	private NotificationManager mNoteMan;
	private Notification mDownloadNote;
	/**
	 * Volatile because it is written on the main thread (by the cancel receiver or cancelDownload)
	 * and read by the DLTask worker thread between chunks.
	 */
	public volatile boolean cancelCurrentDownload;
	/**
	 * Set before a task starts and cleared in finishDownload; downloadFile uses it to decide
	 * between starting a download and queueing one.
	 */
	private boolean isDownloading;
	/**
	 * Database id of the episode in progress; it is matched against cancel broadcasts, put into
	 * the notification's tap intent and reported in status broadcasts.
	 */
	public long cancelableId;
	public String cancelableFileName;
	private int cancelableShow;
	public PowerManager pm;
	public PowerManager.WakeLock wl = null;
	
	private BroadcastReceiver mCancelReceiver;
	
	/**
	 * Pending requests in arrival order; the list is created on the first queue call, so null
	 * means nothing has been queued yet.
	 */
	private ArrayList<DownloadRequest> downloadRequestList = null;
	
	/**
	 * Taken from Content-Length, which is -1 when the server sends none; that makes the transfer
	 * loop read until the stream ends. Both counters are written by the worker thread and read by
	 * the status broadcast.
	 */
	long totalByteSize = 0;
	long totalDownloaded = 0;
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Work arrives through the binder, not through start intents; START_STICKY only asks the
		// system to recreate the service after it is killed.
		return START_STICKY;
	}

	private final Handler handler = new Handler();

	/**
	 * Reposts itself every 2000 ms, so once onCreate schedules it, status is broadcast until
	 * onDestroy removes the callback.
	 */
	private Runnable sendDownloadListToUI = new Runnable(){
		public void run(){
			sendListBroadcast();
			handler.postDelayed(this, 2000);
		}
	};

	private void sendListBroadcast() {
		// Collects the ids of queued (not running) requests, narrowed to int to fit an
		// integer-list extra.
		ArrayList<Integer> al = new ArrayList<Integer>();
		if (downloadRequestList != null) {
			for (DownloadRequest dr : downloadRequestList) {
				al.add((int)dr.epId);
			}
		}
		mUpdateDownloadsIntent.putIntegerArrayListExtra("currentDownloads", al);
		// Byte counters are added only while a download with a real id is running; otherwise
		// currentlyDownloading is reported as 0.
		if (isDownloading() && cancelableId > 0) {
			mUpdateDownloadsIntent.putExtra("currentlyDownloading", cancelableId);
			mUpdateDownloadsIntent.putExtra("currentBytesDownloaded", totalDownloaded);
			mUpdateDownloadsIntent.putExtra("currentTotalBytes", totalByteSize);
		} else {
			mUpdateDownloadsIntent.putExtra("currentlyDownloading", 0);
		}
		sendBroadcast(mUpdateDownloadsIntent);		
	}

	@Override
	public void onDestroy() {
		// Stops the repeating broadcast first so that no post runs against a service being torn
		// down.
		handler.removeCallbacks(sendDownloadListToUI);
		mNoteMan.cancel(DOWNLOAD_NOTEMAN_ID);
		LibsynToast.show(this, "Download Service Stopped");
		unregisterReceiver(mCancelReceiver);
		// Nulling lets registerCancelReceiver register a fresh receiver later.
		mCancelReceiver = null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	// This is the object that receives interactions from clients.
	private final IBinder mBinder = new LSDLBinder();

	public class LSDLBinder extends Binder {
		/**
		 * Bound clients call this to reach downloadFile and cancelDownload directly on the service
		 * instance.
		 */
		LSDownloadService getService() {
			return LSDownloadService.this;
		}
	}
	
	private Intent mUpdateDownloadsIntent;
	
	public static final String BROADCAST_ACTION = "tv.wizzard.android.corelib.downloadlist";

	@Override
	public void onCreate() {
		mNoteMan = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Built once and reused by every status broadcast; each send overwrites its extras.
		mUpdateDownloadsIntent = new Intent(BROADCAST_ACTION);
		handler.removeCallbacks(sendDownloadListToUI);
		// The first status broadcast goes out one second after creation, then every two seconds.
		handler.postDelayed(sendDownloadListToUI, 1000);
		registerCancelReceiver();
	}
	
	private void registerCancelReceiver () {
		if (mCancelReceiver == null) {
			// Built from the app_id resource, so each app using this library listens only for its
			// own cancel action.
			IntentFilter filter = new IntentFilter("tv.wizzard.android."
					+ getString(R.string.app_id) + ".intent.action.LS_REQUEST_CANCEL_DOWNLOAD");
			
			mCancelReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					Bundle extras = intent.getExtras();
					// A missing "_id" reads as 0 through getLong, so both a missing and a zero id
					// are ignored.
					if (extras != null && extras.getLong("_id") != 0) {
						long dbId = extras.getLong("_id");
						// if this id equals the one that's being downloaded, cancel it
						if (isDownloading() && dbId == cancelableId) {
							// Only flags the running transfer; the worker sees the flag at its
							// next chunk and stops there.
							cancelDownload();
						} else if (downloadRequestList != null) { // if not, search list and remove if possible
							for (DownloadRequest dr : downloadRequestList) {
								if (dr.epId == dbId) {
									// Removing during a for-each is only workable here because
									// break leaves the loop before the iterator advances again.
									downloadRequestList.remove(dr);
									break;
								}
							}
						}
					}
				}
			};
			registerReceiver(mCancelReceiver, filter);
		}		
	}
	
	/**
	 * Posts a fresh ongoing notification at the given percent and promotes the service to the
	 * foreground under the same ID; DLTask calls it once per download, at 0%.
	 */
	private void showNotification(String noteText, int pct) {
		// Set the icon, scrolling text and timestamp
		CharSequence text = getText(R.string.context_episode_download);
		mDownloadNote = getNotification(text, R.drawable.download_in_progress);
		mDownloadNote.contentView = getUpdatedContentView(noteText, pct);
		mNoteMan.notify(DOWNLOAD_NOTEMAN_ID, mDownloadNote);
		
		startForeground(DOWNLOAD_NOTEMAN_ID, mDownloadNote);
	}
	
	private Notification getNotification(CharSequence text, int resid) {
		return getNotification(text, resid, true, true);
	}
	
	/**
	 * cancel adds a tap_cancel extra so that tapping asks the activity to cancel; ongoing sets
	 * FLAG_ONGOING_EVENT so the user can't swipe it away.
	 */
	private Notification getNotification(CharSequence text, int resid, boolean cancel, boolean ongoing) {
		// Set the icon, scrolling text and timestamp
		Notification retNote = new Notification(resid, text, System
				.currentTimeMillis());

		if (ongoing) {
			retNote.flags |= Notification.FLAG_ONGOING_EVENT;
		}

		Intent pending;

		// The PendingIntent to launch our activity if the user selects this
		// notification
		pending = new Intent(this, LSRootActivity.class);
		pending.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The action carries the episode id, so PendingIntents for different episodes don't match;
		// for a matching one, FLAG_UPDATE_CURRENT replaces its extras.
		pending.setAction("download_" + cancelableId);
		// Episode extras are added only when a real episode is current; at id 0 the tap just opens
		// the activity.
		if (cancelableId > 0) {
			pending.putExtra("lsdl_episode", cancelableId);
			pending.putExtra("destId", cancelableShow);
			pending.putExtra("lsdl_file", cancelableFileName);
			if (cancel) {
				pending.putExtra("tap_cancel", true);
			}
		}
		retNote.contentIntent = PendingIntent.getActivity(this, 0, pending, PendingIntent.FLAG_UPDATE_CURRENT);
		return retNote;
	}
	
	/**
	 * pct is a code: below 100 is progress; 100 to 199 is success; 200 to 249 is failure; 250 to
	 * 299 is a timeout; 300 or more is a cancel. For example, 250 first picks the fail text, then
	 * replaces it with the timeout text. Nothing happens once cancelCurrentDownload is set.
	 */
	private void updateNotification(String noteText, int pct) {
		if (!cancelCurrentDownload) {
			if (pct < 100) {
				mDownloadNote.contentView = getUpdatedContentView(noteText, pct);
				mNoteMan.notify(DOWNLOAD_NOTEMAN_ID, mDownloadNote);
			} else if (pct >= 200) {
				CharSequence text = getText(R.string.notification_download_fail);
				if (pct >= 300) {
					text = getText(R.string.notification_download_canceled);
				} else if (pct >= 250) {
					text = getText(R.string.notification_download_timeout);
				}
				mDownloadNote = getNotification(text, android.R.drawable.stat_notify_error, true, false);
				mDownloadNote.contentView = getFinishedContentView(noteText, false);
				mDownloadNote.flags = Notification.FLAG_AUTO_CANCEL;
				// Drops foreground status and its notification before the auto-cancelling result
				// notice is posted under the same ID.
				stopForeground(true);
				mNoteMan.cancel(DOWNLOAD_NOTEMAN_ID);
				mNoteMan.notify(DOWNLOAD_NOTEMAN_ID, mDownloadNote);
				// A cancel posts the result and removes it at once, so no notice stays behind.
				if (pct >= 300) {
					mNoteMan.cancel(DOWNLOAD_NOTEMAN_ID);
				}
			} else {
				CharSequence text = getText(R.string.notification_download_success);
					mDownloadNote = getNotification(text, R.drawable.download_finished, false, false);
					mDownloadNote.contentView = getFinishedContentView(noteText, true);
					mDownloadNote.flags = Notification.FLAG_AUTO_CANCEL;
					stopForeground(true);
					mNoteMan.cancel(DOWNLOAD_NOTEMAN_ID);
					mNoteMan.notify(DOWNLOAD_NOTEMAN_ID, mDownloadNote);
					
					// send custom broadcast to force an update on necessary views
					Intent intent = new Intent();
					// Tells other views that the episode in cancelableId changed, so they can
					// refresh its downloaded state.
					intent.setAction("tv.wizzard.android." + getString(R.string.app_id) + ".intent.action.LS_ITEM_CHANGED");
					intent.putExtra("_id", cancelableId);
					sendBroadcast(intent);

			}
		}
	}

    private RemoteViews getFinishedContentView(String noteText, boolean success) {
		RemoteViews contentView = new RemoteViews(this.getPackageName(),
				R.layout.ongoing_download_finished_notification);

		// Stays as the failure text unless success replaces it.
		String outcomeString = "Download aborted.";
		if (success) {
			contentView.setImageViewResource(R.id.finished_image,
					R.drawable.download_finished);
			outcomeString = "Download complete.";
		} else {
			contentView.setImageViewResource(R.id.finished_image,
					android.R.drawable.stat_notify_error);
		}
		outcomeString += " Tap to display.";
		
		// truncate long title
		if (noteText.length() > 30) {
			// 27 characters plus "..." gives exactly 30, so any longer title is cut to the limit.
			noteText = noteText.substring(0, 27) + "...";
		}
		
		contentView.setTextViewText(R.id.finished_text, noteText);
		contentView.setTextViewText(R.id.finished_title, outcomeString);

		return contentView;
	}

	private RemoteViews getUpdatedContentView(String noteText, int pct) {
		// truncate long title
		if (noteText.length() > 60) {
			// 57 characters plus "..." keeps the progress title at 60.
			noteText = noteText.substring(0, 57) + "...";
		}
		RemoteViews contentView = new RemoteViews(this.getPackageName(),
				R.layout.ongoing_download_notification);
		contentView.setImageViewResource(R.id.download_image,
				R.drawable.download_in_progress);
		contentView.setTextViewText(R.id.download_title, noteText + " - Tap to cancel");
		contentView.setTextViewText(R.id.download_progress_text, pct + "%");
		// A determinate bar with a maximum of 100, so pct maps straight to the bar's position.
		contentView.setProgressBar(R.id.download_progress_bar, 100, pct, false);
		return contentView;
	}
	
	/*
	 * cancelDownload - cancels current download by setting flag. doesn't set actual state until
	 * current download finishes.
	 */
	public void cancelDownload() {
		// Must run before the flag is set, because updateNotification does nothing once
		// cancelCurrentDownload is true.
		updateNotification("Download canceled by user interaction.", 300);
		cancelCurrentDownload = true;

		try {
			if (mNoteMan != null) {
				mNoteMan = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			}
			mNoteMan.cancel(DOWNLOAD_NOTEMAN_ID);
		} catch (Exception e) {
			LSLog.e("Error canceling download: " + e);
		}
	}
	
	/*
	 * downloadFile(episode id, show)
	 * epid - the episode db id
	 * this is the main method for downloading an episode... call it and as long as it's got a valid
	 * id, the file will download with updating progress notifications and will be added to the db
	 * records as "downloaded"
	 */
	public void downloadFile(long epid, LSShow show) {

		EpisodeDbAdapter dbHelper = new EpisodeDbAdapter(getApplicationContext());
        dbHelper.open();

        Cursor itemCursor = dbHelper.fetchEpisode(epid, null);
        // The size is read before the queue decision, so even a queued request must fit in the
        // free space at the time it was requested.
        int episodeFileSize = itemCursor.getInt(itemCursor.getColumnIndexOrThrow("file_size"));
		try {
	        itemCursor.close();
		} catch (Exception e) {
			LSLog.e("Failed to close cursor or db helper... " + e);
		}
		// For example, an episode of 50,000,000 bytes with 40,000,000 bytes free is refused here.
		if ((double)episodeFileSize >= LSUtils.sdcardBytesAvailable()) {
			LSLog.i("File size: " + episodeFileSize + "  || getAvailableStorage: " + LSUtils.sdcardBytesAvailable());
			LibsynToast.show(this, "Insufficient SD card space. Download aborted.");
			// Only when idle: this starts the next queued request. During a transfer, the running
			// task's own completion will dequeue.
			if (!isDownloading())
				finishDownload();
		} else if (isDownloading()) {
			// add download request to queue
			queueDownloadRequest(new DownloadRequest(epid, show));
		} else if (!LSUtils.empty(epid)){
			// State is set before the task runs, so any call to downloadFile that follows is
			// queued instead of starting a second transfer.
			isDownloading = true;
			cancelCurrentDownload = false;
			cancelableFileName = "";
			cancelableId = epid;
			cancelableShow = show.getDestId();

			// instantiate an AsyncTask that runs in a background thread
			// to perform the download
			try {
				// The id goes in as a string and is parsed back in doInBackground.
				new DLTask(show).execute(new String[] { ""+epid });
			} catch (Exception e) {
				LSLog.e("error downloading file... " + e);
				e.printStackTrace();
				// If the task can't start, the state resets and the next queued request gets its
				// turn.
				finishDownload();
			}
		}
	}
	
	/*
	 * finishDownload method
	 * cleans download-in-progress flag
	 */
	public void finishDownload() {
		Log.i(TAG, "finishing download...");
		// Runs on the main thread from onPostExecute, or directly when a download can't start.
		isDownloading = false;
		if (!LSUtils.empty(wl)) {
			wl.release();
			wl = null;
		}
		if (cancelCurrentDownload)
			mNoteMan.cancel(DOWNLOAD_NOTEMAN_ID);
		
		// check for other requests
		DownloadRequest dlRequest = dequeueNextRequest();
		// if there is another request waiting, initiate that download
		if (dlRequest != null)
			downloadFile(dlRequest.getEpId(), dlRequest.getShow());
	}

	/**
	 * Performs one transfer off the main thread; its completion always comes back through
	 * onPostExecute to finishDownload.
	 */
	private class DLTask extends AsyncTask<String, Void, Object> {
		public EpisodeDbAdapter dbHelper = null;
		public long startTime;
		private LSShow mShow;
		
		public DLTask(LSShow show) {
			mShow = show;
		}

		/**
		 * Returns -1 for a missing parameter, 0 for an abort, and 1 otherwise; the result is not
		 * read later. Early returns skip the close at the end, which is why onPostExecute closes
		 * the helper again if it is still open.
		 */
		protected Long doInBackground(String... param) {
			String epTitle = "";
			File file = null;
			BufferedInputStream input = null;
			FileOutputStream output = null;
			try {

				if (param.length < 1) {
					return Long.valueOf("-1");
				}
				long epid = Long.valueOf(param[0]);
				
				String appId = mShow.getAppId();

				dbHelper = new EpisodeDbAdapter(getApplicationContext());
				dbHelper.open();

				Cursor itemCursor = dbHelper.fetchEpisode(epid, null);
				String fromUrl = itemCursor.getString(itemCursor
						.getColumnIndexOrThrow("url"));
				epTitle = itemCursor.getString(itemCursor
						.getColumnIndexOrThrow("title"));
				itemCursor.close();

				if (LSUtils.empty(appId))
					appId = "wizzapp";
				
				URL url = new URL(fromUrl);
				String fName = LSUtils.getFileNameFromUrl(url);
				if (LSUtils.empty(fName)) {
					// Used when the URL gives no usable file name.
					fName = "temp_file.download";
				}
				try {
					file = LSUtils.getFile(appId, fName);
				} catch (Exception e) {
					return Long.valueOf("0");
				}
				// Set before showNotification, so the notification's tap intent carries the file
				// name.
				cancelableFileName = fName;
				showNotification(epTitle, 0);

				// power mgr stuff:
				pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				// A lock that is already held is reused; finishDownload releases it and sets it to
				// null.
				if (wl == null) {
					wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
							"LSDownloadTag");
					wl.acquire();
				}
				startTime = System.currentTimeMillis();

				URLConnection ucon = url.openConnection();
				ucon.setRequestProperty("Connection", "keep-alive");
				// A read stalled for 30 s throws, which lands in the outer catch and shows the
				// failure notice.
				ucon.setReadTimeout(30000);
				totalByteSize = ucon.getContentLength();
				input = new BufferedInputStream(
						ucon.getInputStream(), 50 * 1024);
				output = new FileOutputStream(file);
				totalDownloaded = 0;

				final int BUFFER_SIZE = 50 * 1024;
				byte data[] = new byte[BUFFER_SIZE];

				int chunkSize, lastPct = 0;
				long downloadIdleTime = System.currentTimeMillis()/1000;
				chunkSize = input.read(data, 0, BUFFER_SIZE);
				// With a known length, the loop stops once the counted bytes reach Content-Length.
				// With length -1, it runs until read returns -1. For example, at Content-Length
				// 1000, a stream that ends at 800 bytes reaches the -1 branch below and is
				// reported as failed.
				while (totalDownloaded < totalByteSize || (totalByteSize < 0 && chunkSize != -1)) {
					if (chunkSize == -1) {
						Log.i(TAG, "download chunk failed... aborting...");
						output.flush();
						output.close();
						input.close();
						LSLog.i("Download had error!!!");
						updateNotification(epTitle, 200);
						return Long.valueOf("0");
					} else if (cancelCurrentDownload) {
						Log.i(TAG, "download canceled... aborting...");
						output.flush();
						output.close();
						input.close();
						return Long.valueOf("0");
					} else if (System.currentTimeMillis()/1000 - downloadIdleTime > 30) {
						Log.i(TAG, "download chunk failed... aborting...");
						output.flush();
						output.close();
						input.close();
						LSLog.i("Download has timed out!!!");
						updateNotification(epTitle, 250);
						return Long.valueOf("0");
					} else {
						try {
							output.write(data, 0, chunkSize);
							isDownloading = true;
						} catch (Exception e1) {
							Log.i(TAG, "download write failed... aborting...");
							output.flush();
							output.close();
							input.close();
							updateNotification(epTitle, 200);
							return Long.valueOf("0");
						}
						// A zero-byte read doesn't count as activity, so it doesn't reset the idle
						// timer.
						if (chunkSize > 0) {
							downloadIdleTime = System.currentTimeMillis()/1000;
						}
						totalDownloaded += chunkSize;
						double dec = (double) totalDownloaded
								/ (double) totalByteSize;
						// For example, 3,000,000 of 10,000,000 bytes gives 30. With an unknown
						// length of -1, the result is negative and no progress updates are shown.
						int pct = (int) (dec * 100.0);
						if (pct > lastPct && !cancelCurrentDownload) {
							updateNotification(epTitle, pct);
							// The next update needs pct above pct+2: after 30, the next update
							// comes at 33 or more. This limits how often the notification is
							// rebuilt.
							lastPct = pct + 2;
						}
					}
					chunkSize = input.read(data, 0, BUFFER_SIZE);
				}
				output.flush();
				output.close();
				input.close();

				// The success path runs only if the file exists and no cancel arrived after the
				// loop ended.
				if (file.exists() && !cancelCurrentDownload) {
					Uri uri = Uri.fromFile(file);
					try {
						// Records the bare file name against the episode; this is what marks it as
						// downloaded.
						dbHelper.addDownloaded(epid, fName);
						updateNotification(epTitle, 100);
					} catch (Exception e) {
						Log.i(TAG, "failed to save downloaded record in db... " + e);
						e.printStackTrace();
						// The file is deleted if its record can't be saved, so no file is left on
						// disk that the database doesn't know about.
						file.delete();
						updateNotification(epTitle, 200);
					}
				} else {
					Log.i(TAG, "DOWNLOAD not SUCCESSFUL for " + fName);
					updateNotification(epTitle, 200);
					file.delete();
				}
			} catch (Exception anything) {
				Log.e(TAG, "exception... ", anything);
				anything.printStackTrace();
				// The streams may still be null if the failure happened before they opened;
				// closeQuietly handles that.
				IOUtils.closeQuietly(input);
				IOUtils.closeQuietly(output);
				updateNotification(epTitle, 200);
				if (file != null)
					file.delete();
			}

			if (dbHelper != null) {
				dbHelper.close();
			}

			return Long.valueOf("1");
		}

		/**
		 * Runs on the main thread after every task, aborted or not, so the next queued download
		 * always gets started.
		 */
		protected void onPostExecute(Object result) {
			if (dbHelper != null && dbHelper.isOpen()) {
				dbHelper.close();
			}
			Log.i(TAG, "download took " + ((System.currentTimeMillis()-startTime)/1000)
					+ " sec");
			
			finishDownload();
		}

	}
	
	/*
	 * queueDownloadRequest() - adds request to array
	 */
	private void queueDownloadRequest(DownloadRequest downloadRequest) {
		if (downloadRequestList == null)
			downloadRequestList = new ArrayList<DownloadRequest>();

		// contains relies on DownloadRequest.equals, so a request for the same episode and
		// destination is queued only once.
		if (!downloadRequestList.contains(downloadRequest))
			downloadRequestList.add(downloadRequest);
	}
	
	/*
	 * dequeueNextRequest() - removes item from array
	 * if list is not null and isn't empty, returns next request
	 */
	private DownloadRequest dequeueNextRequest () {
		if (downloadRequestList != null && !downloadRequestList.isEmpty()) {
			// Taking from index 0 serves requests in the order they were queued.
			return downloadRequestList.remove(0);
		}
		return null;
	}
	
	/*
	 * accessor for download state
	 */
	public boolean isDownloading() {
		return isDownloading;
	}
	
	/*
	 * private class to hold download requests
	 */
	private class DownloadRequest {
		private long epId;
		private LSShow show;
		
		public DownloadRequest(long epId, LSShow show) {
			this.epId = epId;
			this.show = show;
		}

		public long getEpId() {
			return epId;
		}
		
		public LSShow getShow() {
			return show;
		}
		
		@Override
		public boolean equals(Object obj) { 
			boolean result;
			if (obj == this) { 
				result = true; 
			} else if (obj == null || obj.getClass() != this.getClass()) { 
				result = false; 
			} else { 
				DownloadRequest rq = (DownloadRequest) obj; 
				result = this.epId == rq.epId
						&& this.show.getDestId() == rq.getShow().getDestId(); 
			} 
			return result; 
		}

		@Override
		public int hashCode() {
			   int hash = 31;
			   // Uses the same two fields as equals, so equal requests hash alike; a null show
			   // counts as 0.
			   hash = 31 * (hash + (show == null ? 0 : show.getDestId())) + (int)epId;
			   return hash;		}
	
	}
}
