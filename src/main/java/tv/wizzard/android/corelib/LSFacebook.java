/*
 * Wraps the Facebook Android SDK for one activity and show: login, logout, stream posting, and
 * reporting a played item to the app backend. After login the access token and expiry are saved in
 * the FacebookPrefs preferences; the constructor restores them into the SDK, and logout removes
 * them. loggedIn reads only those preferences. Login and logout show a cancelable progress dialog
 * that is closed on success, or by dismissWithText with a toast on failure, and an optional
 * callback hears of success. authorizeCallback has to be forwarded for login to finish.
 */
package tv.wizzard.android.corelib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

/**
 * Facebook interactions: login, logout, publishing to the stream and
 * marking items as played.
 *
 */
public class LSFacebook {
	private ProgressDialog mLoadingDialog = null;
	private LSShow mShow = null;
    private Facebook mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
	/**
	 * The async runner wraps the same Facebook instance, so it uses whatever token that instance
	 * holds.
	 */
	private AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(mFacebook);
	private Activity mActivity;
	private SharedPreferences mPrefs;
	
	/**
	 * Optional listener told when login or logout succeeds; null is allowed.
	 */
	private facebookEvent mCallback;
	
	public LSFacebook(Activity activity, LSShow show) {
		this(activity, show, null);
	}
	
	public LSFacebook(Activity activity, LSShow show, facebookEvent callbackObject) {
		mActivity = activity;
		mShow = show;
		mCallback = callbackObject;
		
		// Restores a saved session so a new login is not needed; an expiry of zero means none was
		// saved.
		mPrefs = mActivity.getSharedPreferences("FacebookPrefs", Context.MODE_PRIVATE);
		String access_token = mPrefs.getString("access_token", null);
        long expires = mPrefs.getLong("access_expires", 0);
        
        if(access_token != null) {
            mFacebook.setAccessToken(access_token);
        }
        if(expires != 0) {
        	mFacebook.setAccessExpires(expires);
        }
	}
	
    /**
     * This needs to be called from onActivityResult
     */
    public void authorizeCallback(int requestCode, int resultCode, Intent intent) {
    	mFacebook.authorizeCallback(requestCode, resultCode, intent);
    }
    
    /**
     * Extends the facebook token if needed
     */
    public void extendAccessToken() {
    	 mFacebook.extendAccessTokenIfNeeded(mActivity, null);
    }
    
    /**
     * Returns true in the case of logged in
     */
    public boolean loggedIn() {
    	// Only the saved token is checked; its expiry is not compared with the current time.
    	String access_token = mPrefs.getString("access_token", null);
        
    	if(access_token != null) {
            return true;
        } else {
        	return false;
        }
    }
    
