/*
 * Sets up the shared episode list for the stream: its own order preference, the sort_date column,
 * stream playthrough modes and the stream query. It registers itself as the delete callback, so
 * removing selected rows marks those episodes as played instead of deleting them.
 */
package tv.wizzard.android.corelib;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

public class NetworkStreamListFragment extends NetworkEpisodeListFragment implements networkListDelete
{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate so the remove button is visible when onStart first runs updateMenu.
        setDeleteCallback(this, "Are you sure you want to mark selected episodes as played?");
    }

	@Override
	protected String getEpisodeOrderPref()
	{
		return "network_stream_decending";
	}
	@Override
	protected String getEpisodeSortKey()
	{
		return "sort_date";
	}
	
	@Override
	protected String getEpisodeDescendingString()
	{
		return PlaythroughManager.CONTINUOUS_NETWORK_STREAM_NEWEST_FIRST;
	}
	
	@Override
	protected String getEpisodeAscendingString()
	{
		return PlaythroughManager.CONTINUOUS_NETWORK_STREAM_OLDEST_FIRST;
	}
		
	@Override
	protected Cursor fetchEpisodes(Boolean decending)
	{
		return mDbHelper.networkFetchStream(decending);
	}

    @Override
    public void deleteItem(Cursor item)
    {
        // The item is the adapter's cursor already moved to the selected row; only is_played is
        // changed, through the fragment's open helper.
        long curRowId = item.getLong(item.getColumnIndex("_id"));
        ContentValues values = new ContentValues();
        values.put("is_played", 1);
        mDbHelper.update(curRowId, values);
    }
}
