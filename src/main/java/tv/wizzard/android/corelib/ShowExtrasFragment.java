/*
 * Builds the list of show-level extras from the hosting activity's intent extras and displays it
 * through the inherited list fragment. onCreateView restores the rows from saved state or builds
 * them with populateData, onStart attaches an ExtrasAdapter over them, and onSaveInstanceState
 * stores them again. The static showExtras field points at the most recently started instance, so
 * a restart of that same instance reuses its adapter.
 */
package tv.wizzard.android.corelib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Hashtable;
import java.util.Vector;

public class ShowExtrasFragment extends LSExtrasFragment {

	/**
	 * Cleared in onDestroy only when it still refers to the instance being destroyed, so a newer
	 * instance's registration survives.
	 */
	public static ShowExtrasFragment showExtras = null;
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
    	View returnView = super.onCreateView(inflater, container, savedInstanceState);
		
    	// Restoring the saved rows lets a recreated fragment skip rebuilding them from the intent.
    	data = savedInstanceState == null ? null : (Vector<Hashtable<String, String>>) savedInstanceState.getSerializable("data");
		if (data == null) {
			Bundle extras = getActivity().getIntent().getExtras();
			populateData(extras);
		}
		return returnView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		getActivity().setTitle("Show Extras");
		
		// Reuse happens only when this same instance already built an adapter; any other instance
		// builds a fresh one over its own data.
		if (showExtras == this && mAdapter != null ) {
            setListAdapter(showExtras.mAdapter);
		} else {
			mAdapter = new ExtrasAdapter(getActivity(), R.layout.extra_row, R.id.extra_row_title, data);
			showExtras = this;
            setListAdapter(showExtras.mAdapter);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (showExtras == this)
			showExtras = null;
	}
	
	protected void populateData(Bundle extras) {
        String linksText = "";
        String pdfUrl = "";
        String bonusUrl = "";
        String wallpaperUrl = "";
        
        if (extras != null) {
        	linksText = extras.getString("links_text");
        	pdfUrl = extras.getString("pdf_url");
        	bonusUrl = extras.getString("bonus_url");
        	wallpaperUrl = extras.getString("wallpaper_url");
        }
        
		// Rows appear in a fixed order: bonus, PDF, wallpaper, links, then the last row. For
		// example, extras with only pdf_url and a links_text lacking "</a>" yield two rows: View
		// PDF and View All Episode Extras.
		data = new Vector<Hashtable<String, String>>();
		Hashtable<String, String> map;
		
		if (!LSUtils.empty(bonusUrl)) {
			map = new Hashtable<String, String>();
			map.put("title", "Play Bonus Content");
			map.put("icon", "flower_icon");
			map.put("action", "playBonus");
			map.put("param", bonusUrl);
			data.add(map);
		}
		
		if (!LSUtils.empty(pdfUrl)) {
			map = new Hashtable<String, String>();
			map.put("title", "View PDF");
			map.put("icon", "paper_icon");
			map.put("action", "viewPDF");
			map.put("param", pdfUrl);
			data.add(map);
		}
		
		if (!LSUtils.empty(wallpaperUrl)) {
			map = new Hashtable<String, String>();
			map.put("title", "View Wallpaper");
			map.put("icon", "flower_icon");
			map.put("action", "viewWallpaper");
			map.put("param", wallpaperUrl);
			data.add(map);
		}

		// Links text counts only if it contains at least one closing anchor tag.
		if (!LSUtils.empty(linksText) && linksText.indexOf("</a>") >= 0) {
			map = new Hashtable<String, String>();
			map.put("title", "Show Links");
			map.put("icon", "links_icon");
			map.put("action", "viewLinks");
			map.put("param", linksText);
			data.add(map);
		}
		
		// Added unconditionally and without a param key, so even null extras give a one-row list.
		map = new Hashtable<String, String>();
		map.put("title", "View All Episode Extras");
		map.put("icon", "ic_menu_extras");
		map.put("action", "allEpisodeExtras");
		data.add(map);
		
	}
	
	@Override
	public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("data", data);
    }
	
	
}
