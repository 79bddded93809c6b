/*
 * Downloads a PDF from a URL into one fixed file under external storage on a background thread,
 * then asks Android to display it. viewPDF shows a toast and starts LoadPDFTask. doInBackground
 * reads the whole response into memory, writes it to the file and returns a VIEW intent for it. It
 * returns null on any exception. onPostExecute runs on the UI thread and starts that intent. If no
 * activity takes it, onPostExecute looks for PDF-capable activities and tries again, or shows an
 * alert when there are none.
 */
package tv.wizzard.android.corelib;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Launches a PDF document in the default PDF viewer.
 * Typically, this is a third-party PDF viewer application.
 */
public final class LSPdfOpen {
	/** The context associated with this object */
	private Context mContext;
	
	/**
	 * Creates a new LSPdfOpen object.
	 *  @param ctx the context to associate with this object
	 */
	public LSPdfOpen(final Context ctx) {
		this.mContext = ctx;
	}
	
	/**
	 * Invokes the PDF viewing intent.
	 * @param thePath the path to the PDF document
	 */
	public void viewPDF(String thePath) {
		LibsynToast.show(mContext, "Opening PDF...");
		// Each call starts a new task, and every task writes to the same file name.
		new LoadPDFTask().execute(thePath);
	}
	
	private class LoadPDFTask extends AsyncTask<String, Integer, android.content.Intent> {
		@Override
		protected android.content.Intent doInBackground(String... thePath) {
			try {
				String fName = "view_pdf.pdf";
				// Every download overwrites the same view_pdf.pdf file. The mkdirs result is
				// ignored, so if the folder can't be made, the failure shows up as an exception
				// when the output stream is opened.
				File fDir = new File(Environment.getExternalStorageDirectory()	+ "/wizzapp/");
				fDir.mkdirs();
				File file = new File(fDir, fName); 

			    URL url = new URL(thePath[0]);
			    long startTime = System.currentTimeMillis();
			   
			    // download the file
		        InputStream is = url.openConnection().getInputStream();
		        BufferedInputStream bis = new BufferedInputStream(is);
		        // The buffer starts at 50 bytes and grows as bytes are appended one at a time. The
		        // whole document is held in memory before anything is written.
		        ByteArrayBuffer baf = new ByteArrayBuffer(50);
		        int current = 0;
		        while((current = bis.read()) != -1){
		                baf.append((byte)current);
		        }
		        bis.close();

		        FileOutputStream fos = new FileOutputStream(file);
		        
		        fos.write(baf.toByteArray());
		        fos.close();
		        // Integer division of the milliseconds, so a download under one second logs 0 sec.
		        Log.d("ImageManager", "download ready in"+ ((System.currentTimeMillis() - startTime) / 1000) + " sec");
		      
			    if(file.exists()) {
			    	android.net.Uri path = android.net.Uri.fromFile(file);
			    	
					android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW);
					
					intent.setDataAndType(path, "application/pdf");
					intent.setFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
					
					return intent;	    		
			    }
			}
			catch (Exception e) {
			    // Any failure here (bad URL, network error, storage error) returns null, and
			    // onPostExecute then does nothing.
			    Log.e("OPEN-PDF", "exception... ", e);
			   return null;
			}
			return null;
		}
		
		protected void onProgressUpdate(Integer... values) {
	    }
		
		@Override
		protected void onPostExecute(android.content.Intent intent) {
			// download failed, nothing to open
			if (intent == null) return;
			try
			{
				mContext.startActivity(intent);
			}
			catch (ActivityNotFoundException e)
			{
			    PackageManager packageManager = mContext.getPackageManager();
			    
			    android.content.Intent i = new android.content.Intent(android.content.Intent.ACTION_VIEW);
			    
			    i.setType("application/pdf"); //set MIME type
			    
			    // Runs only when the first start failed; it lists the installed activities that
			    // accept the PDF type.
			    List<ResolveInfo> list = packageManager.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
			    if (list.size() > 0) {
				    // intent with a type that will trigger the application picker
			    	i.setDataAndType(intent.getData(), "application/pdf");
			    	mContext.startActivity(i);
			    } else {
			    	// Reached when no installed activity handles the PDF type, so the file can't
			    	// be shown.
			    	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setPositiveButton("done", null);
					builder.setTitle("Open PDF");
					builder.setMessage("No PDF viewing applications found.  Please install a viewer and try again.");
					
					builder.show();
			    }		    
			}
		}

	}
}
