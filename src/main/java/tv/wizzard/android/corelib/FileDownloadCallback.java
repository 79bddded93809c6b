/*
 * Reports a finished file with its tag, parameter object and filename.
 */
package tv.wizzard.android.corelib;

public interface FileDownloadCallback {
	public void FileComplete(int tag, Object parameterObject, String saveFilename);
}
