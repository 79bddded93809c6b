/*
 * Static helpers for the app: formatting durations and byte counts, storing values in shared
 * preferences, building file locations in private and external storage, downloading files with an
 * age-based cache, reading single columns from cursors, resolving redirected URLs, and turning an
 * install URL into a saved show. Two static flags, usesPVPlayer and rangeRequestsBlocked, are
 * state shared across calls: detectBackend and resolveUrl write them, and sendSupportEmail reports
 * one. The caching path runs getCacheableFileFromUrl, which names the file with getPathFromUrl,
 * finds it with getPrivateFile, and calls downloadUrlToFile when the file is missing or older than
 * the cache time.
 */
package tv.wizzard.android.corelib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Holds only static members; the public constructor makes an instance with no state of its own.
 */
public class LSUtils {
	public static final String LTAG = "LS-UTILS";
	public static final String PREFS_APP = "wizzard_app_prefs";
	public static final String PREFS_USER = "wizzard_user_prefs";
	public static final String THUMB_DIR = "thumbnails";
	public static final String TAB_DIR = "tab_images";
	public static final String BG_DIR = "backgrounds";
	public static final String SHOW_IMAGE_DIR = "show_images";
	/**
	 * Set by detectBackend from the text of the player's request, forced to false by resolveUrl
	 * when range requests are not advertised, and printed in the support email body.
	 */
	public static boolean usesPVPlayer = false;
	/**
	 * Set to true by resolveUrl when the Accept-Ranges header is missing, empty or contains
	 * "none"; nothing in this class sets it back to false.
	 */
	public static boolean rangeRequestsBlocked = false;

	public LSUtils() {
	}

	/*
	 * returns a user readable time for remaining playback print. Note input s
	 * must be a number of seconds
	 */
	public static String niceTimeString(int s) {
		if (s < 1) {
			return "00:00:00";
		}

		int h = s / 60 / 60;
		String h_s = h + ":";
		if (h < 1) {
			h_s = "";
		}

		int m = s / 60 - h * 60;
		String m_s = m + ":";
		if (m < 10) {
			m_s = "0" + m + ":";
		}

		int sc = s % 60;
		String s_s = sc + "";
		if (sc < 1) {
			s_s = "00";
		}
		if (sc < 10) {
			s_s = "0" + sc;
		}

		return h_s + m_s + s_s;
	}

	public static SharedPreferences getAppPrefs(Context ctx) {
		// The file name is the app_id string resource followed by PREFS_APP, so each app id keeps
		// a separate preference file.
		String loc = ctx.getString(R.string.app_id) + LSUtils.PREFS_APP;
		return ctx.getSharedPreferences(loc, Context.MODE_PRIVATE);
	}
	
	public static void setStringArrayPref(Context context, String key,
		     ArrayList<String> values) {
		     // Uses the default shared preferences, not the getAppPrefs file, so these arrays live
		     // apart from values written by setStringPref and setIntPref.
		     SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		     SharedPreferences.Editor editor = prefs.edit();
		     JSONArray a = new JSONArray();
		     for (int i = 0; i < values.size(); i++) {
		         a.put(values.get(i));
		     }
		     // An empty list stores null under the key, and getStringArrayPref then reads that
		     // back as an empty list.
		     if (!values.isEmpty()) {
		         editor.putString(key, a.toString());
		     } else {
		         editor.putString(key, null);
		     }
		     // commit writes synchronously, so a following getStringArrayPref sees the new value.
		     editor.commit();
	}
	
	public static ArrayList<String> getStringArrayPref(Context context, String key) {
	     SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	     // Returns an empty list when the key is missing or the stored text does not parse as a
	     // JSON array, since the parse error is caught before any element is added.
	     String json = prefs.getString(key, null);
	     ArrayList<String> urls = new ArrayList<String>();
	     if (json != null) {
	         try {
	             JSONArray a = new JSONArray(json);
	             for (int i = 0; i < a.length(); i++) {
	                 String url = a.optString(i);
	                 urls.add(url);
	             }
	         } catch (JSONException e) {
	             e.printStackTrace();
	         }
	     }
	     return urls;
	}
	
