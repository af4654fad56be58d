/*
 * Asks the player to rate the app: "Rate it" calls the host's onRateItClick, and "later" just
 * closes the dialog. The message is built from three string resources. The host activity is bound
 * as the listener when the fragment attaches, and it must implement NoticeDialogListener, or
 * attaching throws.
 */
package com.pelvavan.showme.woman.dialog;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;

import com.pelvavan.showme.woman.R;

public class ConfirmRateItDialog extends DialogFragment {
	public interface NoticeDialogListener {
		void onRateItClick();
	}

	private NoticeDialogListener mDlgListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Below API 23 only this overload runs; from API 23 on, the Context overload binds
		// instead, so the listener is assigned once.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			attachToContext(activity);
	}
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		attachToContext(context);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The message is the rate-us text, a space, the store name, a blank line and then the
		// thanks line, for example "Please rate us on Play Store" followed by an empty line and
		// the thanks.
		String msg = getString(R.string.abt_play_store_rate_us_text) + " " +
				getString(R.string.abt_play_store_rate_us_play_store) + "\n\n" +
				getString(R.string.abt_play_store_rate_us_thanx);

		AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
		dlg.setTitle(R.string.app_name)
				.setMessage(msg)
				.setPositiveButton(R.string.dialog_button_rate_it, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The listener is expected to have been set during onAttach; this handler
						// only forwards the click and leaves the next step to the host.
						mDlgListener.onRateItClick();
					}
				})
				.setNegativeButton(R.string.dialog_button_rate_later,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int id) {
							}
						});
		return dlg.create();
	}

	private void attachToContext(Context context) {
		// Verify that the host activity implements the callback interface
		try {
			// The cast is the only check on the host, and a failed cast is rethrown with a message
			// naming the context.
			mDlgListener = (NoticeDialogListener) context;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(context.toString() + " must implement NoticeDialogListener");
		}
	}
}
