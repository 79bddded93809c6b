/*
 * Checks that sharing an episode or a show builds the expected e-mail and Twitter intents, driving
 * a Robolectric phone from the show's list. Each test opens the show, then acts on an episode
 * screen or on the list menu, and reads the started activity's intent through the shadow. The
 * private helpers find a button by its label and pull the tweet text out of the intent URL.
 */
package tv.wizzard.android.corelib;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Shadows;

/** Sharing by e-mail and Twitter from an episode and from the list menu. */
public class ShareTest extends Phone {
	/** Episode 101's Twitter and Email buttons share its title's show and permalink; a locked episode is not shared. */
	@Test
	public void episodeButtonsShareTitleAndLink() throws Exception {
		LSRootActivity root = Phone.openShow(Phone.SHOW_DEST_ID);
		ListView list = (ListView) root.findViewById(android.R.id.list);
		// Position 4 of the show's list opens episode 101, as the title assertion confirms.
		Shadows.shadowOf(list).performItemClick(4);
		Activity episode = Phone.openNext(root);
		assertEquals("Two-quality audio special", ((TextView) episode.findViewById(R.id.title)).getText().toString());
		// Both buttons must produce exactly this text. Its permalink is built from the backend
		// base URL, so the expectation follows whichever server is in use.
		String message = "Check out this episode of Morning Brew Radio at: " + Phone.backend() + "/pages/morningbrew/101.html";

		button(episode, "Twitter").performClick();
		Intent tweet = Shadows.shadowOf(episode).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, tweet.getAction());
		assertTrue(tweet.getDataString().startsWith("https://twitter.com/intent/tweet?text="));
		assertEquals(message, tweetText(tweet));

		button(episode, "Email").performClick();
		// Email starts an intent that carries the real ACTION_SEND in EXTRA_INTENT, so the subject
		// and body are read from that inner intent.
		Intent mail = Shadows.shadowOf(episode).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Check Out This Episode!", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(message, mail.getStringExtra(Intent.EXTRA_TEXT));

		// Position 0 is a locked episode: its Email button must start nothing and show a toast
		// instead.
		Shadows.shadowOf(list).performItemClick(0);
		Activity locked = Phone.openNext(root);
		button(locked, "Email").performClick();
		assertNull(Shadows.shadowOf(locked).getNextStartedActivity());
		assertTrue(toast().startsWith("This episode is locked."));
	}

	/** The list menu of an installed show: Share by Email and Share on Twitter share the show's title (and website). */
	@Test
	public void listMenuSharesTheShow() throws Exception {
		LSRootActivity root = Phone.openShow(Phone.SHOW_DEST_ID);
		// The show is installed before its list menu is used for sharing.
		DownloadTest.menu(root, R.id.install_show);

		assertTrue(DownloadTest.menu(root, R.id.options_share_email));
		Intent mail = Shadows.shadowOf(root).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Check Out This Show!", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Morning Brew Radio"));

		assertTrue(DownloadTest.menu(root, R.id.options_share_twitter));
		Intent tweet = Shadows.shadowOf(root).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, tweet.getAction());
		String text = tweetText(tweet);
		assertTrue(text, text.contains("Morning Brew Radio") && text.contains(Phone.backend() + "/pages/morningbrew.html"));
	}

	/**
	 * A '+' in the query stands for a space, so "Check+out" becomes "Check out" before comparing.
	 */
	private static String tweetText(Intent tweet) {
		return tweet.getData().getQueryParameter("text").replace('+', ' ');
	}

	private static Button button(Activity activity, String text) {
		Button b = findButton(activity.getWindow().getDecorView(), text);
		assertNotNull(text, b);
		return b;
	}

	/**
	 * Depth-first search that returns the first Button whose text equals the label. The loop stops
	 * at the first hit, and views that are not groups are not descended into.
	 */
	private static Button findButton(View v, String text) {
		if (v instanceof Button && text.equals(((Button) v).getText().toString()))
			return (Button) v;
		Button b = null;
		for (int i = 0; b == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			b = findButton(((ViewGroup) v).getChildAt(i), text);
		return b;
	}
}
