/*
 * Builds the contact list for a show each time the fragment starts. Subclasses supply each contact
 * value and its title through the abstract getters. A row is added for phone, email, Twitter,
 * Facebook and website only when that value is non-empty, and a troubleshooting row is always
 * added last. Each row is a string map with title, icon, action and param keys, and the action
 * string matches the name of one of the public handlers below, which takes the param and starts an
 * intent. The rows replace the inherited data field and are shown through a new ExtrasAdapter.
 */
package tv.wizzard.android.corelib;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.util.Hashtable;
import java.util.Vector;

public abstract class ContactFragment extends LSExtrasFragment  {
	
	/**
	 * Each value getter pairs with a title getter: the value decides whether its row appears and
	 * becomes the row's param, while the title becomes the visible label.
	 */
	public abstract String getPhone();
	public abstract String getPhoneTitle();
	public abstract String getTwitter();
	public abstract String getTwitterTitle();
	public abstract String getWebsite();
	public abstract String getWebsiteTitle();
	public abstract String getFacebook();
	public abstract String getFacebookTitle();
	public abstract String getEmail();
	public abstract String getEmailTitle();
	public abstract String getTroubleshootingUrl();
	public abstract String getTroubleshootingUrlTitle();

	@Override
	public void onStart() {
		        
        super.onStart();
		
        // A fresh list on every start keeps rows from a previous start from being repeated and
        // picks up current getter values.
        data = new Vector<Hashtable<String, String>>();
        
        String cPhone							= getPhone();
        String cPhoneTitle						= getPhoneTitle();
        String cTwitter							= getTwitter();
        String cTwitterTitle					= getTwitterTitle();
        String cWebsite							= getWebsite();
        String cWebsiteTitle					= getWebsiteTitle();
        String cFacebook						= getFacebook();
        String cFacebookTitle					= getFacebookTitle();
        String cEmail							= getEmail();
        String cEmailTitle						= getEmailTitle();     
        String cTroubleshootingUrl				= getTroubleshootingUrl();  
        String cTroubleshootingUrlTitle			= getTroubleshootingUrlTitle();  
        		
        // List order is fixed by the order of these blocks, not by the getters. For example, with
        // only email and website set, the list reads email, website, troubleshooting.
        if (!LSUtils.empty(cPhone)) {
            Hashtable<String, String> row1 = new Hashtable<String, String>();
            row1.put("title", cPhoneTitle);
    		row1.put("icon", "phone_icon");
    		row1.put("action", "callShow");
    		row1.put("param", cPhone);
            data.add(row1);        	
        }
        
        if (!LSUtils.empty(cEmail)) {
            Hashtable<String, String> row1 = new Hashtable<String, String>();
            row1.put("title", cEmailTitle);
    		row1.put("icon", "email_icon");
    		row1.put("action", "emailShow");
    		row1.put("param", cEmail);
            data.add(row1);        	
        }
        
        // The param here is a bare Twitter name, which viewTwitter turns into a profile URL.
        if (!LSUtils.empty(cTwitter)) {
            Hashtable<String, String> row1 = new Hashtable<String, String>();
            row1.put("title", cTwitterTitle);
    		row1.put("icon", "bird_icon");
    		row1.put("action", "viewTwitter");
    		row1.put("param", cTwitter);
            data.add(row1);        	
        }
        
        if (!LSUtils.empty(cFacebook)) {
            Hashtable<String, String> row1 = new Hashtable<String, String>();
            row1.put("title", cFacebookTitle);
    		row1.put("icon", "facebook_icon");
    		row1.put("action", "viewFacebook");
    		row1.put("param", cFacebook);
            data.add(row1);        	
        }

        if (!LSUtils.empty(cWebsite)) {
            Hashtable<String, String> row1 = new Hashtable<String, String>();
            row1.put("title", cWebsiteTitle);
    		row1.put("icon", "globe_icon");
    		row1.put("action", "viewWebsite");
    		row1.put("param", cWebsite);
            data.add(row1);        	
        }

        
        // the troubleshooting row is always added
        {
            // Unlike the rows above, this row has no emptiness check, so it appears even when the
            // troubleshooting URL is empty.
            Hashtable<String, String> row1 = new Hashtable<String, String>();
            row1.put("title", cTroubleshootingUrlTitle);
    		row1.put("icon", "bang_icon");
    		row1.put("action", "viewTroubleshooting");
    		row1.put("param", cTroubleshootingUrl);
            data.add(row1);
        }
        
        ExtrasAdapter adapter = new ExtrasAdapter(getActivity(), R.layout.extra_row, R.id.extra_row_title, data);
        setListAdapter(adapter);
    	        
	}


	public void callShow(String number) {
		// The number is appended to a tel: URI as given and opened with ACTION_VIEW.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + number)));
	}

	public void emailShow(String addy) {
		// A send intent with a one-address recipient array, a fixed subject and an empty body;
		// createChooser asks the user to pick a mail app each time.
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{addy});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Android App Feedback");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");

        startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	}
		
	public void viewTwitter(String twitterName) {
		String url = "http://twitter.com/" + twitterName;
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(i);
	}
	
	public void viewFacebook(String url) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(i);
	}
	
	public void viewWebsite(String url) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(i);
	}

	public void viewTroubleshooting(String url) {
		
		// Stays 0 when the package lookup throws, since the exception is swallowed.
		int versionCode = 0;
		try {
			versionCode = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
		} catch (Exception e) {
			
		}
		
		// Appends device details as a query string. For app id "abc", version code 5 and SDK 19 it
		// yields "?app_id=abc&app_version=5&os_version=19&model=" followed by brand, device,
		// manufacturer, model and product joined by commas.
		String urlExtras = "?app_id=" + show.getAppId() + 
							"&app_version=" + versionCode + 
							"&os_version=" + Build.VERSION.SDK_INT +  
							"&model=" + 
								Build.BRAND + "," + 
								Build.DEVICE + "," + 
								Build.MANUFACTURER + "," + 
								Build.MODEL + "," + 
								Build.PRODUCT;
		
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url + urlExtras));
		startActivity(i);
	}

	
	
}
