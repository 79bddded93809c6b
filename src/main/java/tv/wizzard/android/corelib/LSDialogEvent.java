package tv.wizzard.android.corelib;

/**
 * Interface for dealing with LSDialogs
 */
interface LSDialogEvent {
	/**
	 * Called from LSDialog's button listeners, before the dialog closes.
	 */
	public void positiveButtonClicked();
	public void negativeButtonClicked();
}
