/*
 * Keeps the premium login state as two string preferences, an auth token and an e-mail, and runs
 * the dialogs that change them. displayManagementDialog chooses between the registration-e-mail
 * offer, the logout dialog and the login dialog. Login and registration each build a BackendCall
 * that posts through LSMobileBackendTask; its completion callbacks store the token and e-mail on a
 * good login and then broadcast a refresh so lists redraw with the new lock state. Logout removes
 * both preferences and sends the same broadcast. Only the token decides isLoggedIn, so a stored
 * e-mail without a token still counts as logged out.
 */
package tv.wizzard.android.corelib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Premium account: login/logout through the mobile backend, and the
 * registration e-mail offered for locked (premium) episodes
 */
public class LSAccountManager {
	/**
	 * Preference key for the token; a non-empty value is what isLoggedIn tests.
	 */
	public static final String PREF_KEY_PREMIUM_AUTH_TOKEN = "premium_auth_token";
	/**
	 * Preference key for the e-mail, written next to the token after a good login and removed with
	 * it on logout.
	 */
	public static final String PREF_KEY_PREMIUM_AUTH_EMAIL = "premium_auth_email";

	/**
	 * Created lazily under the synchronized getInstance; the instance holds no fields, so all
	 * account state lives in the preferences.
	 */
	private static LSAccountManager sInstance = null;

	public static synchronized LSAccountManager getInstance() {
		if (sInstance == null)
			sInstance = new LSAccountManager();
		return sInstance;
	}

	/**
	 * True when a premium auth token is stored
	 */
	public boolean isLoggedIn(Context ctx) {
		return !LSUtils.empty(LSUtils.getStringPref(ctx, PREF_KEY_PREMIUM_AUTH_TOKEN));
	}

	/**
	 * Show the account dialog. With locked content, a callback and a known e-mail:
	 * offer the registration e-mail (the callback's positive button sends it).
	 * Otherwise: the login dialog, or the logout dialog when logged in.
	 */
	public void displayManagementDialog(Activity act, LSShow show, boolean locked, LSDialogEvent callback) {
		// Read before the branch because both the registration offer and the logout message use
		// it.
		String email = LSUtils.getStringPref(act, PREF_KEY_PREMIUM_AUTH_EMAIL);

		// The offer is checked before login state: logged in, with locked content, a callback and
		// an e-mail, the user still gets the offer and not the logout dialog.
		if (locked && callback != null && !LSUtils.empty(email)) {
			LSDialog dialog = new LSDialog(act, "Premium Content",
					"This episode is premium content, not included in the account " + email
					+ ". Send the registration information to " + email + "?",
					"Send E-mail", "Cancel");
			dialog.setCallbackObject(callback);
			dialog.show();
		} else if (isLoggedIn(act)) {
			showLogoutDialog(act, email);
		} else {
			showLoginDialog(act, show);
		}
	}

	/**
	 * Ask the backend to e-mail the registration information (off the UI thread)
	 */
	public void sendRegistrationEmail(Context ctx, String email, LSShow show) {
		// The application context lets the reply outlive the Activity; login=false handles the
		// reply as a registration, and a null retry means a failure only shows a toast.
		BackendCall call = new BackendCall(ctx.getApplicationContext(), false, email, null);
		call.run(LSMobileBackend.getActionUrl(ctx, "account", "register", true, show),
				new BasicNameValuePair("email", email));
	}

