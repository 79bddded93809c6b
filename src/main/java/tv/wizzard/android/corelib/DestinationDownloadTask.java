/*
 * Fetches a show's init JSON in the background and copies its metadata onto the shared LSShow. It
 * waits briefly for a network connection, sends a GET to the URL from LSMobileBackend.getInitUrl,
 * then parses the response. From it, the task sets the title, image, contact fields, auth token
 * preferences, archives state and extra-content URLs. Any failure sets mExitingOnBadTerms, and
 * onPostExecute passes that flag and mModifiedItems to the callback on the UI thread.
 * setIsRefreshing must be called before execute for it to affect the requested URL.
 */
package tv.wizzard.android.corelib;

import android.content.Context;
import android.os.AsyncTask;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class DestinationDownloadTask extends AsyncTask<String, Void, Object> {

	private LSShow				show = null;
	
	private DestinationDownloadCallbacks callbackObject;
	private Context mCtx;
	
	private EpisodeDbAdapter	mDbHelper;
	
	private boolean 			mListRefreshing = false;
	private boolean				mModifiedItems = false;
	private boolean				mExitingOnBadTerms = false;
	/**
	 * Set to true when background work begins; nothing in this class sets it back to false.
	 */
	private boolean				mDestIsLoading;

	public DestinationDownloadTask(Context ctx, LSShow theShow, DestinationDownloadCallbacks co) {
		show = theShow;
		callbackObject = co;
		mCtx = ctx;
	}
	
	public boolean destinationIsLoading() {
		
		return mDestIsLoading;
	}

	public void setIsRefreshing(boolean value) {
		mListRefreshing = value;
	}
	
	@Override
	protected Long doInBackground(String... args) {
						
		mDestIsLoading = true;
				
		getDestination();
		
		return Long.valueOf("1");
	}

	@Override
	protected void onPostExecute(Object result) {
		callbackObject.complete(mExitingOnBadTerms, mModifiedItems);
	}

	private void getDestination() {
				
		// wait for network connection to become available
		int parseCount = 0;
		final int PARSE_TIMEOUT = 3;
		while (true) {
			if (LSUtils.isNetworkAvailable(mCtx)) {
				break;
			}				
			else {
				// couldnt get connectivity .. exit
				try {
					if (parseCount > PARSE_TIMEOUT || this.isCancelled()) {
						mExitingOnBadTerms = true;
						return;
					}
					Thread.sleep(1000);
				} catch(InterruptedException ex) {
				}

				parseCount++;
			}
			
		}
		
		String theUrl = LSMobileBackend.getInitUrl(mCtx, show, mListRefreshing);
				
		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(theUrl);
		
		// Cleared before the request so that any failing run reports false.
		mModifiedItems = false;

		if (mDbHelper == null || !mDbHelper.isOpen()) {
			ensureDatabase();
		}
		
		try {
						
			HttpResponse getResponse = client.execute(get);
			HttpEntity getResponseEntity = getResponse.getEntity();

			// A null entity skips all parsing but still falls through to the success assignment at
			// the end.
			if (getResponseEntity != null) {
				
				InputStream instream 	= getResponseEntity.getContent();
				
				String ret = LSMobileBackend.convertStreamToString(instream);
			        
				instream.close();
				
				JSONObject data;
				boolean success = true;
				
				try {
					data = new JSONObject(ret);
				} catch (Exception e) {
					LSLog.e("ERROR PARSING JSON FROM URL [" + theUrl + "]");
					data = null;
					success = false;
				}

				// On a parse failure the last-updated time is zeroed.
				if (!success) {
					
					show.setLastUpdated(0);
					
					LSLog.e("CB-JSON-FALSE JSON success was false");
					mExitingOnBadTerms = true;
					return;
					
				} else {
					
					show.setUrl(data.optString("image_url"));
					show.setTitle(data.optString("title"));
					// Seconds since the epoch, narrowed to an int.
					int currTimeSeconds = (int) (System.currentTimeMillis() / 1000);
					show.setLastUpdated(currTimeSeconds);
											
					try {
						// optString returns "" for a missing key, and Integer.valueOf("") throws.
						// This skips every contact field and the modified_items flag below, since
						// they share this try block.
						show.setThumbnail(Integer.valueOf(data.optString("play_button_thumbnail")));
						
						show.setWebsite(data.optString("contact_website"));
						show.setTwitter(data.optString("contact_twitter"));
						show.setPhone(data.optString("contact_phone"));
						show.setEmail(data.optString("contact_email"));
						show.setFacebook(data.optString("contact_facebook"));
						
						show.setTroubleshootingUrl(data.optString("troubleshooting_url"));
												
						mModifiedItems = (data.optInt("modified_items") == 1) ? true : false;	
						
					} catch (Exception e) {
						LSLog.e("Error parsing contact information!!!");
					}
					
					try {
						
						// The token is stored only when non-empty, so a missing key keeps the old
						// one. force_reauthentication is always stored, as "" when absent.
						String newToken = data.optString("auth_token");
						if (!LSUtils.empty(newToken)) {
							LSUtils.setStringPref(mCtx, LSAccountManager.getInstance().PREF_KEY_PREMIUM_AUTH_TOKEN, newToken);
						}
						
						LSUtils.setStringPref(mCtx, "force_reauthentication", data.optString("force_reauthentication"));

						show.setArchivesState(data.optString("mobile_archives_state"));
						
					} catch (Exception e) {
						LSLog.e("Error parsing mobile_feature_state information!!!");
					}
										
					// parse extra content
					try {
						// optJSONArray returns null when the key is missing; the resulting
						// exception is caught below and leaves the extras unchanged. Only
						// wallpaper, pdf and bonus entries with non-empty URLs are applied, and a
						// later entry of the same type overwrites an earlier one.
						JSONArray showExtras = data.optJSONArray("extra_content");
						
						for (int j = 0; j < showExtras.length(); j++) {
							
							JSONObject theExtra = showExtras.optJSONObject(j);
							String type = theExtra.optString("content_type");
							String url = theExtra.optString("content_url");		
							
							if (type.equals("wallpaper") && !LSUtils.empty(url)) {
								show.setWallpaperUrl(url);
							} else if (type.equals("pdf") && !LSUtils.empty(url)) {
								show.setPdfUrl(url);
							} else if (type.equals("bonus") && !LSUtils.empty(url)) {
								show.setBonusUrl(url);
							}

						}			
						
					} catch (Exception e) {
						LSLog.e("EXCEPTION FINDING SHOW EXTRA_CONTENT: " + e);
					}
							
				}
			
			}

		} catch (Exception e) {
			LSLog.e("error parsing json: " + e);
			mExitingOnBadTerms = true;
			return;
		} finally {
			// Runs on every path, including the early returns inside the try.
			client.getConnectionManager().shutdown();
		}

		// Reached only when no failure path returned early.
		mExitingOnBadTerms = false;
	}

	//
	// BEGIN DATABASE STUFF
	//
	
	public void ensureDatabase() {
		
		// Creates the episode adapter lazily and opens the shared database only when it is not
		// already open.
		if (mDbHelper == null) {
			mDbHelper = new EpisodeDbAdapter(mCtx);
		}
		
		if (!mDbHelper.isOpen()) {
			mDbHelper.open();
		}
	}
    
}
