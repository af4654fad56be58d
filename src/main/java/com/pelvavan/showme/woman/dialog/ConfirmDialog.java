/*
 * Shows a Yes/No confirmation whose title resource and message come from the arguments. Yes
 * reports the "index" argument to the host through NoticeDialogListener, and No simply closes the
 * dialog. The host is bound when the fragment attaches, with the platform-version check deciding
 * which onAttach overload does the binding.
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

public class ConfirmDialog extends DialogFragment {
	public interface NoticeDialogListener {
		void onAcceptClick(int index);
	}

	private NoticeDialogListener mDlgListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Newer platforms route attachment through the Context overload, so this guard prevents a
		// second binding.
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
		// "resource_title" must hold a string resource id, while "string_msg" holds the message
		// text itself.
		int titleResourceID = getArguments().getInt("resource_title");
		String msg = getArguments().getString("string_msg");

		AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
		dlg.setTitle(titleResourceID)
				.setMessage(msg)
				.setPositiveButton(R.string.dialog_button_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The index is read from the arguments when Yes is clicked, and an absent
						// key yields 0 under Bundle's getInt default.
						mDlgListener.onAcceptClick(getArguments().getInt("index"));
					}
				})
				.setNegativeButton(R.string.dialog_button_no,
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
			// A host that does not implement the callback fails at once with a descriptive
			// message.
			mDlgListener = (NoticeDialogListener) context;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(context.toString() + " must implement NoticeDialogListener");
		}
	}
}