	private void showLoginDialog(final Activity act, final LSShow show) {
		final EditText emailText = new EditText(act);
		emailText.setHint("E-mail");
		emailText.setSingleLine();
		emailText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		final EditText passwordText = new EditText(act);
		passwordText.setHint("Password");
		passwordText.setSingleLine();
		passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		// A private app can't be used without an account: no dismissing, and Cancel leaves the screen.
		final boolean gate = act.getString(R.string.is_private).equals("1");
		// ... and a Log In that stores no token shows the dialog again
		final Runnable retry = !gate ? null : new Runnable() {
			public void run() {
				// Skips the retry once the Activity is finishing, for example after Cancel has
				// finished it.
				if (!act.isFinishing())
					showLoginDialog(act, show);
			}
		};
		LinearLayout layout = new LinearLayout(act);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(emailText);
		layout.addView(passwordText);

		new AlertDialog.Builder(act)
				.setTitle("My Account")
				.setMessage("Log in to access premium content.")
				.setView(layout)
				.setCancelable(!gate)
				.setPositiveButton("Log In", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The e-mail is trimmed but the password is sent as typed.
				String email = emailText.getText().toString().trim();
				String password = passwordText.getText().toString();
				if (LSUtils.empty(email) || LSUtils.empty(password)) {
					LibsynToast.show(act, "Please enter your e-mail and password.");
					// An AlertDialog button closes the dialog, so in a gated app the login dialog
					// is opened again here to keep the screen blocked.
					if (retry != null) retry.run();
					return;
				}
				// The retry goes with the call, so a refused or failed login in a gated app
				// reopens this dialog.
				BackendCall call = new BackendCall(act.getApplicationContext(), true, email, retry);
				call.run(LSMobileBackend.getActionUrl(act, "account", "login", true, show),
						new BasicNameValuePair("email", email),
						new BasicNameValuePair("password", LSMobileBackend.encryptPassword(password)));
			}
		}).setNegativeButton("Cancel", !gate ? null : new DialogInterface.OnClickListener() {
			// Leaving the screen is the only way out of the gate.
			public void onClick(DialogInterface dialog, int id) {
				act.finish();
			}
		}).create().show();
	}

	private void showLogoutDialog(final Activity act, String email) {
		new AlertDialog.Builder(act)
				.setTitle("My Account")
				.setMessage(LSUtils.empty(email) ? "You are logged in." : "You are logged in as " + email + ".")
				.setCancelable(true)
				.setPositiveButton("Log Out", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Context ctx = act.getApplicationContext();
				// Both keys are removed so a later locked episode shows the login dialog rather
				// than the registration offer.
				LSUtils.removeStringPref(ctx, PREF_KEY_PREMIUM_AUTH_TOKEN);
				LSUtils.removeStringPref(ctx, PREF_KEY_PREMIUM_AUTH_EMAIL);
				LibsynToast.show(ctx, "You are logged out.");
				broadcastRefresh(ctx);
			}
		}).setNegativeButton("Cancel", null).create().show();
	}

	/**
	 * Tell the lists to reload with the new lock state
	 */
	private static void broadcastRefresh(Context ctx) {
		// The action name includes the app_id resource, so each app build broadcasts its own
		// refresh action.
		Intent i = new Intent("tv.wizzard.android." + ctx.getString(R.string.app_id) + ".intent.action.LSMB_REFRESH");
		ctx.sendBroadcast(i);
	}

	/**
	 * One login or register POST; the reply is handled on the UI thread
	 */
	private static class BackendCall implements LSMobileBackendItemCallback, LSMobileBackendCallback {
		private final Context mCtx;
		/**
		 * Selects login or registration handling of the reply in ParsingComplete.
		 */
		private final boolean mLogin;
		private final String mEmail;
		/**
		 * Null except for a login from a gated app; each failure path runs it when set.
		 */
		private final Runnable mRetry;
		/**
		 * Set on the background thread by ItemComplete and read on the UI thread by
		 * ParsingComplete; still null means no usable reply.
		 */
		private JSONObject mResult = null;

		BackendCall(Context ctx, boolean login, String email, Runnable retry) {
			mCtx = ctx;
			mLogin = login;
			mEmail = email;
			mRetry = retry;
		}

		@SuppressWarnings("unchecked")
		void run(String url, BasicNameValuePair... params) {
			LSMobileBackendItem item = new LSMobileBackendItem();
			item.backendUrl = url;
			item.urlParams = new ArrayList<>();
			for (BasicNameValuePair p : params)
				item.urlParams.add(p);
			// Routes this item's reply back to ItemComplete.
			item.callbackObject = this;

			ArrayList<LSMobileBackendItem> parseList = new ArrayList<LSMobileBackendItem>();
			parseList.add(item);
			// This object is the task's completion callback too, so ParsingComplete or
			// ParsingTimeout follows the item callback.
			new LSMobileBackendTask(mCtx, this).execute(parseList);
		}

		/** Background thread: keep the reply */
		@Override
		public void ItemComplete(int tag, Object parameterObject, Object resultObject) {
			// A reply that is not a JSONObject leaves mResult null, which ParsingComplete reports
			// as an unreachable server.
			if (resultObject instanceof JSONObject)
				mResult = (JSONObject) resultObject;
		}

		/** UI thread: act on the reply */
		@Override
		public void ParsingComplete() {
			if (mResult == null) {
				LibsynToast.show(mCtx, "Unable to reach the server.  Please try again later.");
				if (mRetry != null) mRetry.run();
				return;
			}
			String error = mResult.optString("error");
			// A login needs a token even when no error is given: a reply of {} becomes the toast
			// "Login failed: no account token was returned". A registration needs no token.
			if (mLogin && LSUtils.empty(error) && LSUtils.empty(mResult.optString("auth_token")))
				error = "no account token was returned";
			if (!LSUtils.empty(error)) {
				LSLog.i("Account " + (mLogin ? "login" : "register") + " refused: " + error);
				LibsynToast.show(mCtx, (mLogin ? "Login failed: " : "Unable to send the e-mail: ") + error);
				if (mRetry != null) mRetry.run();
				return;
			}
			if (!mLogin) {
				LibsynToast.show(mCtx, "Registration e-mail sent to " + mEmail + ".");
				return;
			}
			// The token is stored before the broadcast, so lists that reload on it already see the
			// logged-in state.
			LSUtils.setStringPref(mCtx, PREF_KEY_PREMIUM_AUTH_TOKEN, mResult.optString("auth_token"));
			LSUtils.setStringPref(mCtx, PREF_KEY_PREMIUM_AUTH_EMAIL, mEmail);
			LibsynToast.show(mCtx, "Logged in as " + mEmail + ".");
			broadcastRefresh(mCtx);
		}

		@Override
		public void ParsingTimeout() {
			// A timeout is handled like an unreachable server, including the retry.
			LibsynToast.show(mCtx, "No network connection.  Please try again later.");
			if (mRetry != null) mRetry.run();
		}
	}
}
