/*
 * Lists catalog categories from the local database and refreshes them from the backend when the
 * table is empty or the last refresh is older than six hours. Each onResume checks this through
 * getCatalogRetrievedPref. When a refresh is needed, it requests the categories, shows a loading
 * dialog, and ItemComplete writes each returned category through LSCategory. ParsingComplete,
 * which the timeout path also reaches, rebuilds the adapter from the table, dismisses the dialog
 * and stamps the refresh time. Tapping a row opens LSCatalogBrowseShowActivity with that
 * category's row id.
 */
package tv.wizzard.android.corelib;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryListActivity extends ListActivity implements LSMobileBackendCallback, LSMobileBackendItemCallback
{
   
   /**
    * Measured in seconds and compared against seconds since the epoch: 6*60*60 = 21600.
    */
   private static final int CATEGORY_REFRESH_TIMEOUT = 6*60*60; //6hrs
   private CategoryDbAdapter mDbHelper;
   private LSLoadingDialog mLoadingDialog = null;
   /**
    * Set when the cache is fresh or after a refresh finishes; onResume uses it to choose between
    * showing the loading dialog and filling the list at once.
    */
   private boolean        mCategoriesLoaded = false;
   private CategoryListCursorAdapter mAdapter;
   
   @Override
   public void onCreate(Bundle savedInstanceState) {
      if (!LSUtils.empty(savedInstanceState))
      {
         savedInstanceState.size();
      }
       super.onCreate(savedInstanceState);
       if (getIntent().getExtras() != null)
       {
           // A SearchRequested extra above 0 opens search as soon as the activity is created.
           int searchRequested = getIntent().getExtras().getInt("SearchRequested");
           if (searchRequested > 0)
               onSearchRequested();
       }
       LSApplication.addActivity(this);
   }
   
   @Override
   protected void onDestroy()
   {
      super.onDestroy();
      // The adapter owns the list's cursor, so it is closed here along with the activity.
      if (mAdapter != null)
         mAdapter.categoryCursor.close();
      LSApplication.removeActivity(this);
   }
   
   @Override
   protected void onStart()
   {
      super.onStart();
      // begin tracking this activity for resuming
      new ResumeManager().activityStarted(this);
   }

   @Override
   protected void onStop()
   {
      super.onStop();
      // un-track this activity for resuming
      new ResumeManager().activityEnded(this);
   }
   
   @Override
   public void onResume()
   {
      super.onResume();
      // Runs on every resume; with a fresh cache it only sets mCategoriesLoaded, so the branch
      // below fills the list without a request.
      getCategoryInfoFromBackend();
      if (!mCategoriesLoaded)
      {
         mLoadingDialog = new LSLoadingDialog(this, android.R.style.Theme_Translucent_NoTitleBar,  R.drawable.splash, null, "Loading ...");
         mLoadingDialog.show();
      }
      else
      {
         fillData();
      }
   }

   private boolean getCatalogRetrievedPref()
   {
      try
      {
         // This call also opens mDbHelper, which populateFromDb and fetchAll rely on later.
         ensureDatabase();
         Cursor all = mDbHelper.fetchAll();
         int count = all.getCount();
         all.close();
         // An empty table always forces a refresh, whatever time is stored.
         if (count == 0)
         {
            return false;
         }
         int categoryRetrievedTime = LSUtils.getIntPref(this, "category_last_updated");
         long currentTime = (System.currentTimeMillis()/1000);
         // The stored time must be above 1 and less than 21600 seconds old; for example, stored
         // 1000000 and now 1010000 gives 10000 and counts as fresh, while now 1030000 gives 30000
         // and forces a refresh. Any exception also falls through to a refresh.
         if ((categoryRetrievedTime > 1) && (currentTime - categoryRetrievedTime < CATEGORY_REFRESH_TIMEOUT))
         {
            LSLog.i("CATEGORY RETRIEVED RECENTLY!!!");
            return true;
         }
      }
      catch (Exception e)
      {
         LSLog.e("ERROR RETRIEVING CATEGORY PREF");
      }
      LSLog.i("CATEGORY NOT RETRIEVED RECENTLY, FORCING REFRESH");
      return false;
   }

   
   private void getCategoryInfoFromBackend()
   {
      if (getCatalogRetrievedPref())
      {
         mCategoriesLoaded = true;
         return;
      }
      // Pass the point where we are to backend for determination of things we can view
      LSMobileBackendItem item = new LSMobileBackendItem();
      item.backendUrl = LSMobileBackend.getActionUrl(this, "catalog", "categories", true, null, "/catalog_id/" + getString(R.string.catalog_id));
      item.callbackObject = this;
      ArrayList<LSMobileBackendItem> parseList = new ArrayList<LSMobileBackendItem>();
      parseList.add(item);
      LSMobileBackendTask mBackendTask = new LSMobileBackendTask(getApplicationContext(), this);
      mBackendTask.execute(parseList);
   }

   private void populateFromDb()
   {
      // The previous cursor is closed before it is replaced, so only the current adapter's cursor
      // stays open.
      if (mAdapter != null)
         mAdapter.categoryCursor.close();
      Cursor categoryCursor = mDbHelper.fetchAll();
      mAdapter = new CategoryListCursorAdapter(this, categoryCursor);
      this.setListAdapter(mAdapter);
   }
   private void fillData()
   {
      ensureDatabase();
      populateFromDb();
   }
   
   public void ensureDatabase()
   {
      if (mDbHelper == null)
      {
         mDbHelper = new CategoryDbAdapter(this.getApplicationContext());
      }
      if (!mDbHelper.isOpen())
      {
         mDbHelper.open();
      }
   }
   
   
   @Override
   public void onListItemClick(ListView l, View v, int position, long id)
   {
      super.onListItemClick(l, v, position, id);
      Intent i = new Intent(this, LSCatalogBrowseShowActivity.class);
      i.putExtra("_id", id);
      startActivity(i);
   }

   
   public class CategoryListCursorAdapter extends BaseAdapter
   {
      private Activity activity;
      private Cursor categoryCursor;
      private LayoutInflater inflater = null;

      public CategoryListCursorAdapter(Activity hostActivity, Cursor cursor)
      {
         activity = hostActivity;
         categoryCursor = cursor;
         inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      }

      public int getCount()
      {
         return categoryCursor.getCount();
      }

      /**
       * Returns the shared cursor moved to the row, so a later move changes what an earlier caller
       * sees.
       */
      public Object getItem(int position)
      {
         categoryCursor.moveToPosition(position);
         return categoryCursor;
      }

      public long getItemId(int position)
      {
         categoryCursor.moveToPosition(position);
         // This _id is the id onListItemClick receives and passes on as the _id extra.
         return categoryCursor.getInt(categoryCursor.getColumnIndexOrThrow(CategoryDbAdapter.KEY_CATEGORY_ROWID));
      }
      
      /**
       * Ignores position and reads whatever row the cursor is on, so it must follow
       * moveToPosition, as it does in getView.
       */
      private String getImageUrlForPosition(int position)
      {
         return categoryCursor
               .getString(categoryCursor.getColumnIndexOrThrow(CategoryDbAdapter.KEY_CATEGORY_IMAGE_URL));
      }

      public View getView(int position, View convertView, ViewGroup parent)
      {
         try
         {
            categoryCursor.moveToPosition(position);
            View view = convertView;
            if (convertView == null)
            {
               view = inflater.inflate(R.layout.category_item, null); 
            }
            TextView text = (TextView) view.findViewById(R.id.categoryText);
            ImageView image = (ImageView) view.findViewById(R.id.categoryImage);
            LSImageLoader imageLoader = new LSImageLoader(getApplicationContext());
            String imageUrl = getImageUrlForPosition(position);
            // A new loader is made for each row, and the image is requested by URL under a name
            // built from the list position.
            imageLoader.DisplayImage(imageUrl, image, "cat" + Integer.toString(position), "categories", R.drawable.cat_back);
            text.setText(categoryCursor.getString(categoryCursor
                  .getColumnIndexOrThrow(CategoryDbAdapter.KEY_CATEGORY_NAME)));
            TextView count = (TextView) view.findViewById(R.id.categoryCount);
            count.setText(categoryCursor.getString(categoryCursor
                  .getColumnIndexOrThrow(CategoryDbAdapter.KEY_CATEGORY_COUNT)));
            return view;
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
         // On any exception the stack trace is printed and null is returned as the row view.
         return null;
      }
   }
   
   public void ItemComplete(int tag, Object parameter, Object jsonObjectOrArray)
   {
      // Only an array response is handled; each entry is written through LSCategory between
      // startBulkUpdate and endBulkUpdate, and then the LSCategory is released.
      if (jsonObjectOrArray.getClass().equals(JSONArray.class))
      {
         LSLog.i("Parsed array!");
         JSONArray categoryList = (JSONArray) jsonObjectOrArray;
         int categoryId, count;
         String name, imageUrl;
         for (int i = 0; i < categoryList.length(); i++)
         {
            JSONObject theCategory = categoryList.optJSONObject(i);
            // optInt and optString give 0 and an empty string for missing keys, so an entry with
            // no category_id is still written, under category id 0.
            categoryId = theCategory.optInt("category_id");
            name = theCategory.optString("category_name");
            count = theCategory.optInt("destination_count");
            imageUrl = theCategory.optString("category_image_url");

            synchronized(this)
            {
               LSCategory category = new LSCategory(this, categoryId);
               category.startBulkUpdate();
               category.setName(name);
               category.setCount(count);
               category.setImageUrl(imageUrl);
               category.endBulkUpdate();
               category.releaseCategory();
            }
         }
      }
   }

   /* from LSMobileBackendCallback */
   public void ParsingComplete()
   {
      LSLog.i("Catalog Parsing is complete");
      populateFromDb();    //populating from db
      // The dialog exists only when onResume found no fresh cache, so the refresh time and
      // mCategoriesLoaded change only for a refresh that started there.
      if (mLoadingDialog != null)
      {
         mLoadingDialog.dismiss();
         mLoadingDialog = null;
         int currTimeSeconds = (int) (System.currentTimeMillis() / 1000);
         LSUtils.setIntPref(this, "category_last_updated", currTimeSeconds);
         mCategoriesLoaded = true;
      }
   }
   
   /* from LSMobileBackendCallback */
   public void ParsingTimeout()
   {
      // A timeout is handled like completion: the list shows what the table already holds, and
      // when a dialog was up, the refresh time is still stamped.
      ParsingComplete();
   }
}
