/*
 * Shows a drag-reorderable list of network episodes from the database, with a toggle for sort
 * order and, when a subclass sets a delete callback, a mode for selecting and removing several
 * rows. Subclasses supply the query, the preference key, the sort column and the playthrough modes
 * through the abstract hooks. onStart attaches the button listeners, then updateList opens the
 * database, fetches a cursor and binds it; show titles and artwork are looked up for each row, and
 * missing artwork is downloaded and applied when the batch finishes. Dropping a dragged row writes
 * a new sort value into that row, while choosing an order copies release times back into the sort
 * column.
 */
package tv.wizzard.android.corelib;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.zalnovik.dragndroplist.DragNDropListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class NetworkEpisodeListFragment
        extends SherlockFragment
		implements
        FileDownloadCallback,
        DownloadCallback,
        DragNDropListView.OnItemDragNDropListener,
        AdapterView.OnItemClickListener
{
	private LibsynDragNDropCursorAdapter mAdapter;
	/**
	 * Drawables from finished file downloads, held until DownloadComplete sets them on their image
	 * views and clears the list.
	 */
	private List<ImageData> imageList = new ArrayList<ImageData>();
	/**
	 * True means newest first. It also decides which playthrough mode a tapped episode opens with.
	 */
	private Boolean decending = false;
	private Button mRemoveEpisode;
	private Button mDoneRemoveEpisode;
	private Button mButtonAscending;
	private Button mButtonDescedning;
	private DragNDropListView mList;
	private String episodeOrderPref = null;
	private String episodeSortKey = null;
	private String episodeDescendingString = null;
	private String episodeAscendingString = null;
	/**
	 * True while selection checkboxes are shown; the row binder and updateMenu both read it.
	 */
	private boolean removing = false;

    /**
     * Opened by ensureDatabase and closed and nulled in onStop; subclasses query through it, so
     * they depend on ensureDatabase having run first.
     */
    protected EpisodeDbAdapter mDbHelper;
    /**
     * One entry per cursor row: 1 when that row is selected for removal, otherwise 0. Every
     * updateList rebuilds it with all zeros.
     */
    private ArrayList<Integer> checks = new ArrayList<Integer>();
    /**
     * While null, the remove button is hidden and the done button does nothing beyond leaving
     * remove mode.
     */
    private networkListDelete mDeleteCallback = null;
    private String mDeleteText = null;
    /**
     * Number of checked rows, kept in step with checkbox clicks; pressing done with zero skips the
     * dialog.
     */
    private int mCheckCount;

	NetworkEpisodeListFragment()
	{
	}

    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		// The subclass hooks are read once and cached, because the listeners and binder below use
		// the cached strings.
		episodeOrderPref = getEpisodeOrderPref();
		episodeSortKey = getEpisodeSortKey();
		episodeDescendingString = getEpisodeDescendingString();
		episodeAscendingString = getEpisodeAscendingString();
		// A stored value of 1 selects newest first; any other value selects oldest first.
		decending = (LSUtils.getIntPref(this.getActivity(), episodeOrderPref) == 1);			
	}

    /**
     * Needs to be called before onStart runs updateMenu, or the remove button stays hidden; the
     * text becomes the confirmation message.
     */
    protected void setDeleteCallback(networkListDelete cb, String deleteText)
    {
        mDeleteCallback = cb;
        mDeleteText = deleteText;
    }

	private void addSortListeners()
	{
		mButtonAscending.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				decending = false;
				LSUtils.setIntPref(NetworkEpisodeListFragment.this.getActivity(), episodeOrderPref, 0);
				// resetSort runs before updateList so that the new query already reads the
				// rewritten sort column.
				resetSort();
				updateList();
				updateMenu();
			}
		});
		mButtonDescedning.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				decending = true;
				LSUtils.setIntPref(NetworkEpisodeListFragment.this.getActivity(), episodeOrderPref, 1);
				resetSort();
				updateList();
				updateMenu();
			}
		});		
	}

	private void addRemoveListeners()
	{
		mRemoveEpisode.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				removing = true;
				// Only redraws the rows so the binder shows checkboxes; selections start from the
				// zeros written by the last updateList.
				mAdapter.notifyDataSetChanged();
				updateMenu();						
			}
		});
		mDoneRemoveEpisode.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
                removing = false;
                if (mDeleteCallback != null)
                {
                    // With nothing checked, it just refreshes to hide the checkboxes.
                    if (mCheckCount > 0)
                    {
                        confirmRemove();
                    }
                    else
                    {
                        updateList();
                        updateMenu();
                    }
                }
			}

            private void confirmRemove()
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(NetworkEpisodeListFragment.this.getActivity());

                // Both answers refresh the list and buttons; only Yes hands the checked rows to
                // the delete callback.
                builder.setMessage(mDeleteText)
                        .setTitle("Remove From List");

                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        try
                        {
                            // Exceptions are printed and swallowed, so a failure closes the dialog
                            // without refreshing the list.
                            doRemove();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                    private void doRemove()
                    {
                        // getItem returns the adapter's cursor moved to row i. After a row is
                        // cleared, i-- makes the loop look at the same index again, now 0, so it
                        // moves on. Example: checks [0,1,1] calls the callback for rows 1 and 2.
                        for (int i = 0; i < checks.size(); i++)
                        {
                            if (checks.get(i) == 1)
                            {
                                LSLog.i("Remove at index " + i);
                                Cursor deleteItem = (Cursor)mAdapter.getItem(i);
                                mDeleteCallback.deleteItem(deleteItem);
                                checks.set(i, 0);
                                i--;
                            }
                        }
                        updateList();
                        updateMenu();
                    }
                });

                builder.setNegativeButton("No", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        updateList();
                        updateMenu();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
	}

	/**
	 * Walks every row and writes release_timestamp into the sort column wherever the two differ,
	 * so the list returns to release-time order and any dragged order is lost. Rows that already
	 * match are not written.
	 */
	protected void resetSort()
	{
		Cursor cursor = mAdapter.getCursor();
		// Position -1 makes the first moveToNext land on row 0.
		cursor.moveToPosition(-1);

		long mRow = 0;
		EpisodeDbAdapter mDbHelper = new EpisodeDbAdapter(getActivity());
		while (cursor.moveToNext())
		{
			long timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("release_timestamp"));
			long curRowId = cursor.getLong(cursor.getColumnIndex("_id"));
			long sortTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow(episodeSortKey));
			if (timestamp != sortTimestamp)
			{
				ContentValues values = new ContentValues();
				values.put(episodeSortKey, Long.valueOf(timestamp));
				mRow = mDbHelper.update(curRowId, values);
				LSLog.i("mRow is " + mRow);
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View fragmentView = inflater.inflate(R.layout.network_episode_list, container, false);

		mButtonAscending = (Button)fragmentView.findViewById(R.id.oldest_first);
		mButtonDescedning = (Button)fragmentView.findViewById(R.id.newest_first);
		mRemoveEpisode = (Button)fragmentView.findViewById(R.id.remove_episode);
		mDoneRemoveEpisode = (Button)fragmentView.findViewById(R.id.done_remove_episode);
		mList = (DragNDropListView)fragmentView.findViewById(R.id.netEpisodeList);
		// Only the views are looked up here; listeners and the adapter are attached in onStart.
		return fragmentView;
	}
	
	private void updateMenu()
	{
		// Only the button for the other order is visible, so the pair acts as one toggle.
		if (decending)
		{
			mButtonAscending.setVisibility(View.VISIBLE);
			mButtonDescedning.setVisibility(View.GONE);
		}
		else
		{
			mButtonAscending.setVisibility(View.GONE);
			mButtonDescedning.setVisibility(View.VISIBLE);
		}
        if (mDeleteCallback != null)
        {
            if (removing)
            {
                mRemoveEpisode.setVisibility(View.GONE);
                mDoneRemoveEpisode.setVisibility(View.VISIBLE);
            }
            else
            {
                mRemoveEpisode.setVisibility(View.VISIBLE);
                mDoneRemoveEpisode.setVisibility(View.GONE);
            }
        }
        else
        {
            // Without a callback, only the remove button is hidden; the done button keeps its
            // current visibility.
            mRemoveEpisode.setVisibility(View.GONE);
        }
	}

	@Override
	public void onStart()
	{
		super.onStart();
		
		addSortListeners();
		addRemoveListeners();
		updateMenu();
		// Runs on every start: onStop closes the database, so updateList reopens it and fetches a
		// fresh cursor.
		updateList();
	}

	private void updateList()
	{		
		// Has to come first, because the subclasses' fetchEpisodes query mDbHelper.
		ensureDatabase();
		Cursor cursor = fetchEpisodes(decending);
        // Selections reset on each refresh so that indices line up with the new cursor's rows.
        checks.clear();
        mCheckCount = 0;
        int i;
        for (i = 0; i < cursor.getCount(); i++)
        {
            checks.add(i, 0);
        }
        String[] from = new String[] {"destination", "title", "body", "release_date", "destination", "destination" };
        // Pairs with the array above by index. destination feeds the artwork, the show title and
        // the checkbox, and the binder handles all three itself.
        int[] to = new int[] { R.id.network_list_show_image, R.id.text1, R.id.text2, R.id.text3, R.id.text4, R.id.delete_button };
		if (mAdapter == null)
		{
			mAdapter = new LibsynDragNDropCursorAdapter(this.getActivity(), R.layout.network_episode_list_row, cursor, from, to, R.id.reorder_control);
			mAdapter.setSortKey(episodeSortKey);
			mList.setDragNDropAdapter(mAdapter);
			mList.setOnItemDragNDropListener(this);					
			mList.setOnItemClickListener(this);
					
			mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder()
			{
				public boolean setViewValue(View view, Cursor cursor, int columnIndex)
				{    	
					if(view.getId() == R.id.text4)
					{
						// The destination value is used as a show id, and that show's title is
						// shown instead of the raw number.
						LSShow mShow = new LSShow(getActivity(), cursor.getInt(columnIndex));
						((TextView)view).setText(mShow.getTitle());
						return true;
					}
                    else if(view.getId() == R.id.delete_button)
                    {
                        CheckBox theCheckbox = (CheckBox)view;
                        // The row position is re-tagged on every bind so the click listener
                        // updates the right checks entry even after the view is recycled.
                        theCheckbox.setTag(cursor.getPosition());

                        // Checked state is restored from checks on each bind; otherwise a recycled
                        // checkbox would keep another row's state.
                        if (removing)
                        {
                            if (checks.get(cursor.getPosition()) == 1)
                            {
                                theCheckbox.setChecked(true);
                            }
                            else
                            {
                                theCheckbox.setChecked(false);
                            }
                            theCheckbox.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            theCheckbox.setVisibility(View.GONE);
                        }
                        theCheckbox.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // isChecked already holds the new state when onClick runs, so
                                // checking adds one to the count and unchecking takes one away.
                                if (((CheckBox)view).isChecked())
                                {
                                    checks.set((Integer)view.getTag(), 1);
                                    mCheckCount++;
                                }
                                else
                                {
                                    checks.set((Integer)view.getTag(), 0);
                                    mCheckCount--;
                                }
                            }
                        });
                        return true;
                    }
					else if(view.getId() == R.id.network_list_show_image)
					{
						LSShow mShow = new LSShow(getActivity(), cursor.getInt(columnIndex));
						String imageUrl = mShow.getUrl();
						// A height hint is added only when the URL has no query string; a URL that
						// already contains '?' is left as it is.
						if (imageUrl != null && imageUrl.indexOf('?') == -1)
						{
							imageUrl = imageUrl + "?height=50";
						}
						if (imageUrl != null)
						{
							File aFile = LSUtils.getPrivateFile(getActivity(), mShow.getAppId(), LSUtils.getPathFromUrl(imageUrl), LSUtils.SHOW_IMAGE_DIR);
							if (aFile.exists())
							{
			                	Drawable theDrawable = Drawable.createFromPath(aFile.getAbsolutePath());
			                    ImageView theImage = (ImageView)view;
			                    theImage.setImageDrawable(theDrawable);
			                    return true;
							}
							else
							{
								// The view is carried as the parameter object so FileComplete can
								// set the image on it later. One task starts for each missing
								// image bind.
								ArrayList<FileDownloadItem> downloadList = new ArrayList<FileDownloadItem>();
								FileDownloadItem item = new FileDownloadItem();
								item.appId = mShow.getAppId();
								item.downloadUrl = imageUrl;
								item.saveFilename = LSUtils.getPathFromUrl(imageUrl);
								item.subDir = LSUtils.SHOW_IMAGE_DIR;
								item.callbackObject = NetworkEpisodeListFragment.this;
								item.parameterObject = view;
								downloadList.add(item);
								FileDownloadTask mArtworkDownloadTask = new FileDownloadTask(NetworkEpisodeListFragment.this.getActivity(), NetworkEpisodeListFragment.this);
								mArtworkDownloadTask.execute(downloadList);
								// Returning false lets the adapter's default binding run for this
								// view.
								return false;
							}
						}
					}
					// text1 to text3 also end here and get the adapter's default text binding.
					return false;
				}			
			});				
		}
		else
		{
			// changeCursor swaps in the new rows and closes the previous cursor.
			mAdapter.changeCursor(cursor);
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onStop()
	{
        super.onStop();
        // Pairs with ensureDatabase in updateList; nulling makes the next start create a new
        // helper.
        mDbHelper.close();
        mDbHelper = null;
	}
	
	/**
	 * Called with mDbHelper already open; true asks for newest first.
	 */
	protected abstract Cursor fetchEpisodes(Boolean decending);
	protected abstract String getEpisodeOrderPref();
	protected abstract String getEpisodeSortKey();
	protected abstract String getEpisodeDescendingString();
	protected abstract String getEpisodeAscendingString();

	/**
	 * Creates the helper if onStop cleared it and opens it if it is closed, so it can run on every
	 * refresh.
	 */
	public void ensureDatabase()
	{
		if (mDbHelper == null)
		{
			mDbHelper = new EpisodeDbAdapter(getActivity());
		}
		if (!mDbHelper.isOpen())
			mDbHelper.open();
	}
	
	private class ImageData
	{
		public Drawable drawable;
		public ImageView imageView;
		
		public ImageData(Drawable theDrawable, ImageView theImageView)
		{
			drawable = theDrawable;
			imageView = theImageView;
		}
	}

	@Override
	public void FileComplete(int tag, Object parameter, String fileName)
	{
		// Only decodes and queues the image; the views are updated together in DownloadComplete.
		Drawable theDrawable = Drawable.createFromPath(fileName);
		ImageData anImageData = new ImageData(theDrawable, (ImageView)parameter);
		imageList.add(anImageData);
	}

	@Override
	public void DownloadComplete()
	{
		for (int i = 0; i < imageList.size(); i++)
		{
			ImageData theData = imageList.get(i);
			theData.imageView.setImageDrawable(theData.drawable);
		}
		imageList.clear();
	}

	@Override
	public void onItemDrag(DragNDropListView parent, View view, int position, long id)
	{
	}

	@Override
	public void onItemDrop(DragNDropListView parent, View view, int startPosition, int endPosition, long id)
	{
		// A missing neighbour at the top or bottom is replaced by 0 or the large bound, and the
		// two are swapped for descending order. Either way the replacement lies past every real
		// row in that direction.
		long prevTime = 0;
		long nextTime = 9223372036854775L;
		if (decending)
		{
			prevTime = 9223372036854775L;
			nextTime = 0;
		}
		// getItem moves the one shared cursor, so the row id is read before the neighbours are
		// fetched.
		Cursor cursor = (Cursor)mAdapter.getItem(endPosition);
		String curTitle = cursor.getString(cursor.getColumnIndexOrThrow("title"));
		LSLog.i("Cur Title is " + curTitle);
		long curRowId;
		String prevTitle;
		String nextTitle;
		curRowId = cursor.getLong(cursor.getColumnIndex("_id"));
		if (endPosition > 0)
		{
			cursor = (Cursor)mAdapter.getItem(endPosition - 1);
			prevTitle = cursor.getString(cursor.getColumnIndexOrThrow("title"));
			LSLog.i("Prev Title is " + prevTitle);
			prevTime = cursor.getLong(cursor.getColumnIndexOrThrow(episodeSortKey));
		}
		if (endPosition < mAdapter.getCount() - 1)
		{
			cursor = (Cursor)mAdapter.getItem(endPosition + 1);
			nextTitle = cursor.getString(cursor.getColumnIndexOrThrow("title"));
			LSLog.i("Next Title is " + nextTitle);
			nextTime = cursor.getLong(cursor.getColumnIndexOrThrow(episodeSortKey));
		}
		// Give the dropped item a sort value midway between its new neighbours
		long diff = prevTime - nextTime;
		EpisodeDbAdapter mDbHelper = new EpisodeDbAdapter(getActivity());
		ContentValues values = new ContentValues();
		// Example, ascending: 100 above and 200 below gives diff -100, and -100/2 + 200 = 150.
		// Descending, with 200 above and 100 below: 100/2 + 100 = 150. Dropped first in ascending
		// order with 100 below: (0 - 100)/2 + 100 = 50.
		values.put(episodeSortKey, Long.valueOf((diff / 2) + nextTime));
		mDbHelper.update(curRowId, values);
		updateList();
	}

	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id)
	{
		// Opens the episode screen with the row id, the destination show id and the playthrough
		// mode that matches the current order.
		Cursor c = (Cursor)l.getItemAtPosition(position);
		int destId = c.getInt(c.getColumnIndexOrThrow("destination"));
		Intent i = new Intent(getActivity(), EpisodeViewActivity.class);
		i.putExtra("_id", id); 
		i.putExtra("destId", destId);
		if (decending)
		{
			i.putExtra("next_episode_mode", episodeDescendingString);
		}
		else
		{
			i.putExtra("next_episode_mode", episodeAscendingString);
		}
		startActivity(i);
	}
}
