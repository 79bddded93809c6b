/*
 * Lists a show's extras and runs an action for the tapped row. Each row is a string table with a
 * title, an optional icon drawable name, an action and a param. A tap looks up a public one-String
 * method named by the action on the fragment's runtime class and calls it with the param, so
 * subclasses can add actions by declaring such methods. The handlers shown open a bonus video, a
 * PDF, a wallpaper or link URL, a links screen or the all-episode extras screen. The show is built
 * from the destId argument in onStart and released in onDestroy.
 */
package tv.wizzard.android.corelib;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

public class LSExtrasFragment extends SherlockListFragment {
	
	protected LSShow show;
	protected ExtrasAdapter mAdapter;	
	protected LayoutInflater mInflater;	
	/**
	 * Rows by position. getRow reads from here, so this must hold the same rows in the same order
	 * as the adapter.
	 */
	protected Vector<Hashtable<String,String>> data;
	public LSExtrasFragment(){
		this.show = null;
	}

	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		
		return inflater.inflate(R.layout.extras_list, container, false);
	}
	
	@Override
	public void onStart(){
		super.onStart();
		// Without arguments show stays null, and the handlers that read its destId need it set.
		if(this.getArguments() != null){
			long destId = this.getArguments().getLong("destId");
			// destId is stored as a long argument, but LSShow takes an int.
			this.show = new LSShow(this.getActivity(), (int)destId);
		}
		mInflater = (LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public void onListItemClick(ListView parent, View v, int position, long id) {
		ExtrasAdapter adapter = (ExtrasAdapter)parent.getAdapter();
		Hashtable<String,String> row = adapter.getItem(position);
		String itemAction = row.get("action");
    	if(itemAction != null){
    		// the row's action names a public method of this fragment taking the param
    		Method m = reflectMethod(itemAction, row.get("param"));
    		if(m != null){
    			invokeMethod(m, new Object[]{row.get("param")});
    		}
    	}
	}
	
	/**
	 * Styles row views from the row table. Every style attribute is set in both branches because a
	 * recycled view would otherwise keep the previous row's style.
	 */
	protected class ExtrasAdapter extends ArrayAdapter<Hashtable<String,String>>{
		private Context mCtx;
		
		public ExtrasAdapter(Context ctx, int resource, int textViewResourceId, Vector<Hashtable<String,String>> objects){
			super(ctx, resource, textViewResourceId, objects);
			mCtx = ctx;
		}

		@Override 
		public View getView(int position, View convertView, ViewGroup parent){
			ViewHolder holder = new ViewHolder(convertView);
			Hashtable<String, String>rowData = getRow(position);
			
			// Only a fresh view is inflated and tagged; a recycled view is used as passed.
			if(convertView == null){
				convertView = mInflater.inflate(R.layout.extra_row, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			}
			
			TextView title = holder.getTitle();
			ImageView icon = holder.getIcon();

			title.setText(rowData.get("title"));
			String iconName = rowData.get("icon");
			if(iconName != null){
				// The icon value is a drawable resource name in this package. getIdentifier
				// returns 0 when no such drawable exists, and then only a log line is written.
				int imageRes = this.mCtx.getResources().getIdentifier(iconName, "drawable", this.mCtx.getPackageName());
				if(imageRes != 0){
					Drawable image = this.mCtx.getResources().getDrawable(imageRes);
					icon.setImageDrawable(image);
				}else{
					Log.i(getClass().getSimpleName(), "!!-- image res was zero.");
				}
				title.setTextColor(Color.WHITE);
				title.setGravity(Gravity.CENTER_VERTICAL);
				icon.setVisibility(View.VISIBLE);
			}else{
				title.setTextColor(Color.argb(255, 67, 183, 229));
				title.setGravity(Gravity.TOP);
				icon.setVisibility(View.GONE);
			}
			
			String param = rowData.get("param");
			// For example, param small_text gives 15sp text, and any other or missing param gives
			// 24sp.
			if(param != null && "small_text".equals(param)){
				title.setTextSize(15);
			}else{
				title.setTextSize(24);
			}
		    						
		    return convertView;
		}
	}
	
	/**
	 * Invocation errors, including exceptions thrown inside the handler, are logged by method name
	 * and swallowed.
	 */
	public void invokeMethod(Method m, Object[] args){
		try {
			m.invoke(this, args);
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "exception invoking method " + m.getName());
		}
	}
	
	/**
	 * getMethod finds only public methods, including inherited ones, that take exactly one String;
	 * otherwise null is returned and the miss is logged.
	 */
	public Method reflectMethod(String fName, String param){
		Method rMethod = null;
		try {
			rMethod = this.getClass().getMethod(fName, String.class);
		} catch (NoSuchMethodException e) {
			Log.i(getClass().getSimpleName(), "method " + fName + " not available");
		}
		 
		return rMethod;
	}
	
	/**
	 * Finds the title and icon views on first request and caches them.
	 */
	private class ViewHolder{
		private View mRow;
		private TextView title = null;
		private ImageView icon = null;
		
		public ViewHolder(View row){
			this.mRow = row;
		}
		
		public TextView getTitle(){
			if(this.title == null){
				this.title = (TextView) this.mRow.findViewById(R.id.extra_row_title);
			}
			return this.title;
		}
		
		public ImageView getIcon(){
			if(this.icon == null){
				this.icon = (ImageView) this.mRow.findViewById(R.id.extra_row_icon);
			}
			return this.icon;
		}
	}
	
	public Hashtable<String,String> getRow(int pos){
		return this.data.get(pos);
	}
	
	public void playBonus(String url){
		Intent i = new Intent(getActivity(), LSVideoView.class);
	    i.putExtra("url", url);
	    i.putExtra("title", "Bonus Episode");
	    // The show's id is passed as a long extra.
	    i.putExtra("destId", (long) this.show.getDestId());
	  
	    startActivity(i);
	}
	
	public void viewPDF(String thePath){
		LSPdfOpen pdfOpen = new LSPdfOpen(getActivity());
		pdfOpen.viewPDF(thePath);
	}
	
	public void viewWallpaper(String url){
		Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
		startActivity(i);
	}
	
	public void openLink(String url){
		Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
		startActivity(i);
	}
	
	public void viewLinks(String linkText){		
		Intent i = new Intent(getActivity(), LSLinksActivity.class);
	    i.putExtra("text", linkText);
	    i.putExtra("title", "Show Links");
	    i.putExtra("destId", (long) this.show.getDestId());
	    startActivity(i);
	}
	
	/**
	 * The argument is there only to fit the one-String action signature.
	 */
	public void allEpisodeExtras(String dummy){
		Intent i = new Intent(getActivity(), AllEpisodeExtrasActivity.class);
	    i.putExtra("destId", (long) this.show.getDestId());
	    startActivity(i);
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		if(this.show != null){
			this.show.releaseShow();
		}
	}
	
}
