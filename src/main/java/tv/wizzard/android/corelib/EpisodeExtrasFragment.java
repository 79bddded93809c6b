/*
 * Builds the episode extras list in onStart from the fragment's arguments. It adds bonus, PDF and
 * wallpaper rows when their URLs are non-empty, and an Episode Links row when the links text
 * contains a closing anchor tag. A version row is always added last. Rows use the same title,
 * icon, action and param map shape as the contact list and are shown through ExtrasAdapter.
 */
package tv.wizzard.android.corelib;

import android.os.Bundle;

import java.util.Hashtable;
import java.util.Vector;

public class EpisodeExtrasFragment extends LSExtrasFragment  {

   
	@Override
	public void onStart()
	{
		
        super.onStart();

		// These empty defaults apply only when there are no arguments. With arguments present, a
		// missing key yields null from getString.
		String linksText 	= "";
		String pdfUrl 		= "";
		String bonusUrl 	= "";
		String wallpaperUrl = "";
		
		Bundle extras = getArguments();
		if (extras != null) {
			linksText    = extras.getString("links_text");
			pdfUrl       = extras.getString("pdf_url");
			bonusUrl     = extras.getString("bonus_url");
			wallpaperUrl = extras.getString("wallpaper_url");
		}			

		getActivity().setTitle("Episode Extras");
		
        data = new Vector<Hashtable<String, String>>();
		
		// bonus content
        if (!LSUtils.empty(bonusUrl)) {
            Hashtable<String, String> row = new Hashtable<String, String>();
            row.put("title", "Play Bonus Content");
    		row.put("icon", "flower_icon");
    		row.put("action", "playBonus");
    		row.put("param", bonusUrl);
            data.add(row);
        }
		
		// pdf documents
        if (!LSUtils.empty(pdfUrl)) {
            Hashtable<String, String> row = new Hashtable<String, String>();
            row.put("title", "View PDF");
    		row.put("icon", "paper_icon");
    		row.put("action", "viewPDF");
    		row.put("param", pdfUrl);
            data.add(row);
        }

		
		// wallpaper 
        if (!LSUtils.empty(wallpaperUrl)) {
            Hashtable<String, String> row = new Hashtable<String, String>();
            row.put("title", "View Wallpaper");
    		row.put("icon", "flower_icon");
    		row.put("action", "viewWallpaper");
    		row.put("param", wallpaperUrl);
            data.add(row);
        }

		
		// Needs a closing "</a>": for example, text containing "<a href=...>notes</a>" qualifies,
		// while plain text with no link does not.
		if (!LSUtils.empty(linksText) && linksText.indexOf("</a>") >= 0) {
            
            Hashtable<String, String> row = new Hashtable<String, String>();
            row.put("title", "Episode Links");
    		row.put("icon", "links_icon");
    		row.put("action", "viewLinks");
    		row.put("param", linksText);
            data.add(row);
        }
		
		
		// Stays "Unknown" when the package lookup throws.
		String versionName = "Unknown";
		try {
			versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (Exception e) {
			
		}
		
		// This row has no icon or action, and its param holds the marker "small_text" instead of a
		// URL.
		Hashtable<String, String> row1 = new Hashtable<String, String>();
		row1.put("title", "Version: " + versionName);
		row1.put("param", "small_text");
		data.add(row1);		
		
        
        ExtrasAdapter adapter = new ExtrasAdapter(getActivity(), R.layout.extra_row, R.id.extra_row_title, data);
        setListAdapter(adapter);
    	        
	}
	


	
}
