/*
 * Builds the catalog's tabbed home screen in two asynchronous stages. onCreate asks the backend
 * for the catalog init data, and ItemComplete fills the featuredTabs list, the categories switch
 * and the network contact fields from that JSON object. ParsingComplete then queues one image
 * download per featured tab, FileComplete records each saved file path on its FeaturedTabData, and
 * DownloadComplete calls displayTabs. If parsing times out, displayTabs runs at once with whatever
 * was parsed. displayTabs adds the featured tabs first, then the fixed tabs, and reselects the tab
 * saved by onSaveInstanceState.
 */
package tv.wizzard.android.corelib;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CatalogRootActivity extends TabActivity implements LSMobileBackendCallback, LSMobileBackendItemCallback, FileDownloadCallback, DownloadCallback
{
   
   public TabHost tabHost;
   public Intent newIntent;
   long lastHandled;
   private LSShow show;
   /**
    * Created empty by getFeaturedInfoFromBackend before the request starts, appended to by
    * ItemComplete, then read in order by ParsingComplete and displayTabs; its order is the order
    * of the featured tabs.
    */
   private ArrayList<FeaturedTabData> featuredTabs = null;
   /**
    * Set from the backend's enable_categories value; only 1 gives the Categories tab, and anything
    * else, including a missing key that optInt reads as 0, gives the All Shows tab.
    */
   private boolean enableCategories;
   // Network contact details
   private String mNetworkWebsiteUrl;
   private String mNetworkPhone;
   private String mNetworkTwitter;
   private String mNetworkFacebook;
   private String mNetworkEmail; // contact email
   private String mNetworkTroubleshootingUrl; 
   /**
    * Kept from onCreate because displayTabs runs much later, after the downloads, and needs the
    * catalogtab tag saved here.
    */
   private Bundle mSavedInstance;

  @Override
   public void ItemComplete(int tag, Object parameter, Object jsonObjectOrArray)
   {
      // Only a JSON object response is handled; an array response is ignored and leaves every
      // field at its previous value.
      if (jsonObjectOrArray.getClass().equals(JSONObject.class))
      {
         LSLog.i("Parsed array!");
         JSONArray jsonViews;
         JSONObject theWebView;
         FeaturedTabData tabData;
         try
         {
            enableCategories = ((JSONObject) jsonObjectOrArray).optInt("enable_categories") == 1;
            // A missing web_views key yields an empty array and so no featured tabs; if the key
            // holds something other than an array, getJSONArray throws and the catch below logs
            // it, leaving the contact fields unset as well.
            jsonViews = ((JSONObject) jsonObjectOrArray).has("web_views") ? ((JSONObject) jsonObjectOrArray).getJSONArray("web_views") : new JSONArray();
            for (int i = 0; i < jsonViews.length(); i++)
            {
               theWebView = jsonViews.optJSONObject(i);
               // optString gives an empty string for any missing key, so an entry without
               // image_url still produces a FeaturedTabData and a download item.
               tabData = new FeaturedTabData(theWebView.optString("view_title"), theWebView.optString("view_link"), theWebView.optString("image_url"));
               featuredTabs.add(tabData);
            }
            
            // Each contact value becomes an empty string when absent; displayTabs hands them to
            // the contact tab as extras.
            mNetworkWebsiteUrl = ((JSONObject) jsonObjectOrArray).optString("web_site_url");
            mNetworkPhone = ((JSONObject) jsonObjectOrArray).optString("phone_number");
            mNetworkTwitter = ((JSONObject) jsonObjectOrArray).optString("twitter");
            mNetworkFacebook = ((JSONObject) jsonObjectOrArray).optString("facebook");
            mNetworkEmail = ((JSONObject) jsonObjectOrArray).optString("contact_email");
            mNetworkTroubleshootingUrl = ((JSONObject) jsonObjectOrArray).optString("troubleshooting_url");
         }
         catch (JSONException e)
         {
            e.printStackTrace();
         }
      }
   }
   
   @Override
   protected void onStart()
   {
      super.onStart();
      // begin tracking this activity for resuming
      new ResumeManager().activityStarted(this);
      // For a private build, where the is_private resource equals "1", a user who is not logged in
      // gets the account dialog on every start.
      if ((getString(R.string.is_private).equals("1")) && !LSAccountManager.getInstance().isLoggedIn(this))
      {
         LSAccountManager.getInstance().displayManagementDialog(this, show, false, null);
      }
   }

   @Override
   protected void onStop()
   {
      super.onStop();
      // un-track this activity for resuming
      new ResumeManager().activityEnded(this);
   }
   
   @Override
   protected void onDestroy()
   {
      super.onDestroy();
      show.releaseShow();
      LSApplication.removeActivity(this);
   }

   @Override
   public void onConfigurationChanged(Configuration newConfig)
   {
      super.onConfigurationChanged(newConfig);
   }

   private void getFeaturedInfoFromBackend()
   {
      // The list must exist before the task starts because ItemComplete appends to it.
      featuredTabs = new ArrayList<FeaturedTabData>();
      // Pass the point where we are to backend for determination of things we can view
      LSMobileBackendItem item = new LSMobileBackendItem();
      // This activity is both the per-item callback (ItemComplete) and the task callback
      // (ParsingComplete or ParsingTimeout).
      item.backendUrl = LSMobileBackend.getActionUrl(this, "catalog", "init", true, null, "/catalog_id/" + getString(R.string.catalog_id));
      item.callbackObject = this;
      ArrayList<LSMobileBackendItem> parseList = new ArrayList<LSMobileBackendItem>();
      parseList.add(item);
      LSMobileBackendTask mBackendTask = new LSMobileBackendTask(getApplicationContext(), this);
      mBackendTask.execute(parseList);
   }
   
   @Override
   public void onCreate(Bundle savedInstance)
   {
      super.onCreate(savedInstance);
      setContentView(R.layout.catalogtabs);
      
      // The request starts before show exists, and ParsingComplete reads show.getAppId(), so show
      // has to be assigned below before that callback runs.
      getFeaturedInfoFromBackend();

      // Stays 0 when app_destination is not a number; a destId extra in the launching intent
      // overrides this default.
      int appDestId = 0;
      try
      {
         appDestId = Integer.parseInt(getString(R.string.app_destination));
      }
      catch (Exception e)
      {
      }
      
      show = new LSShow(this, this.getIntent().getIntExtra("destId", appDestId));
      String app_id = show.getAppId();
      // When the show has no app id, the build's app_id resource is stored on it, so the download
      // items built in ParsingComplete carry an app id.
      if (LSUtils.empty(app_id))
      {
         app_id = getString(R.string.app_id);
         show.setAppId(app_id);
      }
      newIntent = this.getIntent();
      mSavedInstance = savedInstance;
      LSApplication.addActivity(this);
   }
   
   /** 
    * Save the currently selected tab.
    * @param state The bundle to save the data to .
    */
   @Override
   protected void onSaveInstanceState(Bundle state)
   {
       super.onSaveInstanceState(state);
       tabHost = getTabHost();
       LSLog.i("Current tab tag is " + tabHost.getCurrentTabTag());
       // The tag is either a featured tab's title or a fixed tag such as installed or stream;
       // displayTabs restores it by that tag.
       state.putString("catalogtab", tabHost.getCurrentTabTag());
   }
   
   @Override
   protected void onNewIntent(Intent i)
   {
      newIntent = i;
   }

   /**
    * Returns a new bitmap of the same size and config with red, green and blue each replaced by
    * 255 minus their value and alpha kept; for example (A 200, R 10, G 100, B 255) becomes (200,
    * 245, 155, 0). It works pixel by pixel, so cost grows with width times height.
    */
   public static Bitmap invert(Bitmap src) {  
       Bitmap output = Bitmap.createBitmap(src.getWidth(),  
         src.getHeight(), src.getConfig());  
       
       int height = src.getHeight();  
       int width = src.getWidth();  
         
       for ( int y = 0; y < height; ++y )
       {  
         for ( int x = 0; x < width; ++x)   
         {  
           int pixelColor = src.getPixel( x, y);  
           int A = Color.alpha(pixelColor);
           int R = 255 - Color.red(pixelColor);  
           int G = 255 - Color.green(pixelColor);  
           int B = 255 - Color.blue(pixelColor);  
           output.setPixel(x, y, Color.argb(A, R, G, B));  
         }  
       }  
         
       return output;  
   } 	
   
   private StateListDrawable getFeaturedIcon(String localFilePath)
   {
		// When the file cannot be read or decoded, both states get a drawable with no bitmap
		// rather than passing null to invert.
		Bitmap bitmap = BitmapFactory.decodeFile(localFilePath);
		Bitmap invertedBitmap = bitmap == null ? null : invert(bitmap);
	   StateListDrawable icon = new StateListDrawable();
	   // The selected state is added first so a selected tab shows the inverted image, while the
	   // unselected state shows the original.
	   icon.addState(new int[]{ android.R.attr.state_selected }, new BitmapDrawable(getResources(), invertedBitmap));
	   icon.addState(new int[]{ -android.R.attr.state_selected}, new BitmapDrawable(getResources(), bitmap));
	   return icon;
   }
   
   @Override
   public void ParsingComplete()
   {
      // retrieve images from featuredTabs info
      ArrayList<FileDownloadItem> dlList = new ArrayList<FileDownloadItem>();
      FileDownloadItem imageItem;
      // The FeaturedTabData is passed as parameterObject so FileComplete can record where its
      // image was saved under tab_images.
      for (FeaturedTabData data : featuredTabs)
      {
         // create filedownloaditems for entries in list
         imageItem = new FileDownloadItem();
         imageItem.appId = show.getAppId();
         imageItem.downloadUrl = data.getImageUrl();
         imageItem.saveFilename = LSUtils.getPathFromUrl(data.getImageUrl());
         imageItem.subDir = "tab_images";
         imageItem.callbackObject = this;
         imageItem.parameterObject = data;
         dlList.add(imageItem);
      }
      FileDownloadTask mFeaturedImageDownloadTask = new FileDownloadTask(this.getApplicationContext(), this);
      mFeaturedImageDownloadTask.execute(dlList);
   }
   
   @Override
   public void ParsingTimeout()
   {
      // On timeout no image downloads run, so featured tabs have no local file path set when their
      // icons are built.
      displayTabs();
   }
   
   private void displayTabs()
   {
       /** retrieve list of tabs to populate from web services before doing this */
       Resources res = getResources(); // Resource object to get Drawables
       tabHost = getTabHost();  // The activity TabHost
       TabHost.TabSpec spec;  // Resusable TabSpec for each tab
       Intent intent; // Reusable Intent for each tab
   
      // Each featured tab is tagged and labelled by its title and opens CatalogFeaturedActivity on
      // its view_link.
      for (FeaturedTabData data : featuredTabs)
      {
         intent = new Intent().setClass(this, CatalogFeaturedActivity.class);
         Bundle extras = new Bundle();
         extras.putString("webview_url", data.getLink());
         intent.putExtras(extras);
         StateListDrawable icon = getFeaturedIcon(data.getLocalFilePath());
         spec = tabHost.newTabSpec(data.getTitle()).setIndicator(data.getTitle(), icon).setContent(intent);
         tabHost.addTab(spec);
      }
      
      // add installed tab
      intent = new Intent().setClass(this, LSCatalogInstalledShowActivity.class);
      spec = tabHost.newTabSpec("installed").setIndicator("My Shows", res.getDrawable(R.drawable.shows_tab_icon)).setContent(intent);
      tabHost.addTab(spec);
      
      // add categories/browse tab
      if (enableCategories)
      {
         // Both variants use the categories tag, so a saved categories selection restores
         // whichever one is shown.
         intent = new Intent().setClass(this, CategoryListActivity.class);
         spec = tabHost.newTabSpec("categories").setIndicator("Categories", res.getDrawable(R.drawable.categories_tab_icon)).setContent(intent);
         tabHost.addTab(spec);
      }
      else
      {
         intent = new Intent().setClass(this, LSCatalogBrowseShowActivity.class);
         spec = tabHost.newTabSpec("categories").setIndicator("All Shows", res.getDrawable(R.drawable.categories_tab_icon)).setContent(intent);
         tabHost.addTab(spec); 
      }

      // These values are null if ItemComplete never ran or stopped before reading them.
      Bundle extras = new Bundle();
      extras.putString("networkWebsite", mNetworkWebsiteUrl);
      extras.putString("networkPhone", mNetworkPhone);
      extras.putString("networkTwitter", mNetworkTwitter);
      extras.putString("networkFacebook", mNetworkFacebook);
      extras.putString("networkEmail", mNetworkEmail);
      extras.putString("networkTroubleshootingUrl", mNetworkTroubleshootingUrl);
      intent = new Intent().setClass(this, NetworkContactActivity.class);
      intent.putExtras(extras);
      spec = tabHost.newTabSpec("contact").setIndicator("Contact", res.getDrawable(R.drawable.tab_contact_icon)).setContent(intent);
      tabHost.addTab(spec);

      // add Starred tab
      intent = new Intent().setClass(this, NetworkStarListActivity.class);
      spec = tabHost.newTabSpec("star").setIndicator("Starred", res.getDrawable(R.drawable.tab_starred_icon)).setContent(intent);
      tabHost.addTab(spec);
   
      // add stream tab
      intent = new Intent().setClass(this, NetworkStreamListActivity.class);
      spec = tabHost.newTabSpec("stream").setIndicator("Stream", res.getDrawable(R.drawable.stream_tab_icon)).setContent(intent);
      tabHost.addTab(spec);
      
      if (mSavedInstance != null)
      {
         // resuming last used tab from save instance data
         tabHost = getTabHost();
         tabHost.setCurrentTabByTag(mSavedInstance.getString("catalogtab"));
      }
      
      //adjusting tab text size
      TabWidget tabWidget = (TabWidget)findViewById(android.R.id.tabs);
      // Every indicator, featured or fixed, gets 10sp title text; each indicator view must contain
      // an android.R.id.title TextView.
      final int tabChildrenCount = tabWidget.getChildCount();
      for(int i=0;i<tabChildrenCount;i++) {
          View tabView = tabWidget.getChildAt(i);
          TextView tabTextView = (TextView)tabView.findViewById(android.R.id.title);
          tabTextView.setTextSize(10);
      }
      tabWidget.requestLayout();

   }
   
   @Override
   public void DownloadComplete()
   {
      displayTabs();
   }
   
   @Override
   public void FileComplete(int tag, Object parameter, String localUrl)
   {
      // parameter is the FeaturedTabData attached in ParsingComplete; localUrl becomes the path
      // getFeaturedIcon decodes.
      FeaturedTabData data = (FeaturedTabData)parameter;
      data.setLocalFilePath(localUrl);
   }

   /**
    * One featured tab from the backend: its title serves as both tab tag and label, its link is
    * the page for CatalogFeaturedActivity, and its local path is filled in only after the image
    * download.
    */
   class FeaturedTabData
   {
      private String mFeaturedTitle = null;
      private String mFeaturedLink = null;
      private String mFeaturedImageUrl = null;
      private String mLocalFilePath = null;
      public FeaturedTabData(String title, String link, String imageUrl)
      {
           mFeaturedTitle = title;
           mFeaturedLink = link;
           mFeaturedImageUrl = imageUrl;
    		   
      }
      public void setLocalFilePath(String path)
      {
         mLocalFilePath = path;
      }
      public String getLocalFilePath()
      {
         return mLocalFilePath;
      }
      public String getTitle()
      {
         return mFeaturedTitle;
      }
      public String getLink()
      {
         return mFeaturedLink;
      }
      public String getImageUrl()
      {
         return mFeaturedImageUrl;
      }
   }
}
