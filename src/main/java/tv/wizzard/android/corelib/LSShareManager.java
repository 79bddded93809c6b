package tv.wizzard.android.corelib;

import android.content.Intent;
import android.net.Uri;

import java.net.URLEncoder;

/**
 * Builds the Intents used to share a show or episode by e-mail or Twitter
 */
public class LSShareManager {

	/**
	 * An e-mail chooser; the recipient is only set when 'to' is not empty
	 * @param to
	 * @param subject
	 * @param body
	 */
	public static Intent shareEmail(String to, String subject, String body) {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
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
		String encoded = "";
		try {
			encoded = URLEncoder.encode(message, "UTF-8");
		} catch (Exception e) {
			LSLog.e("Error encoding twitter message: " + e);
		}

		return new Intent(Intent.ACTION_VIEW, Uri.parse(urlPrefix + encoded));
	}
}
