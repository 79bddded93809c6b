/*
 * Builds a themed dialog from the loading_view layout, showing a logo from the given file or the
 * splash drawable when the file is null or missing. The shorter constructor passes null text to
 * the longer one.
 */
package tv.wizzard.android.corelib;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

public class LSLoadingDialog extends Dialog {

	public LSLoadingDialog(Context context, int theme, int resource, File logoFile) {
		this(context, theme, resource, logoFile, null);
	}
	
    public LSLoadingDialog(Context context, int theme, int resource, File logoFile, String loadingText) {
        super(context, theme);
        this.setContentView(R.layout.loading_view);
        ImageView imgView = (ImageView)findViewById(R.id.loadingimage);
        
        if (logoFile == null || !logoFile.exists()) {
        	imgView.setImageResource(R.drawable.splash);
        } else {
        	imgView.setImageURI(Uri.fromFile(logoFile));
        }
        
        // With null text, the layout's own text in loading_text is left unchanged.
        if (loadingText != null) {
        	TextView loadingTextView = (TextView) findViewById(R.id.loading_text);
        	loadingTextView.setText(loadingText);
        }
    }
}
