package tv.wizzard.android.corelib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class CatalogFeaturedActivity extends Activity {
	/**
	 * Created in onStart and handed to the purchaser; link handling sets it up and shows it when a
	 * purchase starts.
	 */
	private ProgressDialog pd;
	private LSPurchaser mPurchaser;
    //---------------------------------------------------------------------------------------------------------------------------------
    // Classes member variable
    //---------------------------------------------------------------------------------------------------------------------------------
    private WebView mWebView;
    
    //---------------------------------------------------------------------------------------------------------------------------------
    // onCreate
    //---------------------------------------------------------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);							// Call up to super
		
		setContentView(R.layout.web_view);
        mWebView = (WebView) findViewById(R.id.webview);
        String url = null;
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
        	// The page address comes from the "webview_url" extra.
        	url = bundle.getString("webview_url");
        }

        mWebView.loadUrl(url);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	// Backslashes become forward slashes before the scheme is tested, so a
            	// backslash-delimited libsyn link still matches the pattern below.
            	url = url.replace("\\", "/");		// Translate any Windows delimiters
            	// Check to see if we have a libsyn:// URI
            	if(url.matches("^libsyn://.*")) {
            		// A positive id means a show was created from the link; zero or below leaves
            		// the link marked handled with nothing opened.
            		int destId = LSUtils.createShowFromInstallUrl(CatalogFeaturedActivity.this, url);
            		if(destId > 0) {
            			LSShow bootShow = new LSShow(CatalogFeaturedActivity.this, destId);
            			String productId = bootShow.getProductId();
            			
            			// A null or empty product id opens the show directly in LSRootActivity.
            			if(productId == null || productId.equals("")) {
            				launchActivity(destId);						// Not a product
            			} else {
            				// Product download: hand it to the purchaser
            				pd.setCancelable(true);
            		        pd.setIndeterminate(true);
            		        pd.setTitle("Working ...");
            		        pd.show();
            				// The returned request id is stored on the show only when it is
            				// non-null and non-empty.
            				String purchaseRequestId = mPurchaser.initiatePurchaseRequest(productId);
            				if(purchaseRequestId != null && ! purchaseRequestId.equals("")) {
            					bootShow.setPurchaseRequestId(purchaseRequestId);
            				}
            			}
            		}
            	} else if(url.matches("^lsnotify://.*")) {
                    // This opens the same search entry as onSearchRequested.
                    Intent intent = new Intent(CatalogFeaturedActivity.this, CategoryListActivity.class);
                    intent.putExtra("SearchRequested", 1);
                    startActivity(intent);
            	} else {
            		view.loadUrl(url);
            		// Returning false lets the WebView go on with the URL itself, after it was
            		// also loaded here.
            		return false;			// We didnt handle it - return false and press onwards
            	}
                // Both custom schemes end here, which tells the WebView not to load them itself.
                return true;
            }
            
            private void launchActivity(int destId) {
    	        // Launch show root!
    	        Intent intent = new Intent(CatalogFeaturedActivity.this, LSRootActivity.class);
    	        intent.putExtra("destId", destId);
    	        startActivity(intent);
            }
            
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }
        });
		
		// Add us to our central stack of open Activities
		LSApplication.addActivity(this);
	}
	
	@Override
    protected void onStart() {
        super.onStart();
        pd = new ProgressDialog(CatalogFeaturedActivity.this);
        // Both are rebuilt on each start, replacing the dialog and purchaser from any earlier
        // start.
        mPurchaser = new LSPurchaser(CatalogFeaturedActivity.this, pd, false);
        new ResumeManager().activityStarted(this);
    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Remove us from our central stack of open Activities
		LSApplication.removeActivity(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
        new ResumeManager().activityEnded(this);
	}
    //---------------------------------------------------------------------------------------------------------------------------------
    // onSearchRequested
    //---------------------------------------------------------------------------------------------------------------------------------
    @Override
    public boolean onSearchRequested() {
        Intent intent = new Intent(this, CategoryListActivity.class);
        intent.putExtra("SearchRequested", 1);
        startActivity(intent);
        return false;
    }
    
    //---------------------------------------------------------------------------------------------------------------------------------
    // onKeyDown
    //---------------------------------------------------------------------------------------------------------------------------------
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean handled = false;
        // Back walks the page history first; only on the first page does it fall through to the
        // default handling, which finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            mWebView.goBack();
            handled = true;
        }
        return handled || super.onKeyDown(keyCode, event);
    }
	//-----------------------------------------------------------------------------------------------------------------------------------------
	// In-app purchase support:
	//-----------------------------------------------------------------------------------------------------------------------------------------
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// The superclass gets the result only when a purchaser exists and reports that the result
    	// is not one of its own.
    	if(mPurchaser != null && !mPurchaser.handleActivityResult(requestCode, resultCode, data)) {
    		super.onActivityResult(requestCode, resultCode, data);		// Not one of our purchases, call up stack
    	}
    }
}