	/**
	 * Writes to the per-app file from getAppPrefs; any exception is logged and swallowed, so
	 * callers get no signal of failure.
	 */
	public static void setStringPref(Context ctx, String key, String s) {
		try {
			SharedPreferences.Editor appEditor = getAppPrefs(ctx).edit();
			appEditor.putString(key, s);
			appEditor.commit();
		} catch (Exception e) {
			Log.e(LTAG, "ERROR SAVING STRING PREF");
		}
	}

	/**
	 * Returns "" both for a missing key and when reading fails.
	 */
	public static String getStringPref(Context ctx, String key) {
		String result = "";
		try {
			result = getAppPrefs(ctx).getString(key,"");
		} catch (Exception e) {
			Log.e(LTAG, "ERROR RETRIEVING STRING PREF");
		}
		return result;
	}

	public static void removeStringPref(Context ctx, String key) {
		try {
			SharedPreferences.Editor appEditor = getAppPrefs(ctx).edit();
			appEditor.remove(key);
			appEditor.commit();
		} catch (Exception e) {
			Log.e(LTAG, "ERROR DELETING STRING PREF");
		}
	}

	public static void setIntPref(Context ctx, String key, int i) {
		try {
			SharedPreferences.Editor appEditor = getAppPrefs(ctx).edit();
			appEditor.putInt(key, i);
			appEditor.commit();
		} catch (Exception e) {
			Log.e(LTAG, "ERROR SAVING INT PREF");
		}
	}

	public static int getIntPref(Context ctx, String key) {
		int result = 0;
		try {
			// A missing key yields the -1 default from getInt, while an exception leaves result at
			// 0, so callers see two different values for no data.
			result = getAppPrefs(ctx).getInt(key, -1);
		} catch (Exception e) {
			Log.e(LTAG, "ERROR RETRIEVING INT PREF");
		}
		return result;
	}

