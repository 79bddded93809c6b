package tv.wizzard.android.corelib;

import android.content.Intent;
import android.net.Uri;

import java.net.URLEncoder;

/**
 * Builds the Intents used to share a show or episode by e-mail or Twitter
 */
public class LSShareManager {

	/**
	 * An e-mail chooser
	 * @param to
	 * @param subject
	 * @param body
	 */
	public static Intent shareEmail(String to, String subject, String body) {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		// With no recipient, the mail app leaves the To field for the user.
		if (!LSUtils.empty(to))
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { to });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);

		return Intent.createChooser(emailIntent, "Send mail...");
	}

	/**
	 * A browser view of urlPrefix followed by the URL-encoded message
	 * @param urlPrefix e.g. R.string.url_share_twitter
	 * @param message
	 */
	public static Intent shareTwitter(String urlPrefix, String message) {
		// The one-argument encode uses the platform default charset, and spaces become "+".
		return new Intent(Intent.ACTION_VIEW, Uri.parse(urlPrefix + URLEncoder.encode(message)));
	}
}
