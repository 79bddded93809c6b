package tv.wizzard.android.corelib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.IBinder;
import android.util.Log;

import java.io.File;

/**
 * Utility class that
 * 1) Handles binding to the LSDownloadService when called with downloadFile()
 * 2) queues the requested download while the service is not yet bound
 */
public class LSDownloadManager {
	/**
	 * These fields are static, so every LSDownloadManager instance shares one service binding.
	 */
	private static LSDownloadService lsdl;
	private static Context lsdlContext;
	private static boolean lsdlIsBound;
	private static final String LTAG = "LS-DWNLD";
	private static LibsynServiceConnection mLSDLConn = null;
	
	/**
	 * Get a reference to the download service currently bound
	 */
	LSDownloadService getService() {
		return lsdl;
	}
	
	/**
	 * Bind the LSDownloadService to a given download
	 * @param ctx
	 * @param epid
	 * @param show
	 */
	void bindLSDL (Context ctx, long epid, LSShow show) {
		// Only one episode is queued. Each bind makes a new connection holding just this epid and
		// replaces mLSDLConn.
		mLSDLConn = new LibsynServiceConnection (epid, show);
		
		// Binding through the application context keeps the binding independent of the caller's
		// Activity.
		lsdlContext = ctx.getApplicationContext();
		
		lsdlContext.bindService (new Intent(lsdlContext, LSDownloadService.class), mLSDLConn, Context.BIND_AUTO_CREATE);
		// This is set as soon as the bind is requested, but lsdl stays null until
		// onServiceConnected. For that reason downloadFile checks both.
		lsdlIsBound = true;
	}
	
	/**
	 * Purge the downloaded file of a given episode ID
	 * @param ctx Android Context
	 * @param epid
	 */
	public void purgeFile (Context ctx, long epid, LSShow show) {
		try {
			// With no bound service this call throws, the catch skips the cancel, and the purge
			// still goes on.
			if (lsdl.isDownloading())
				lsdl.cancelDownload();
		} catch (Exception e) {
			// pass
		}
		
		try {
			EpisodeDbAdapter dbHelper = new EpisodeDbAdapter(ctx);
			dbHelper.open();
			
			Cursor itemCursor = dbHelper.fetchEpisode(epid, show);
			// The path is read before removeDownloaded runs for this episode.
			final String downloadedFileName = itemCursor.getString(itemCursor.getColumnIndexOrThrow("downloaded_path"));
			String appid = show.getAppId();
			
			dbHelper.removeDownloaded(epid);
			itemCursor.close();
			dbHelper.close();
			
			File f = LSUtils.getFile(appid, downloadedFileName);
			boolean deleted = f.delete();
			Log.i(LTAG, "file deleted? [" + deleted + "] at path [" + downloadedFileName + "]");
		} catch (Exception e) {
			Log.e(LTAG, "error purging file... " + e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Purge a downloaded file based on only the name
	 * @param ctx
	 * @param fName name of downloaded file only (in external directory for ourselves)
	 * @param appid
	 */
	public void purgeFileName (Context ctx, String fName, String appid) {
		try {
			if (lsdl != null)
				lsdl.cancelDownload();
			
			File f = LSUtils.getFile(appid, fName);
			boolean deleted = f.delete();
			Log.i(LTAG, "file deleted? [" + deleted + "] at path [" + fName + "]");
		} catch (Exception e) {
			Log.e(LTAG, "error purging file based on name... [" + fName + "] -- " + e);
		}
	}
	
	/**
	 * Purge an entire directory
	 * @param path
	 * @return whether the directory itself was deleted
	 */
	public boolean purgeDirectory(File path) {
		if (path.exists()) {
			File[] files = path.listFiles();
            // listFiles returns null when path is not a readable directory. In that case path
            // itself is left in place and true is returned.
            if (files == null)
                return(true); // nothing to do then
            
			for (int i=0; i<files.length; i++) {
				if (files[i].isDirectory()) {
					purgeDirectory(files[i]);
				} else {
					files[i].delete();
				}
			}
		}
		// A directory that still has children cannot be deleted, so this returns false if any
		// child delete failed.
		return(path.delete());
	}
	
	/**
	 * Download the file for a given episode ID
	 * @param ctx Android Context
	 * @param epid
	 */
	void downloadFile (Context ctx, long epid, LSShow show) {
		if (LSUtils.empty(epid)) {
			Log.e(LTAG, "no epid given for download file");
			return;
		}
		
		// While the service is not connected, bind it and let onServiceConnected start this
		// episode.
		if (lsdlIsBound == false || lsdl == null) {
			Log.i(LTAG, "lsdl not bound; queueing " + epid);
			bindLSDL (ctx, epid, show);
			return;
		} else {
			Log.i(LTAG, "lsdl bound; downloading: " + epid);
			lsdl.downloadFile(epid, show);
		}
	}
	
	/**
	 * Internal class used for the ServiceConnection to download services
	 */
	private class LibsynServiceConnection implements ServiceConnection {
		public long currentDownload;
		public LSShow currentShow;
		
		public LibsynServiceConnection(long queuedDownload, LSShow queuedShow) {
			currentDownload = queuedDownload;
			currentShow = queuedShow;
		}
		
		public void onServiceConnected(ComponentName className, IBinder service) {
			lsdl = ((LSDownloadService.LSDLBinder)service).getService();
			
			// The queued episode starts once the service arrives. Epids of 0 or less are not
			// started.
			if (currentDownload > 0)
				lsdl.downloadFile(currentDownload, currentShow);
		}
		public void onServiceDisconnected(ComponentName className) {
			// lsdlIsBound stays true after a disconnect, so downloadFile relies on this null to
			// bind again.
			lsdl = null;
		}
	}
}
