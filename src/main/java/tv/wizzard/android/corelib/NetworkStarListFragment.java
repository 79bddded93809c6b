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
		return "6";
	}
	
	@Override
	protected String getEpisodeAscendingString()
	{
		return "7";
	}
		
	@Override
	protected Cursor fetchEpisodes(Boolean decending)
	{
		return mDbHelper.networkFetchStarred(decending);
	}
}
