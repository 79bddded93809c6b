package tv.wizzard.android.corelib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Utility class for displaying Dialog objects with optional positive and negative buttons
 */
public class LSDialog extends AlertDialog.Builder {
	private AlertDialog mAlert;
	private String mTitle, mMessage, mPositiveText, mNegativeText;
	private LSDialogEvent mCallback;
	
	/**
	 * Constructor for LSDialog
	 * @param ctx
	 * @param title
	 * @param message
	 * @param PositiveText
	 * @param NegativeText
	 */
	protected LSDialog(Context ctx, String title, String message, String PositiveText, String NegativeText) {
		super(ctx);
		
		mTitle = title;
		mMessage = message;
		mPositiveText = PositiveText;
		mNegativeText = NegativeText;
	}

	/**
	 * Set the 'callback' parent for all AlertDialog events this may throw
	 * @param callback
	 */
	public void setCallbackObject(LSDialogEvent callback) {
		mCallback = callback;
	}

	/**
	 * Show this AlertDialog, setting button events here before creation.
	 * A button is only added if its text is not null.
	 */
	public AlertDialog show() {
		// The builder is filled from the fields saved at construction, and each call creates and
		// shows a new AlertDialog.
		setTitle(mTitle);
		setMessage(mMessage);
		setCancelable(true);
		if (mPositiveText != null)
			setPositiveButton(mPositiveText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The callback is optional. With none set, the button only closes the dialog.
					if (mCallback != null)
						mCallback.positiveButtonClicked();
					
					// The dialog closes after the callback has run.
					dialog.cancel();
				}
			});
		
		if (mNegativeText != null)
			setNegativeButton(mNegativeText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (mCallback != null)
						mCallback.negativeButtonClicked();
					
					dialog.cancel();
				}
			});
		
		mAlert = create();
		mAlert.show();
		
		return mAlert;
	}
	
}