	/**
	 * Login to Facebook
	 */
	public void doLogin() {
		
		try {
			mLoadingDialog = ProgressDialog.show(mActivity, "", "Logging In...", true, true, new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					dismissWithText("Login canceled by user");
				}
			});
		} catch (Exception e) {
			dismissWithText("Error Logging in");
		}

		// Asks for the publish_stream permission. The result arrives in this listener only once
		// authorizeCallback has been forwarded.
		mFacebook.authorize(mActivity, new String[] { "publish_stream" },
				new Facebook.DialogListener() {
					@Override
					public void onComplete(Bundle values) {
				        // Saving the token lets the constructor restore it later and lets loggedIn
				        // report true.
				        SharedPreferences.Editor editor = mPrefs.edit();
				        editor.putString("access_token", mFacebook.getAccessToken());
				        editor.putLong("access_expires", mFacebook.getAccessExpires());
				        editor.commit();
						
				        mLoadingDialog.dismiss();
				        if (mCallback != null) mCallback.loggedIn();
					}
	
					@Override
					public void onFacebookError(FacebookError error) {
						dismissWithText("Error logging in");
						LSLog.e("Error is: " + error.getMessage());
					}
					
					@Override
					public void onError(DialogError e) {
						dismissWithText("Error logging in");
					}
	
					@Override
					public void onCancel() {
						dismissWithText("Login Cancelled by user");
					}
				});
	}
	
	/**
	 * Does a facebook logout
	 */
	public void doLogout() {
		try {
			mLoadingDialog = ProgressDialog.show(mActivity, "", "Logging Out...", true, true, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dismissWithText("Logout Cancelled by user");
				}
			});
		} catch(Exception e) {
			dismissWithText("Error logging out");
		}
		
		
		// Logout runs in two steps: the SDK logout, then a DELETE on /me/permissions for
		// publish_stream. Saved credentials are removed only when both steps succeed; any failure
		// leaves them, so loggedIn still returns true.
		mAsyncRunner.logout(mActivity.getApplicationContext(), new AsyncFacebookRunner.RequestListener() {
			@Override
			public void onComplete(String response, Object state) {
				String method = "DELETE";
				Bundle params = new Bundle();
				params.putString("permission", "publish_stream");
				
				mAsyncRunner.request("/me/permissions", params, method, new AsyncFacebookRunner.RequestListener() {
					
					@Override
					public void onComplete(String response, Object state) {
						
						SharedPreferences.Editor editor = mPrefs.edit();
				        editor.remove("access_token");
				        editor.remove("access_expires");
				        editor.commit();
						
						mLoadingDialog.dismiss();
						if (mCallback != null) mCallback.loggedOut();
					}

					@Override
					public void onFacebookError(FacebookError e, Object state) {
						dismissWithText("Error logging out");
					}

					@Override
					public void onFileNotFoundException(FileNotFoundException e,
							Object state) {
						dismissWithText("Error logging out");
					}

					@Override
					public void onIOException(IOException e, Object state) {
						dismissWithText("Error logging out");
					}

					@Override
					public void onMalformedURLException(MalformedURLException e,
							Object state) {
						dismissWithText("Error logging out");
					}
				}, null);
			}
			
			@Override
			public void onFacebookError(FacebookError e,
					Object state) {
				dismissWithText("Error logging out");
			}
			
			@Override
			public void onFileNotFoundException(FileNotFoundException e,
					Object state) {
				dismissWithText("Error logging out");
			}
			
			@Override
			public void onIOException(IOException e, Object state) {
				dismissWithText("Error logging out");
			}
			
			@Override
			public void onMalformedURLException(MalformedURLException e,
					Object state) {
				dismissWithText("Error logging out");
			}
		});
		
	}
	
	/**
	 * Closes the progress dialog if one was shown and reports the text in a toast; every failure
	 * and cancel path uses it.
	 */
	private void dismissWithText(String text) {
		if (mLoadingDialog != null)
			mLoadingDialog.dismiss();
        LibsynToast.show(mActivity, text);
	}
	
    public void publishToStream(Bundle parameters) {
        // Opens the SDK's stream.publish dialog with the caller's parameters; success is silent,
        // and each failure or cancel shows a toast.
        mFacebook.dialog(mActivity, "stream.publish", parameters, new Facebook.DialogListener() {

            @Override
            public void onComplete(Bundle values) {
            }

            @Override
            public void onFacebookError(FacebookError error) {
                LibsynToast.show(mActivity, "Error Publishing to Stream");
            }

			@Override
			public void onError(DialogError e) {
				LibsynToast.show(mActivity, "Error Publishing to Stream");
			}

			@Override
			public void onCancel() {
				LibsynToast.show(mActivity, "Publish cancelled by user");
			}

        });
    }
	
    /**
     * Sets the item as played on Facebook
     */
	public void setPlayed(String itemId) {
		// Does nothing unless a token is saved. Otherwise LSMobileBackendTask sends one backend
		// request, with item_id and the current facebook_token, to the app's facebook action URL
		// for this show.
		if(loggedIn() == true) {
			LSMobileBackendItem item = new LSMobileBackendItem();
			item.backendUrl = LSMobileBackend.getActionUrl(mActivity, "app", "facebook", mShow);
			item.urlParams = new ArrayList<>(2);
			item.urlParams.add(new BasicNameValuePair("item_id", itemId));
			item.urlParams.add(new BasicNameValuePair("facebook_token", mFacebook.getAccessToken()));
			
			ArrayList<LSMobileBackendItem> parseList = new ArrayList<LSMobileBackendItem>();
			parseList.add(item);
			
			LSMobileBackendTask backendTask = new LSMobileBackendTask(mActivity.getApplicationContext(), null);
			backendTask.execute(parseList);
		}
	}
}
