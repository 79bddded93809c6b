/*
 * Scenario tests of the premium account through the app's own screens under Robolectric, built on
 * the Phone base class and its backend replacement. Each test taps through a show's list, its
 * episode screen or its Settings, then waits for a toast message before it checks the stored
 * preferences and the action URLs that LSMobileBackend builds. The helpers take the most recent
 * AlertDialog, fill the login dialog's two EditTexts in layout order (e-mail, then password) and
 * click list rows by position.
 */
package tv.wizzard.android.corelib;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/** Premium account: login, logout and the registration e-mail, from the app's screens. */
public class AccountTest extends Phone {
	/**
	 * Account used in every test; the password "secret" logs in and "wrong" is refused with
	 * "Invalid e-mail or password".
	 */
	private static final String EMAIL = "listener@example.com";
	/**
	 * Context for reading and writing the account preferences.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	/** Logged out, the locked Play button of premium item 105 asks to log in; a good login unlocks it in the list. */
	@Test
	public void goodLoginFromLockedPlayUnlocksPremiumEpisode() throws Exception {
		LSRootActivity root = Phone.openShow(Phone.SHOW_DEST_ID);
		ListView list = (ListView) root.findViewById(android.R.id.list);
		// Before login, row 0, the premium episode, shows its lock.
		assertEquals(View.VISIBLE, lockOfRow(list, 0));
		Activity episode = openRow(root, list, 0);
		assertEquals("Premium members episode", ((TextView) episode.findViewById(R.id.title)).getText().toString());

		episode.findViewById(R.id.play_pause).performClick();
		// With no stored e-mail the locked Play button cannot offer registration, and with no
		// token it opens the login dialog that logIn fills.
		logIn(EMAIL, "secret");
		Phone.waitFor(() -> ("Logged in as " + EMAIL + ".").equals(toast()));

		String token = LSUtils.getStringPref(app, LSAccountManager.PREF_KEY_PREMIUM_AUTH_TOKEN);
		assertFalse(LSUtils.empty(token));
		assertEquals(EMAIL, LSUtils.getStringPref(app, LSAccountManager.PREF_KEY_PREMIUM_AUTH_EMAIL));
		// Once logged in, action URLs end with /auth_token/ followed by the stored token.
		assertTrue(LSMobileBackend.getActionUrl(app, "app", "items", true, new LSShow(app, Phone.SHOW_DEST_ID))
				.endsWith("/auth_token/" + token));
		// The refresh broadcast reloads the list; the test waits until row 0 is filled again and
		// its lock is gone.
		Phone.waitFor(() -> list.getAdapter().getCount() > 0 && lockOfRow(list, 0) == View.GONE);
		assertEquals("Premium members episode", rowText(list, 0, R.id.text1));
	}

	/** The Settings login entry exists only for a premium (or private) show; a wrong password stores nothing. */
	@Test
	public void wrongPasswordFromSettingsStoresNothing() throws Exception {
		Phone.openShow(1002);
		// Show 1002 is not premium, so its Settings have no login entry.
		assertNull(settings(1002).findPreference("loginPref"));

		Phone.openShow(Phone.SHOW_DEST_ID); // its archives are premium
		clickPreference(settings(Phone.SHOW_DEST_ID), "loginPref");
		logIn(EMAIL, "wrong");
		Phone.waitFor(() -> toast() != null && toast().startsWith("Login failed"));
		// The backend's error text follows the "Login failed: " prefix.
		assertEquals("Login failed: Invalid e-mail or password", toast());
		assertFalse(LSAccountManager.getInstance().isLoggedIn(app));
		assertTrue(LSUtils.empty(LSUtils.getStringPref(app, LSAccountManager.PREF_KEY_PREMIUM_AUTH_EMAIL)));
	}

