/*
 * Shows text in a long, centred toast built from the custom libsyn_toast_layout instead of the
 * default toast view.
 */
package tv.wizzard.android.corelib;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class LibsynToast {

	public static void show(Context ctx, String text) {

		LayoutInflater inflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent because the Toast, through setView, becomes the view's only
		// holder.
		View layout = inflater.inflate(R.layout.libsyn_toast_layout, null);

		TextView textview = (TextView) layout.findViewById(R.id.text);
		textview.setText(text);

		Toast toast = new Toast(ctx.getApplicationContext());
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();

	}
}
