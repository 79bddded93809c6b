package tv.wizzard.android.corelib;

import android.database.Cursor;

//callbacks so the task can report back to its caller
interface ItemsDownloadCallbacks {
	public Cursor itemFetchCallback(EpisodeDbAdapter dbAdapter, LSShow show);
	public void complete();
	public void cursorUpdate(Cursor c);
	public void resetList();
	/**
	 * Called from the background thread, unlike complete and cursorUpdate.
	 */
	public void endOfListReached();
}