	/** Logged in from Settings, the same entry then offers to log out. */
	@Test
	public void logOutFromSettingsClearsTheAccount() throws Exception {
		Phone.openShow(Phone.SHOW_DEST_ID);
		PreferenceActivity settings = settings(Phone.SHOW_DEST_ID);
		clickPreference(settings, "loginPref");
		logIn(EMAIL, "secret");
		Phone.waitFor(() -> ("Logged in as " + EMAIL + ".").equals(toast()));

		// The token is now stored, so the same entry opens the logout dialog.
		clickPreference(settings, "loginPref");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("You are logged in as " + EMAIL + ".", Shadows.shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.waitFor(() -> "You are logged out.".equals(toast()));
		assertFalse(LSAccountManager.getInstance().isLoggedIn(app));
		// After logout no auth_token appears, even in a URL built with a null show.
		assertFalse(LSMobileBackend.getActionUrl(app, "app", "items", true, null).contains("auth_token"));
	}

	/** With a known e-mail, the locked Play button offers the registration e-mail, sent through account/register. */
	@Test
	public void lockedPlaySendsRegistrationEmail() throws Exception {
		LSRootActivity root = Phone.openShow(Phone.SHOW_DEST_ID);
		// An e-mail without a token: not logged in, but enough for the locked Play button to offer
		// registration.
		LSUtils.setStringPref(app, LSAccountManager.PREF_KEY_PREMIUM_AUTH_EMAIL, EMAIL);
		Activity episode = openRow(root, (ListView) root.findViewById(android.R.id.list), 0);

		episode.findViewById(R.id.play_pause).performClick();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(Shadows.shadowOf(offer).getMessage().toString().contains("Send the registration information to " + EMAIL));
		// The positive button runs the dialog's callback, which sends the request to
		// account/register.
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.waitFor(() -> ("Registration e-mail sent to " + EMAIL + ".").equals(toast()));
	}

	/** A stored token the backend never issued (one from before its restart): opening the show asks to log in again. */
	@Test
	public void unknownTokenClearsTheAccountAndAsksToLogIn() throws Exception {
		// A token the backend replacement does not know, with an e-mail beside it.
		LSUtils.setStringPref(app, LSAccountManager.PREF_KEY_PREMIUM_AUTH_TOKEN, "tok123");
		LSUtils.setStringPref(app, LSAccountManager.PREF_KEY_PREMIUM_AUTH_EMAIL, EMAIL);
		Phone.openShow(Phone.SHOW_DEST_ID);
		assertFalse(LSAccountManager.getInstance().isLoggedIn(app));
		assertTrue(LSUtils.empty(LSUtils.getStringPref(app, LSAccountManager.PREF_KEY_PREMIUM_AUTH_EMAIL)));
		// Opening the show removed both preferences and showed this message.
		assertEquals("Your authentication status has changed.  Please select MENU->My Account to log in.",
				Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	private PreferenceActivity settings(int destId) {
		// Settings are opened per show through the destId extra.
		return Phone.open(new Intent(app, SettingsActivity.class).putExtra("destId", destId));
	}

	/** Taps a preference's row in the settings list. */
	private static void clickPreference(PreferenceActivity settings, String key) {
		Object pref = settings.findPreference(key);
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) == pref) {
				Shadows.shadowOf(list).performItemClick(i);
				return;
			}
		fail("no row for " + key);
	}

	/** Fills the login dialog and taps Log In. */
	private static void logIn(String email, String password) {
		// Relies on the login dialog being the dialog opened last.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("My Account", Shadows.shadowOf(dialog).getTitle().toString());
		java.util.List<EditText> fields = new java.util.ArrayList<>();
		collectEditTexts(dialog.getWindow().getDecorView(), fields);
		// Depth-first collection returns the fields in layout order, and the login layout adds the
		// e-mail field first.
		fields.get(0).setText(email);
		fields.get(1).setText(password);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Walks the view tree depth-first and keeps every EditText in the order met.
	 */
	private static void collectEditTexts(View v, java.util.List<EditText> out) {
		if (v instanceof EditText)
			out.add((EditText) v);
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collectEditTexts(((ViewGroup) v).getChildAt(i), out);
	}

	private static Activity openRow(Activity root, ListView list, int position) {
		Shadows.shadowOf(list).performItemClick(position);
		return Phone.openNext(root);
	}

	private static int lockOfRow(ListView list, int position) {
		// Builds a new row view from the adapter each call, so the result follows the adapter's
		// current data.
		return list.getAdapter().getView(position, null, list).findViewById(R.id.eplist_lock).getVisibility();
	}

	private static String rowText(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}
}
