/*
 * Fetches one page of items for a show from the backend as a JSON array and writes each item into
 * the episode database, then, on the UI thread, reloads the list through the callback and signals
 * completion. For each item it picks a main and a lower-quality media role, builds a display date
 * and a timestamp, and checks whether the main file is already on disk. mListTotal is shared
 * state: fillData sets it from the cursor count, and the next run uses it as the page offset.
 * setSearchTerm, setIsSearching and resetList must be called before execute to affect that run.
 */
package tv.wizzard.android.corelib;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.Html;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class ItemsDownloadTask extends AsyncTask<String, Void, Object> {
	/**
	 * Page size used in every request, so an offset of 50 yields a URL ending in
	 * "/offset/50/size/25".
	 */
	private final static int NEXT_PAGE_COUNT = 25;
	
	private EpisodeDbAdapter mDbHelper;
	private LSShow show = null;
	private boolean mItemsLoading;
	private boolean mResetList = false;
	/**
	 * Offset of the next page; it only changes in fillData, from the cursor count, or back to 0
	 * when a reset is pending.
	 */
	private int mListTotal = 0;
	private String mSearchTerm = null;
	private boolean mIsSearching = false;
	
	private ItemsDownloadCallbacks callbackObject;
	private Context mCtx;
	

	/**
	 * Declaration order matters: Role compares ordinals, so NONE < LOW < MED < HIGH < PDF.
	 */
	private enum RoleQuality { NONE, LOW, MED, HIGH, PDF };

	
	public ItemsDownloadTask(Context ctx, LSShow theShow, ItemsDownloadCallbacks co) {
		show = theShow;
		callbackObject = co;
		mCtx = ctx;
	}
	
	public boolean itemsLoading() {
		return mItemsLoading;
	}
	
	@Override
	protected Long doInBackground(String... args) {
		// Set on the worker thread and cleared in onPostExecute, so it stays true while a fetch is
		// running.
		mItemsLoading = true;
		getItems();
		return Long.valueOf("1"); 
	}	
	
	@Override
	protected void onPostExecute(Object result) {
		// Runs on the UI thread after getItems, so the reloaded cursor already includes the rows
		// just stored.
		mItemsLoading = false;
		fillData();
		callbackObject.complete();
	}		
	
	public void setIsSearching(boolean value) {
		mIsSearching = value;
	}
	
	public void setSearchTerm(String term) {
		mSearchTerm = term;
	}
	
	/**
	 * Only sets a flag; the next getItems run consumes it by resetting the offset and clearing the
	 * flag.
	 */
	public void resetList() {
		mResetList = true;
	}
	
	public void fillData() {
		if(show != null) {
			ensureDatabase();
			// The callback must return a non-null cursor, because its count becomes the offset for
			// the next page.
			Cursor itemsCursor = callbackObject.itemFetchCallback(mDbHelper, show);
			mListTotal = itemsCursor.getCount();
			callbackObject.cursorUpdate(itemsCursor);
		}
	}	
		
	/**
	 * Creates the adapter lazily and reopens it if it was closed, so callers can use it from
	 * either thread.
	 */
	public void ensureDatabase() {
		if(mDbHelper == null) {
			mDbHelper = new EpisodeDbAdapter(mCtx);
		}
		
		if(!mDbHelper.isOpen()) {
			mDbHelper.open();
		}
	}
	
	private String buildMoreItemsUrl() {
        String rUrl = LSMobileBackend.getItemsUrl(mCtx, this.show);
		
		rUrl += "/offset/" + mListTotal + "/size/" + NEXT_PAGE_COUNT;
		
		 return rUrl;		
	}	
	
	
	private void getItems() {
		// Retries the network check once a second; the count is checked before each sleep, so it
		// gives up after four sleeps when the count reaches 4, or at once on cancellation.
		int PARSE_TIMEOUT = 3;
		int parseCount = 0;
	
		//wait a few seconds for a network connection before giving up
		while(!LSUtils.isNetworkAvailable(mCtx)) {
			try {
				if(parseCount > PARSE_TIMEOUT || isCancelled()) {
					return;
				}				
				Thread.sleep(1000);
			} catch (InterruptedException e) { }
			
			parseCount++;
		}
		
		if(mDbHelper == null || !mDbHelper.isOpen()) {
			ensureDatabase();
		}
		
		// A pending reset restarts from offset 0 and drops the search term unless searching is
		// still on.
		if(mResetList == true) {
			mListTotal = 0;
			//reset the search params if we're not searching anymore
			if(mIsSearching != true) {
				mSearchTerm = null;
			}
			mResetList = false;
		}		
		
		//get a list of items from the server
		String itemsUrl = buildMoreItemsUrl();

		if(mSearchTerm != null) {
			itemsUrl += "/search_term/" + URLEncoder.encode(mSearchTerm);
		}

		// Offset 0 means a fresh list, so the show's cutoff is stamped in seconds since the epoch.
		if(mListTotal == 0) {
			//we are requesting from the top of the list, set the cutoff date to NOW (to avoid getting items
			//that are found once we have already finished getting an initial list
			show.setCutoffDate(System.currentTimeMillis()/1000);
		}
			
		LSLog.f("URL BEING USED FOR ITEMS: " + itemsUrl);
		//make a connection
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(itemsUrl); 

		// Any exception here logs and ends the whole page; rows already written stay in the
		// database.
		try {
			HttpResponse response = httpclient.execute(httpget); 
			HttpEntity entity = response.getEntity();	
			
			if (entity != null) {
				
				//read to a string
				InputStream instream = entity.getContent();
				String ret = LSMobileBackend.convertStreamToString(instream);
		
				boolean validJson = false;
				instream.close();
				JSONArray data = null;
				try {
					// JSONArray throws on anything that is not an array, so validJson stays false
					// and the page counts as the end of the list.
					data = new JSONArray(ret);
					validJson = true;
				} catch (Exception je) {
					LSLog.e("ERROR PARSING JSON FROM URL [" + itemsUrl + "]");
				}						
				
				if(validJson == true) {
					
					//Retrieve the items and store in a DB for that show...
					for(int i = 0; i < data.length(); i++) {
						JSONObject theItem = data.optJSONObject(i);
						
						String itemTitle = theItem.optString("item_title");
						String tmpText = "";
						
						//replace newlines with a code that HTML ignore so we can convert to text without the line breaks disappearing
						tmpText = theItem.optString("item_body");
						// Html.fromHtml collapses newlines, so they are swapped for a marker first
						// and restored afterwards; for example "a\nb" becomes "a@___@b", survives
						// the conversion, then becomes "a\nb" again.
						tmpText = tmpText.replaceAll("\n", "@___@");
						
						try {
							tmpText = Html.fromHtml(tmpText).toString();
						} catch(Exception e) {
							//don't worry about exceptions here..., that's just HTML formatting...
						}
						
						//now convert that code back to newlines since it should be clean
						tmpText = tmpText.replaceAll("@___@", "\n");
						final String itemBody = tmpText;
						final int itemId = theItem.optInt("item_id");
						String itemRelease = theItem.optString("release_date");
						final String bgImage = theItem.optString("bg_image_content_url");
						final String thumbImage = theItem.optString("image_url");
						
						String bodyDirty = theItem.optString("item_body");
						
						String permalinkUrl = theItem.optString("permalink_url");
						
						//need to get the roles!
						class Role {
							private RoleQuality quality;
							private String  url;
							private int durationSeconds;
							private int fileSize;
							private String fileClass;
							
							public Role() {
								quality = RoleQuality.NONE;
								url = "";
								durationSeconds = 0;
								fileSize = 0;
								fileClass = "";
							}
							
							public void determineRoleQuality(String tag) {
								if(tag.equals("mobile_high") || tag.equals("mobile_audio_high") ||tag.equals("high_quality")) {
									setRoleQuality(RoleQuality.HIGH);
								} else if(tag.equals("mobile_med") || tag.equals("mobile_audio_medium") || tag.equals("medium_quality")) {
									setRoleQuality(RoleQuality.MED);
								} else if(tag.equals("mobile_low") || tag.equals("mobile_audio_low") || tag.equals("low_quality")) {
									setRoleQuality(RoleQuality.LOW);
								} else if(tag.equals("PDF")) {
									setRoleQuality(RoleQuality.PDF);
								} else {
									setRoleQuality(RoleQuality.NONE);
								}
									
							}
							
							public Boolean isGreater(Role compareRole) {
								return (quality.ordinal() > compareRole.getQuality().ordinal());
							}
							
							public Boolean isEqual(Role compareRole) {
								return (quality.ordinal() == compareRole.getQuality().ordinal());
							}
							
							public void setRoleQuality(RoleQuality theQuality) {
								quality = theQuality;
							}
							public void setUrl(String theUrl) {
								url = theUrl;
							}
							public void setDurationSeconds(int theDurationSeconds) {
								durationSeconds = theDurationSeconds;
							}
							public void setFileSize(int theFileSize) {
								fileSize = theFileSize;
							}
							public void setFileClass(String theFileClass) {
								fileClass = theFileClass;
							}
							public RoleQuality getQuality() { return quality; } 
							public String getUrl() { return url; }
							public int getDurationSeconds() { return durationSeconds; }
							public int getFileSize() { return fileSize; }
							public String getFileClass() { return fileClass; }
						}
						
						// Both start at NONE with empty URLs, so a role whose tag maps to NONE is
						// skipped by the equality check below.
						Role mainRole = new Role();
						Role lowRole = new Role();
						Role worstCase = new Role();
						
						//extras..
						String bonusUrl = "";
						String pdfUrl = "";
						String wallpaperUrl = "";				
				
							
						JSONArray extras = theItem.optJSONArray("extra_content");
						for(int j = 0; extras != null && j < extras.length(); j++) {						
							JSONObject theExtra = extras.optJSONObject(j);
							String type = theExtra.optString("content_type"); 
							String url = theExtra.optString("content_url");
							
							if(type.equals("wallpaper") && !LSUtils.empty(url)) {
								wallpaperUrl = url;
							} else if(type.equals("pdf") && !LSUtils.empty(url)) {
								pdfUrl = url;
							} else if(type.equals("bonus") && !LSUtils.empty(url)) {
								bonusUrl = url;
							}							
						}
						
						JSONArray roles = theItem.optJSONArray("roles");
						for(int j = 0; roles != null && j < roles.length(); j++) {
							JSONObject theRole = roles.optJSONObject(j);
							String tag = theRole.optString("role_tag");
							String url = theRole.optString("content_url");
							
							//always set the default to the last url so we always have something downloadable
							worstCase.setUrl(url);							
							worstCase.setDurationSeconds(theRole.optInt("duration"));
							worstCase.setFileSize(theRole.optInt("file_size"));
							worstCase.setFileClass(theRole.optString("file_class"));							
							worstCase.determineRoleQuality(tag);

			
							Role curRole = new Role();
							curRole.determineRoleQuality(tag);
							//add to current item based on role
							curRole.setUrl(url);
							curRole.setDurationSeconds(theRole.optInt("duration"));
							curRole.setFileSize(theRole.optInt("file_size"));
							curRole.setFileClass(theRole.optString("file_class"));
							
							//if at the same quality by tag, take the FIRST recieved item as authority 
							if(!curRole.isEqual(mainRole) && !curRole.isEqual(lowRole)) {
								if(curRole.isGreater(mainRole)) {
									Role tmp = mainRole;
									mainRole = curRole;
									lowRole = tmp;
								} else {
									if(curRole.isGreater(lowRole)) {
										lowRole = curRole;
									}
									if(tag.equals("PDF")) {
										mainRole = curRole;
										lowRole = curRole;
									}									
								}	
							}							
						}
						
						//failsafe!!! make sure we have a url!
						if(!LSUtils.empty(worstCase.getUrl())) {
							if(LSUtils.empty(mainRole.getUrl()))
								mainRole = worstCase;
							if(LSUtils.empty(lowRole.getUrl()))
								lowRole = worstCase;							
						}
									
						//convert the date to the default locale of the OS (if possible)!
						SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
						// With a ParsePosition, parse returns null instead of throwing on a bad
						// string, which the two lines below rely on.
						Date parsedDate = formatter.parse(itemRelease, new ParsePosition(0));
						
						SimpleDateFormat displayFormatter = new SimpleDateFormat("EEEE, MMM d yyyy"); 
						final String formattedDate = parsedDate == null ? "" : displayFormatter.format(parsedDate);
						// A timestamp of 0 and the raw release string are kept when parsing fails;
						// otherwise the release text is replaced by the display format.
						long itemTimestamp = parsedDate == null ? 0 : parsedDate.getTime() / 1000;
						
						if(!LSUtils.empty(formattedDate))
							itemRelease = formattedDate;
						
						int isStarred = 0;
						String downloaded = null;
						
						String fName = "";
					    try { 
					    	// An item counts as downloaded and starred when a file named after the
					    	// main URL exists for the show's app id; any failure, such as an empty
					    	// URL, is logged and leaves both unset.
					    	fName = LSUtils.getFileNameFromUrl(new URL(mainRole.getUrl()));
					    	if(LSUtils.getFile(show.getAppId(), fName).exists()) {
						    	downloaded = fName;
						    	isStarred = 1;

					    	}
					    } catch(Exception e) {
					    	LSLog.e("Unable to get downloaded status for url [" + mainRole.getUrl() + "] with fname [" + fName + "]");
					    }
					    
					    //GENERAL: LOCKED STATUS
					    int isLocked = 0;
					    
					    String premiumState = theItem.optString("premium_state");
					    // Only the exact value "premium" locks the item; a missing key gives an
					    // empty string from optString.
					    if(premiumState.equals("premium")) {
					    	isLocked = 1;
					    }
						
					    int isArchived = 0;
					    int theArchivedInt = theItem.optInt("is_archived");
					    if(theArchivedInt == 1)
					    	isArchived = 1;

					    
						//add episodes to device database	
						ensureDatabase();
						if(mDbHelper != null && mDbHelper.isOpen()) {
							// The item timestamp is passed three times; the low-quality role
							// supplies the secondary URL, duration, size and file class.
							mDbHelper.createOrUpdate(itemId, show, itemTitle, itemBody,
										mainRole.getUrl(),
										itemRelease, itemTimestamp, bgImage, thumbImage,
										bodyDirty, bonusUrl, pdfUrl, wallpaperUrl,
										mainRole.getFileClass(),
										mainRole.getDurationSeconds(), 
										permalinkUrl, 
										mainRole.getFileSize(), 
										downloaded, isStarred, isLocked, 
										lowRole.getUrl(), lowRole.getDurationSeconds(), lowRole.getFileSize(), lowRole.getFileClass(), 
										isArchived, 
										itemTimestamp, itemTimestamp);
						} else {
							LSLog.e("NOT ADDING EPISODE - DB HELPER IS NULL");
						}			
					
					}
				} else {
					// Called from doInBackground, so this callback runs on the worker thread, not
					// the UI thread.
					callbackObject.endOfListReached();
				}	
			} else {
				LSLog.e("ENTITY WAS NULL FOR JSON!!!");
			}
		} catch(Exception e) {
			LSLog.e("ERROR PARSING ITEMS JSON from URL [" + itemsUrl + "]: " + e);
			e.printStackTrace();
		}	
	}	
	
	
}
