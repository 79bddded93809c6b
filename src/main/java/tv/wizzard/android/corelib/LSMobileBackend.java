/*
 * Static helpers for the mobile back end. They build path-style action URLs from a show's ids, the
 * app version and a stored auth token. They fetch a URL by GET or form POST and parse the body as
 * JSON. They also read a stream to text and hash passwords. getData returns null on any network or
 * parse failure, so callers must check for it.
 */
package tv.wizzard.android.corelib;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class LSMobileBackend {
	
	/**
	 * Read once from a system property when the class loads, with a fixed default.
	 */
	public static final String baseDestUrl = System.getProperty("tv.wizzard.backend.url", "http://mobile-backend.example");
	

	/**
	 * Takes the MD5 digest of the UTF-8 bytes and Base64-encodes it with default flags. It then
	 * adds the "{md5}" prefix and trims the trailing newline those flags add. Returns an empty
	 * string if hashing fails.
	 */
	public static String encryptPassword(String password) {
		String passwordString = "";
		try {
			MessageDigest  md = MessageDigest.getInstance("MD5");
			byte[] pBytes = md.digest(password.getBytes("UTF-8"));
			pBytes = Base64.encode(pBytes, 0);
			
			String pBase64 = "{md5}" + new String(pBytes);
			passwordString = pBase64.trim();
			
		} catch (Exception e) {
			
		}

		
		return passwordString;
	}
	
	/**
	 * Every line, including the last, ends with "\n". The stream is closed even when reading
	 * fails, and a read error returns the text read so far.
	 */
	public static String convertStreamToString(InputStream is) {
		
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
	
	public static Object getData(String theUrl) {
		return getData(theUrl, null);
	}
	
	public static Object getData(String theUrl, List<NameValuePair> params) {
		HttpClient client = new DefaultHttpClient();
		Object parsedOutput = null;
		
		String ret = "";
		
		try {
			HttpResponse response = null;  
			// When LSUtils.empty reports the params as non-empty, the request becomes a POST with
			// a URL-encoded form body; otherwise a plain GET is sent.
			if (!LSUtils.empty(params)) {
				HttpPost post = new HttpPost(theUrl);
				post.setEntity(new UrlEncodedFormEntity(params));
				response = client.execute(post);
			} else {
				HttpGet get = new HttpGet(theUrl);
				response = client.execute(get);
			}
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				InputStream instream = entity.getContent();
				ret = LSMobileBackend.convertStreamToString(instream);
				instream.close();
				
				//now parse the ret
				boolean parsingSucceeded;
				// Tries a JSON object first and then an array, so the result is a JSONObject or a
				// JSONArray and the caller must check which. A response with no entity returns
				// null.
				try {
					parsedOutput = new JSONObject(ret);
					parsingSucceeded = true;
					
				} catch (Exception e) {
					
					try {
						parsedOutput = new JSONArray(ret);
						parsingSucceeded = true;
						
					} catch (Exception e1) {
						LSLog.e("ERROR PARSING JSON FROM URL");
						LSLog.e(e.getMessage().substring(e.getMessage().length() - 100));
						parsingSucceeded = false;
					}
				}
				if (!parsingSucceeded) {
					return null;
				}
			}

			
		} catch (Exception e) {
			LSLog.e("error parsing json: " + e);
			return null;
		} finally {
			// Runs in finally, so the connection manager shuts down on every path, including the
			// early returns.
			client.getConnectionManager().shutdown();
		}

		
		return parsedOutput;
	}
	
	public static String getItemsUrl(Context ctx, LSShow show) {

		return getActionUrl(ctx, "app", "items", true, show);
	}
	
	/**
	 * When not refreshing, the show's cutoff date is appended as a "/modified_since/<date>/"
	 * segment.
	 */
	public static String getInitUrl(Context ctx, LSShow show, boolean mListRefreshing) {
		
		String modifiedSinceString = "";
		if (!mListRefreshing) {
				modifiedSinceString = "/modified_since/" + show.getCutoffDate() + "/";
		}
		
		return getActionUrl(ctx, "app", "init", true, show, modifiedSinceString);
	}

	public static String getActionUrl(Context ctx, String controller, String action, LSShow show) {
		return getActionUrl(ctx, controller, action, true, show);
	}
	
	public static String getActionUrl(Context ctx, String controller, String action, boolean includeVersion, LSShow show) {
		return getActionUrl(ctx, controller, action, includeVersion, show, null);
	}
	
	/**
	 * Builds base/controller/action, then adds app_id and destination_id when a show is given, the
	 * version when requested, auth_token when a premium token is stored, and any extra text as is.
	 * For example, controller app, action items, app id a1, destination 7 and version 2.0 give
	 * base + "/app/items/app_id/a1/destination_id/7/version/2.0".
	 */
	public static String getActionUrl(Context ctx, String controller, String action, boolean includeVersion, LSShow show, String additionalUrlArgs) {
		
		String queryString = "";
		
		if (show != null) {
			String mAppId = show.getAppId();
			String mDestId = String.valueOf(show.getDestId());
			
			queryString = "/app_id/" + mAppId + "/destination_id/" + mDestId;
		}
		
		String versionName = "";
		try {
			// If the package lookup fails, the version segment is still added, but as the empty
			// "/version/".
			versionName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (Exception ex) {}
		
		if (includeVersion) {
			queryString += "/version/" + versionName;
		}
		
		String theUrl = baseDestUrl + "/" + controller + "/" + action + queryString;
		
		String storedAuthToken = LSUtils.getStringPref(ctx, "premium_auth_token");
		if (!LSUtils.empty(storedAuthToken)) {
			theUrl += "/auth_token/" + storedAuthToken;
		}

		if (additionalUrlArgs != null) {
			theUrl += additionalUrlArgs;
		}
		
		return theUrl;
	}

}
