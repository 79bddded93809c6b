/*
 * Public mutable holder for one file download request, including its callback; it has no logic.
 */
package tv.wizzard.android.corelib;

public class FileDownloadItem {
	public String downloadUrl;
	public String subDir;
	public String appId;
	public FileDownloadCallback callbackObject;
	public Object parameterObject;
	public int tag;
	public String saveFilename;
	
	public FileDownloadItem() {};
	
}
