/*
 * Sets up the shared episode list for starred episodes: its own order preference, the
 * star_sort_date column for drag order, starred playthrough modes and the starred query. It sets
 * no delete callback, so the remove button stays hidden.
 */
package tv.wizzard.android.corelib;

import android.database.Cursor;

public class NetworkStarListFragment extends NetworkEpisodeListFragment
{
	@Override
	protected String getEpisodeOrderPref()
	{
		return "network_star_decending";
	}
	@Override
	protected String getEpisodeSortKey()
	{
		return "star_sort_date";
	}
	
	@Override
	protected String getEpisodeDescendingString()
	{
		return PlaythroughManager.CONTINUOUS_NETWORK_STARRED_NEWEST_FIRST;
	}
	
	@Override
	protected String getEpisodeAscendingString()
	{
		return PlaythroughManager.CONTINUOUS_NETWORK_STARRED_OLDEST_FIRST;
	}
		
	@Override
	protected Cursor fetchEpisodes(Boolean decending)
	{
		return mDbHelper.networkFetchStarred(decending);
	}
}
