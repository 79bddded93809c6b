/*
 * Feeds network contact details to ContactFragment from the fragment's arguments, exposing them
 * through getters with fixed button titles. onStart copies the argument values into fields before
 * super.onStart runs, so they are already set when the base class starts.
 */
package tv.wizzard.android.corelib;

import android.os.Bundle;

public class NetworkContactFragment extends ContactFragment {

	/**
	 * Each of these stays "" when no arguments are set, but becomes null when the arguments lack
	 * its key, because Bundle.getString returns null for a missing key.
	 */
	private String mNetworkWebsite = "";
	private String mNetworkPhone = "";
	private String mNetworkTwitter = "";
	private String mNetworkFacebook = "";
	private String mNetworkEmail = "";
	private String mNetworkTroubleshootingUrl = "";

	@Override
	public void onStart() {
		// Read on every start, so values changed in the arguments are picked up each time.
		Bundle extras = getArguments();
		if (extras != null) {
			mNetworkWebsite = extras.getString("networkWebsite");
			mNetworkPhone = extras.getString("networkPhone");
			mNetworkTwitter = extras.getString("networkTwitter");
			mNetworkFacebook = extras.getString("networkFacebook");
			mNetworkEmail = extras.getString("networkEmail");
			mNetworkTroubleshootingUrl = extras.getString("networkTroubleshootingUrl");
		}
		super.onStart();
	}
	
	public String getPhone() {
		return mNetworkPhone;
	}

	public String getTwitter() {
		return mNetworkTwitter;
	}

	public String getWebsite() {
		return mNetworkWebsite;
	}

	public String getFacebook() {
		return mNetworkFacebook;
	}

	public String getEmail() {
		return mNetworkEmail;
	}

	public String getTroubleshootingUrl() {
		return mNetworkTroubleshootingUrl;
	}

	/**
	 * These titles are constant strings, unlike the values above, which come from the arguments.
	 */
	public String getPhoneTitle() {
		return "Call";
	}

	public String getTwitterTitle() {
		return "Twitter";
	}

	public String getWebsiteTitle() {
		return "Visit Website";
	}

	public String getFacebookTitle() {
		return "Facebook";
	}

	public String getEmailTitle() {
		return "Email";
	}

	public String getTroubleshootingUrlTitle() {
		return "Troubleshooting";
	}

	
}