	public static boolean empty(Object o) {
		// o.equals(0) compares against a boxed Integer, so an Integer zero counts as empty but
		// Long 0L or the string "0" do not.
		if (null == o || o.equals("") || o.equals(0)) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Port of the local server socket opened by detectBackend; the MediaPlayer URL is built from
	 * it.
	 */
	public static int playerTestSocketPort = 0;
	public static void checkDevicePlayer() {
		LSUtils.detectBackend();
	}
	
	/**
	 * Opens a local server socket on a background thread, points a MediaPlayer at it, and reads
	 * the player's first request to see which backend name it carries. socketReady orders the
	 * socket opening before the player setup, and connectionHandled lets this thread wait for the
	 * read; each wait is capped at 500 ms, so the caller blocks for a bounded time.
	 */
	static void detectBackend() {
		final CountDownLatch socketReady = new CountDownLatch(1);
		final CountDownLatch connectionHandled = new CountDownLatch(1);
		ExecutorService detector = Executors.newSingleThreadExecutor();
		detector.submit(new Runnable() {
			@Override
			public void run() {
				try {
					// Port 0 lets the system pick a free port; it is stored before socketReady is
					// counted down so the calling thread reads it after its wait.
					ServerSocket serverSocket = new ServerSocket(0);
					LSUtils.playerTestSocketPort = serverSocket.getLocalPort();
					// accept gives up after 1000 ms with a SocketTimeoutException, an IOException
					// caught below, so the thread ends even if the player never connects.
					serverSocket.setSoTimeout(1000);
					socketReady.countDown(); // ready to accept connections

					Socket socket = serverSocket.accept();

					InputStream is = socket.getInputStream();
					int bsize = 0;
					byte[] temp = new byte[2048];
					// Loops while read returns 0; a -1 at end of stream leaves the loop, and
					// Math.max turns that into an empty string.
					while (bsize == 0) {
						bsize = is.read(temp);
					}
					// the player's request identifies the media backend
					String res = new String(temp, 0, Math.max(bsize, 0));
					// If neither marker appears, usesPVPlayer keeps whatever value it had before.
					if (res.indexOf("stagefright") >= 0) {
            LSUtils.usesPVPlayer = false;
					} else if (res.indexOf("OpenCORE") >= 0) {
						LSUtils.usesPVPlayer = true;
					}
					socket.close();
					serverSocket.close();
				} catch (IOException e) {
					LSLog.e(e.toString());
				} finally {
					// Counting down in finally ends the caller's wait as soon as the thread
					// finishes, whether detection succeeded or failed.
					connectionHandled.countDown();
				}
			}
		});
		// shutdown lets the submitted task run to completion but accepts no more, so the
		// executor's thread exits afterwards.
		detector.shutdown();

		try {
			// The result of await is not checked, so after 500 ms the code goes on with whatever
			// port value is stored.
			socketReady.await(500, TimeUnit.MILLISECONDS); // wait for open socket
		} catch (InterruptedException e) {}

		MediaPlayer mp = new MediaPlayer();
		try {
			String url = String.format("http://127.0.0.1:%d/", LSUtils.playerTestSocketPort);
			mp.setDataSource(url);
			// prepareAsync returns at once; the connection it starts is what the background thread
			// reads.
			mp.prepareAsync();
		} catch (Exception e) {
			LSLog.e(e.toString());
			mp.release();
			return;
		}

		try {
			connectionHandled.await(500, TimeUnit.MILLISECONDS); // wait for connection to be accepted
		} catch (InterruptedException e){}

		mp.release();
	}

	static void launchExternalPlayer(Context context, String filePath, String fileType) {
		try {
		Intent videoIntent = new Intent(Intent.ACTION_VIEW);
		videoIntent.setDataAndType(Uri.parse(filePath),fileType + "/*");
		videoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(videoIntent);
		} catch(Exception e) {
			LibsynToast.show(context,"Error launching external player!!!");
		}
	}

	/**
	 * Opens the URL's stream and closes it at once, so its only effect is the request; failures
	 * are logged.
	 */
	public static void pingUrl(String url) {
		try {
			new URL(url).openStream().close();
		} catch (Exception e) {
			Log.e(LTAG,"PING URL FAILED!! " + e);
			e.printStackTrace();
		}
	}

	static String getFileNameFromUrl(URL url) {
		return url.getFile().replaceFirst("/", "").replace('/', '-');
	}
	
	/**
	 * Returns "" when the string is not a valid URL.
	 */
	static String getFileNameFromUrl(String url) {
		String ret = "";
		try {
			URL theUrl = new URL(url);
			ret = theUrl.getFile().replaceFirst("/", "").replace('/', '-');
		}
		catch(Exception e) { }
		return ret;
	}
	
	static String getFileNameFromResolvedUrl(String url) {
		// Makes a network connection through resolveUrl before naming the file from the final URL.
		Map<String,String> m = resolveUrl(url);
		String resolvedUrl = m.get("url");
		return getFileNameFromUrl(resolvedUrl);
	}

	static String getPathFromUrl( String url) {
		return url.replaceFirst("/", "").replace("/", "-").replace(":", "-");
	}

	/**
	 * Recurses depth-first, detaching each background's callback; children are handled before
	 * removeAllViews drops them from their parent.
	 */
	static void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	static boolean downloadUrlToFile(Context ctx, String url, String fileName, String subDir, String appid) {
		File localFile = null;
		try {
			if(!LSUtils.empty(url)) {
				URL fileURL = new URL(url);
				localFile = LSUtils.getPrivateFile(ctx, appid, fileName, subDir);
				FileUtils.copyURLToFile(fileURL, localFile);
			}
		} catch (Exception e) {
			LSLog.e("error in creating the bg image! " + e.getMessage());
			e.printStackTrace();
		}
		// Success is judged by a file being on disk with a positive modification time, not by the
		// absence of an exception; an empty url leaves localFile null and returns false.
		if (localFile != null && localFile.exists()
			&& localFile.lastModified() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Uses no subdirectory and the one-week default cache time.
	 */
	static File getCacheableFileFromUrl(Context ctx,String url, String appid) {
		return LSUtils.getCacheableFileFromUrl(ctx,url, "", -1, appid);
	}

	static File getCacheableFileFromUrl(Context ctx,String url, String subDir, String appid) {
		return LSUtils.getCacheableFileFromUrl(ctx,url, subDir, -1, appid);
	}

	static File getCacheableFileFromUrl(Context ctx,String url, String subDir, long cacheTime, String appid) {
		// The local name is derived from the whole URL by getPathFromUrl.
		return LSUtils.getCacheableFileFromUrl(ctx,url,subDir,cacheTime,appid,LSUtils.getPathFromUrl(url));
	}

	static File getCacheableFileFromUrl(Context ctx,String url, String subDir, long cacheTime, String appid, String downloadName) {
		File localFile = null;
		File retFile = null;
		try {
			localFile = LSUtils.getPrivateFile(ctx, appid, downloadName, subDir);

			// default cache time is 1 week
			if (cacheTime < 0) {
				// 7*24*60*60*1000 is 604,800,000 ms, which still fits in an int.
				cacheTime = 7 * 24 * 60 * 60 * 1000;
			}

			// lastModified returns 0 for a missing file, so timeDiff is then the whole current
			// time and the check below forces a download.
			long timeDiff = System.currentTimeMillis() - localFile.lastModified();

			// if the time diff is greater than the cache time or any
			// failure condition, download the file
			if (!localFile.exists() || localFile.lastModified() <= 0
				|| timeDiff >= cacheTime) {
				// Example with the default: a file modified eight days ago has timeDiff
				// 691,200,000, which is at least 604,800,000, so it is fetched again.
				boolean success = downloadUrlToFile(ctx, url, downloadName, subDir, appid);

				if (success) {
					// re-just get the file
					localFile = LSUtils.getPrivateFile(ctx, appid, downloadName, subDir);
				} else {
					LSLog.e("FILE CREATION FAILED");
					localFile = null;
				}
			}
			retFile = localFile;
		} catch (Exception e) {
			// Any exception, including from getPrivateFile, ends in null rather than propagating.
			LSLog.e("Retrieval of cacheable file failed!");
			retFile = null;
		}

		return retFile;
	}

	public static int getInt(Cursor c, String columnName) {
		int value = 0;
		if (c != null) {
			// A single-row cursor is moved to its first row; otherwise the current row is read
			// only when the position is inside the result, and a null cursor or out-of-range
			// position gives 0.
			if (c.getCount() == 1) {
				if (c.moveToFirst()) {
					value = c.getInt(c.getColumnIndex(columnName));
				}
			} else if (c.getPosition() >= 0 && c.getPosition() < c.getCount()) {
				value = c.getInt(c.getColumnIndex(columnName));
			}
		}
		return value;
	}

	public static long getLong(Cursor c, String columnName) {
		long value = 0;
		if (c != null) {
			if (c.getCount() == 1) {
				if (c.moveToFirst()) {
					value = c.getLong(c.getColumnIndex(columnName));
				}
			} else if (c.getPosition() >= 0 && c.getPosition() < c.getCount()) {
				value = c.getLong(c.getColumnIndex(columnName));
			}
		}
		return value;
	}
	
	/**
	 * Same lookup as getInt but with -1 as the no-row result, so a stored 0 can be told apart from
	 * no data.
	 */
	public static int getIntZeroValid(Cursor c, String columnName){
		int value = -1;
		if (c != null) {
			if (c.getCount() == 1) {
				if (c.moveToFirst()) {
					value = c.getInt(c.getColumnIndex(columnName));
				}
			} else if (c.getPosition() >= 0 && c.getPosition() < c.getCount()) {
				value = c.getInt(c.getColumnIndex(columnName));
			}
		}
		return value;
	}

	public static String getString(Cursor c, String columnName) {
		// Returns null for a null cursor or when no row is positioned.
		String value = null;
		if (c != null) {
			if (c.getCount() == 1) {
				if (c.moveToFirst()) {
					value = c.getString(c.getColumnIndex(columnName));
				}
			} else if (c.getPosition() >= 0 && c.getPosition() < c.getCount()) {
				value = c.getString(c.getColumnIndex(columnName));
			}
		}
		return value;
	}

	private static String getUniqueFilename(String appid,String filename,String subdir) {
		String retFileName = "";
		String id = "";
		if (LSUtils.empty(appid)) {
			id = "wizzapp";
		} else {
			id = appid;
		}
		// Parts are joined with no separator: appid "42", subdir "thumbnails", name "a.png" give
		// "42thumbnailsa.png"; an empty appid falls back to a fixed id.
		retFileName = id + subdir + filename;
		return retFileName;
	}

	public static File getPrivateFile(Context ctx,String appid,String filename,String subdir) {
		// getFileStreamPath places the name in the app's private files directory, so subdir here
		// is only a name prefix, not a real folder.
		return ctx.getFileStreamPath(getUniqueFilename(appid, filename,subdir));
	}

	public static File getStorageDirForAppId(String appId){
		return new File(
				Environment.getExternalStorageDirectory() + "/" + appId);
	}

	public static File getFile(String appid, String filename) {
		return LSUtils.getFile(appid, filename, "");
	}

	public static File getFile(String appid, String filename, String subdir) {
		String id = "";
		if (LSUtils.empty(appid)) {
			id = "wizzapp";
		} else {
			id = appid;
		}
		// A non-empty subdir gains a leading slash, so "42", "x.png", "backgrounds" give the
		// external-storage root plus "/42/backgrounds/x.png".
		if (!LSUtils.empty(subdir)) {
			subdir = "/" + subdir;
		}

		File parentDir = new File(Environment.getExternalStorageDirectory()
			+ "/" + id + subdir);
		// Creating the parent directories is a side effect of every call; the mkdirs result is
		// ignored.
		parentDir.mkdirs();
		return new File(parentDir, filename);
	}

	public static String getFilePath(String appid, String filename) {
		return LSUtils.getFilePath(appid, filename, "");
	}

	public static String getFilePath(String appid, String filename,
					 String subdir) {
		String retFileName = "";

		// Unlike getFile, there is no fallback id: an empty appid or filename returns "", and no
		// directories are created.
		if (LSUtils.empty(appid) || LSUtils.empty(filename)) {
			return "";
		}

		if (!LSUtils.empty(subdir)) {
			subdir = "/" + subdir;
		}

		try {
			retFileName = Environment.getExternalStorageDirectory() + "/" + appid
				+ subdir + "/" + filename;
		} catch (Exception e) {
			Log.e(LTAG, "error getting file path for: " + filename);
			retFileName = "";
		}
		return retFileName;
	}

	/** Copies a raw resource to the SD card or to private storage. Returns
	 * absolute path to the file that was copied, or null on failure
	 */
	private static String copyResource(Context ctx, String filename, String subDir, int resource, boolean sdcard, String appid) {
		File outFile = null;
		try {
			InputStream in = ctx.getResources().openRawResource(resource);

			// sdcard selects external storage through getFile, otherwise a private file through
			// getPrivateFile.
			if(sdcard) {
				outFile = LSUtils.getFile(appid,filename,subDir);
			} else {
				outFile = LSUtils.getPrivateFile(ctx, appid, filename, subDir);
			}
			FileOutputStream out = new FileOutputStream(outFile);

			byte[] buff = new byte[1024];
			int read = 0;

			// Copies in 1 KB chunks until read returns 0 or -1.
			while ((read = in.read(buff)) > 0) {
				out.write(buff, 0, read);
			}
			in.close();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return outFile.getAbsolutePath();
	}

	public static String copyResourceToInternal(Context ctx, String filename, String subDir, int resource, String appid) {
		return LSUtils.copyResource(ctx,filename,subDir,resource,false,appid);
	}

	public static String copyResourceToSDCard(Context ctx,String filename,	String subDir, int resource, String appid) {
		return LSUtils.copyResource(ctx, filename, subDir, resource, true, appid);
	}

	static void sendSupportEmail(Context ctx, LSShow show) {
		// Uses the default subject and body text.
		sendSupportEmail(ctx,"","",show);
	}

	static void sendSupportEmail(Context ctx, String customSubject, String customText,LSShow show) {
		String addy = "support@helpdesk.example";
		String aLine = "\n--------------------------------------\n";
		// The subject is prefixed with the show's app id and destination id in brackets; show is
		// dereferenced, so it must not be null.
		String appId = "[" + show.getAppId() + " " + show.getDestId() + "] Android App - " ;
		String theSubject = "General Troubleshooting";
		String theBody = "Enter your problem report";

		if(!LSUtils.empty(customText)) {
			theBody = customText;
		}
		if(!LSUtils.empty(customSubject)) {
			theSubject = customSubject;
		}

		int verCode = 0;
		try {
			// If the package lookup fails the build number stays 0 in the report.
			verCode = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
		} catch (Exception e) {}

		String emailBodyText = "\n\n\n" + aLine + theBody + " above the line.  Please leave the information below, as it will help our support agents diagnose your problem report! \n\n" +
			"BuildNo: " + verCode + " AApi: " + android.os.Build.VERSION.SDK_INT + " ModInfo: " + android.os.Build.BRAND + "," + android.os.Build.DEVICE + "," + android.os.Build.MANUFACTURER + "," +
			android.os.Build.MODEL + "," + android.os.Build.PRODUCT + " OpenCORE/PVPlayer status: " + LSUtils.usesPVPlayer + aLine + "\n";

		Intent emailIntent = new Intent(
			android.content.Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
			new String[] { addy });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
			appId + theSubject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
			emailBodyText);
		// The chooser lets the user pick which installed app sends the message.
		ctx.startActivity(Intent.createChooser(emailIntent,
			"Send mail..."));
	}

	public static boolean isNetworkAvailable(Context ctx) {
		ConnectivityManager connectivityManager = (ConnectivityManager) ctx
			.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
			.getActiveNetworkInfo();
		// False when there is no active network or it is not connected.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Connects to the URL and returns a map with keys "type", "size", "accept-ranges" and "url";
	 * header values may be null. On an IOException only "url" is filled, with the input string.
	 */
	public static Map<String, String> resolveUrl(String url) {
		URL urlWrapper = null;
		String resolvedUrl = "";
		Map<String, String> rResolvedMap = new HashMap<String, String>();
		try {
			urlWrapper = new URL(url);
			HttpURLConnection httpConn = (HttpURLConnection) urlWrapper
				.openConnection();
			httpConn.connect();

			// Reading the header fields makes the response be received, so getURL reflects any
			// redirect the connection followed.
			httpConn.getHeaderFields();
			URL redirectUrl = httpConn.getURL();
			String mime = httpConn.getHeaderField("Content-Type");
			String size = httpConn.getHeaderField("Content-Length");
			String acceptRanges = httpConn.getHeaderField("Accept-Ranges");

			LSLog.i("URL-RESOLVE mime type was " + mime);
			LSLog.i("URL-RESOLVE content length was " + size);
			LSLog.i("URL-RESOLVE accept ranges was " + acceptRanges);

			rResolvedMap.put("type", mime);
			rResolvedMap.put("size", size);
			rResolvedMap.put("accept-ranges", acceptRanges);

			if(LSUtils.empty(acceptRanges) || acceptRanges.contains("none")) {
				LSUtils.usesPVPlayer = false; // If nothing is listed or none
				// is, let's disable PVPlayer
				LSUtils.rangeRequestsBlocked = true;
			}

			// When the connection did not move to another URL, a Location header is taken as the
			// target, which covers redirects the connection did not follow.
			if (null == redirectUrl
				|| redirectUrl.toExternalForm().equals(url)) {
				String location = httpConn.getHeaderField("Location");
				if (location != null) {
					Log.i("URL-RESOLVE",
						"using the content loc from header "
							+ location);
					resolvedUrl = location;
				} else {
					resolvedUrl = url;
				}
			} else {
				resolvedUrl = redirectUrl.toExternalForm();
				Log.i("URL-RESOLVE", "using the conn url "
					+ resolvedUrl);
			}
			httpConn.disconnect();
		} catch (IOException e) {
			Log.e("RESOLVE-URL",
				"io exception resolving URL in LSUtils: " + e);
			e.printStackTrace();
		}

		if (LSUtils.empty(resolvedUrl)) {
			resolvedUrl = url;
		}

		rResolvedMap.put("url", resolvedUrl);

		return rResolvedMap;
	}
	
	/**
	 * Fills DisplayMetrics from the default display of the window manager.
	 */
	public static DisplayMetrics getMainDisplayMetrics(Context ctx){
		WindowManager windowManager = 
			(WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics metrix = new DisplayMetrics();
		display.getMetrics(metrix);
		return metrix;
	}
	
	/*dest id must exist within the install url*/
	/*will return the id of show added, or 0*/
	public static int createShowFromInstallUrl(Context ctx,String showInstallUrl){
		// Treats the path as key/value pairs: a segment equal to a key takes the next segment as
		// its value. Example: ".../app_id/12/dest_id/345/title/My%20Show" gives app_id "12",
		// dest_id 345 and title "My Show". The loop stops one short of the end, so the last
		// segment is never read as a key.
		String[] componentArray = showInstallUrl.split("/");
		String app_id = null;
		String dest_id = null;
		String showTitle = null;
		String showProductId = null;
		String iconUrl = null;
		String splashUrl = null;
		String backgroundUrl = null;
		int showId = 0;
		
		try {
			for (int i = 0; i < componentArray.length - 1; i++) {
				String component = componentArray[i];
				if (component.equals("app_id")) {
					app_id = componentArray[i + 1];
				}
				if (component.equals("dest_id")) {
					dest_id = componentArray[i + 1];
				}
				if (component.equals("title")) {
					showTitle = URLDecoder.decode(componentArray[i + 1],"UTF-8");
				}
				if (component.equals("product_id")) {
					showProductId = componentArray[i + 1];
					// A product id of "0" is stored as an empty string.
					if(showProductId.equals("0")){
						showProductId = "";
					}
				}
				if (component.equals("icon")) {
					iconUrl = URLDecoder.decode(componentArray[i + 1],"UTF-8");
				}
				if (component.equals("splash")) {
					splashUrl = URLDecoder.decode(componentArray[i + 1],"UTF-8");
				}
				if (component.equals("background")) {
					backgroundUrl = URLDecoder.decode(componentArray[i + 1],"UTF-8");
				}
				if (component.equals("show_description")) {
					URLDecoder.decode(componentArray[i + 1],"UTF-8");
				}
			}
		} catch (Exception e) {
			// A decoding failure returns 0 and no show is created.
			return showId;
		}
		
		if(null != dest_id){
			// parseInt runs outside the try, so a non-numeric dest_id throws NumberFormatException
			// to the caller.
			showId = Integer.parseInt(dest_id);
			if(showId > 0){
				LSShow newShow = new LSShow(ctx,showId);
				// All fields are set between startBulkUpdate and endBulkUpdate on the new show.
				newShow.startBulkUpdate();
				newShow.setAppId(app_id);
				newShow.setTitle(showTitle);
				newShow.setIconUrl(iconUrl);
				newShow.setSplashUrl(splashUrl);
				newShow.setBgUrl(backgroundUrl);
				newShow.setProductId(showProductId);
				newShow.endBulkUpdate();
				return showId;
			}
		}
		
		return 0;
	}
	
	public static String humanReadableByteCount(long bytes, boolean si) {
    int unit = si ? 1000 : 1024;
    if (bytes < unit) return bytes + " B";
    // exp is the floor of the logarithm in the chosen base. Example: 1536 bytes binary gives exp
    // 1, prefix "Ki", 1536/1024=1.5, so "1.5 KiB"; 1500 decimal gives "1.5 kB"; values below the
    // unit print as plain bytes.
    int exp = (int) (Math.log(bytes) / Math.log(unit));
    String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
    // String.format uses the default locale, so the decimal separator follows the device setting.
    return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	public static long sdcardBytesAvailable() {
		return bytesAvailable(Environment.getExternalStorageDirectory());
	}

	public static long bytesAvailable(File file) {
		StatFs stat = new StatFs(file.getPath());
		// Block size is widened to long before the multiply, so large volumes do not overflow int.
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return blockSize*availableBlocks;
	}

	/**
	 * Sums file lengths recursively; directory entries themselves add nothing to the total.
	 */
	public static long bytesUsed(File file) {
		long totalBytes = 0;
		File files[] = file.listFiles();
		for (int i = 0; i < files.length; i++)
		{
			if (files[i].isDirectory())
			{
				totalBytes = totalBytes + bytesUsed(files[i]);
			} else {
				totalBytes = totalBytes + files[i].length();
			}
		}
		return totalBytes;
	}

}
