/*
 * Plain holder for one back-end request: its URL, optional form parameters, a callback, and a tag
 * and parameter object. The constructor sets every field to null or 0.
 */
package tv.wizzard.android.corelib;

import java.util.List;

import org.apache.http.NameValuePair;

public class LSMobileBackendItem {
	public String backendUrl;
	public List<NameValuePair> urlParams;
	public LSMobileBackendItemCallback callbackObject;
	public Object parameterObject;
	public int tag;
	
	LSMobileBackendItem() {
		backendUrl = null;
		urlParams = null;
		callbackObject = null;
		parameterObject = null;
		tag = 0;
	}
}
