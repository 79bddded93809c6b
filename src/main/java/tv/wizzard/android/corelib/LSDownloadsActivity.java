/*
 * Shows the download queue for one show and lets the user cancel a download, clear the app cache,
 * or delete every downloaded episode. The list is rebuilt only from broadcasts received between
 * onResume and onPause. Each broadcast carries the queued row ids and the progress of the active
 * download, and episode titles are looked up through EpisodeDbAdapter. Tapping a row opens a
 * cancel dialog that freezes list rebuilds, so the tapped position stays valid until the dialog is
 * answered. The storage usage text is refreshed on create, after purging and after every list
 * rebuild.
 */
package tv.wizzard.android.corelib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class LSDownloadsActivity extends Activity {
	
	private LSShow show;
	/**
	 * Episode row ids in the same order as the list rows, so a tapped position indexes it
	 * directly; it is replaced on every accepted broadcast.
	 */
	private ArrayList<Integer> currentDownloadList;
	private ListView mainListView;
	/**
	 * True while a cancel dialog is open; updateUI ignores broadcasts then, so currentDownloadList
	 * keeps the order the user tapped.
	 */
	private boolean disableListUpdates = false;
	private ArrayAdapter<String> listAdapter;
	
	@Override
	protected void onStart() {
		super.onStart();
        new ResumeManager().activityStarted(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
        new ResumeManager().activityEnded(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The show comes from the destId extra; a missing extra gives id 0.
		show = new LSShow(this, getIntent().getIntExtra("destId", 0));

		setContentView(R.layout.download_list);
		
		updateUsage();
		LSApplication.addActivity(this);
	}
	
	@Override 
	protected void onDestroy(){
		super.onDestroy();
		LSApplication.removeActivity(this);
	}
	
	/**
	 * Writes the bytes used by this show's app storage directory against the bytes free on
	 * external storage, both in human-readable form.
	 */
	private void updateUsage() {
		TextView usageText = (TextView)findViewById(R.id.usageTextview);
		
		long bytesFree = LSUtils.sdcardBytesAvailable();
		long bytesUsed = LSUtils.bytesUsed(LSUtils.getStorageDirForAppId(show.getAppId()));
		
		usageText.setText(LSUtils.humanReadableByteCount(bytesUsed, true) + " Used / " + LSUtils.humanReadableByteCount(bytesFree, true) + " Free");
	}
	
	/**
	 * Asks before clearing; only Yes runs trimCache, and any exception from it is printed instead
	 * of reaching the dialog.
	 */
	public void clearCache(View v){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Are you sure you want to clear the Apps cache?")
	           .setTitle("Clear Cache");
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {	
				try {
					trimCache();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		builder.setNegativeButton("No", null);
		AlertDialog dialog = builder.create();
		dialog.show();
		
	}
	
	/**
	 * Removes the app cache directory and everything below it; errors are swallowed, so a partial
	 * deletion goes unreported.
	 */
	private void trimCache(){
		try{
            File dir = getCacheDir();
            if (dir!= null && dir.isDirectory()) {
            	deleteDir(dir);
            }      
        }catch(Exception e){
        	
        }
	}
	
	/**
	 * Deletes depth-first, because a directory must be empty before it can be deleted. The first
	 * child that fails stops the walk and returns false, leaving the rest in place. A plain file
	 * skips the loop and is deleted directly.
	 */
	private boolean deleteDir(File dir) {
	    if (dir != null && dir.isDirectory()) {
	        String[] children = dir.list();
	        for (int i = 0; i < children.length; i++) {
	            boolean success = deleteDir(new File(dir, children[i]));
	            if (!success) {
	                return false;
	            }
	        }
	    }
	    return dir.delete();
	}
	
	/**
	 * Confirmation for deleteDownloads; No closes the dialog without deleting anything.
	 */
	public void purgeContent(View v){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Are you sure you want to remove all downloads?")
	           .setTitle("Remove All Downloads");
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {				
				try {
					deleteDownloads();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		builder.setNegativeButton("No", null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Remove all downloaded files. Stars will be removed for each item that we removed. 
	 */
	private void deleteDownloads() {
		
		EpisodeDbAdapter dbHelper = new EpisodeDbAdapter(this);
		if (dbHelper.isOpen() == false) {
			dbHelper.open();
		}
		
		LSDownloadManager dlManager = new LSDownloadManager();

		Cursor downloadsCursor = dbHelper.fetchDownloaded(show);
		
		downloadsCursor.moveToFirst();
		// Each downloaded episode of this show loses its file and its star. An LS_ITEM_CHANGED
		// broadcast with its _id then lets other screens refresh that row.
		while (downloadsCursor.isAfterLast() == false) {			
			final long dbId = downloadsCursor.getLong(downloadsCursor
					.getColumnIndex("_id"));
			dlManager.purgeFile(this, dbId, show);
			dbHelper.removeStar(dbId);
			
			Intent i = new Intent();
			i.setAction("tv.wizzard.android." + getString(R.string.app_id) + ".intent.action.LS_ITEM_CHANGED");
			i.putExtra("_id", dbId);
			sendBroadcast(i);
			downloadsCursor.moveToNext();
		}
		downloadsCursor.close();

		dbHelper.close();
		// Usage is recomputed after the files are gone, so the freed space shows at once.
		updateUsage();
		
	}
	
	/**
	 * Rebuilds the list from each download-list broadcast. It is registered only between onResume
	 * and onPause, so updates sent while the screen is hidden are missed until the next broadcast.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			updateUI(intent);
		}
	};
	
	@Override
    public void onResume(){
            super.onResume();
            registerReceiver(broadcastReceiver, new IntentFilter("tv.wizzard.android.corelib.downloadlist"));
    }
    
    @Override
    public void onPause(){
            super.onPause();
            unregisterReceiver(broadcastReceiver);
    }
    
    /**
     * Yes button of the cancel dialog: it re-enables list updates and asks, by broadcast, for the
     * download of the stored row id to stop.
     */
    private class LibsynCancelListener implements DialogInterface.OnClickListener{

    	private long cancelRowId;
    	public LibsynCancelListener(long rowId){
    		cancelRowId = rowId;
    	}
		@Override
		public void onClick(DialogInterface dialog, int id) {
			disableListUpdates = false;
			// send a cancel broadcast
			sendCancelBroadcast(cancelRowId);
		}
    	
    }
    
	/**
	 * The position indexes currentDownloadList, which matches the adapter rows because updateUI
	 * builds both in the same order. The title and row id are read before the dialog opens, so the
	 * database can be closed at once.
	 */
	private void askDownloadCancel(int position){
		// halt return of updates since we're cancelling
		disableListUpdates = true;
		
		EpisodeDbAdapter dbHelper = new EpisodeDbAdapter(this);
		if (dbHelper.isOpen() == false) {
			dbHelper.open();
		}
		
		final Cursor episodeCursor = dbHelper.fetchEpisode(currentDownloadList.get(position), null);
		final String title =  episodeCursor.getString(episodeCursor.getColumnIndex("title"));
		long rowid = episodeCursor.getLong(episodeCursor.getColumnIndex("_id"));	
		episodeCursor.close();
		
		dbHelper.close();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Cancel download of " + title)
	           .setTitle("Cancel");
		builder.setPositiveButton("Yes", new LibsynCancelListener(rowid));
		// No only unfreezes list updates; the download keeps going.
		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				disableListUpdates = false;				
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
		
	}
	
	/**
	 * The activity does not remove the row itself; the list changes when the next download-list
	 * broadcast arrives.
	 */
	public void sendCancelBroadcast(long cancelRowId){
		Intent i = new Intent();
		i.setAction("tv.wizzard.android." + getString(R.string.app_id) + ".intent.action.LS_REQUEST_CANCEL_DOWNLOAD");
		i.putExtra("_id", cancelRowId);
		sendBroadcast(i);
	}
	private void updateUI(Intent intent){
		if(!disableListUpdates){
			// Row ids of queued downloads taken from the broadcast; the click listener is
			// reattached on each rebuild.
			currentDownloadList = intent.getIntegerArrayListExtra("currentDownloads");
			mainListView = (ListView) findViewById( R.id.downloadsListView );
			mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {	
					askDownloadCancel(position);		
				}
			    
			  });
			
			ArrayList<String> downloadStrings = new ArrayList<String>();
			
			EpisodeDbAdapter dbHelper = new EpisodeDbAdapter(this);
			if (dbHelper.isOpen() == false) {
				dbHelper.open();
			}

			// Zero means no download is active.
			long currentlyDownloading = intent.getLongExtra("currentlyDownloading", 0);
			
			long totalDownloaded=0;
			long totalByteSize=0;
			// The active row id is put first, with its progress. For example, ids [7, 9] with
			// active 42 become [42, 7, 9]: row 42 shows its downloaded and total bytes, and rows 7
			// and 9 show Queued.
			if(currentlyDownloading > 0){
				// add currently downloading at top if it's in progress
				currentDownloadList.add(0, (int)currentlyDownloading);
				totalDownloaded = intent.getLongExtra("currentBytesDownloaded", 0);
				totalByteSize = intent.getLongExtra("currentTotalBytes", 0);
			}
			
			for (Integer rowId : currentDownloadList) {
				Cursor episodeCursor = dbHelper.fetchEpisode(rowId, null);
				String title =  episodeCursor.getString(episodeCursor.getColumnIndex("title"));
				episodeCursor.close();
				if(currentlyDownloading > 0 && rowId == currentlyDownloading){
					downloadStrings.add(title + "  ("+LSUtils.humanReadableByteCount(totalDownloaded, true) + " of " + LSUtils.humanReadableByteCount(totalByteSize, true)+")");
				}else{
					downloadStrings.add(title + "  (Queued)");
				}
			}
			
			dbHelper.close();

			// A new adapter replaces the old one on every rebuild rather than updating it in
			// place.
			this.listAdapter = new ArrayAdapter<String>(this , R.layout.downloads_row, downloadStrings);
			mainListView.setAdapter( this.listAdapter );
			updateUsage();
		}
	}
}
