/*
 * Shows a coin-purchase picker whose four clickable frames each report their tag, along with an
 * action code taken from the arguments, to the host activity and then close the dialog. The host
 * is bound as the listener while the fragment attaches, through whichever onAttach overload the
 * platform version calls, so the host must implement NoticeDialogListener. onCreateDialog must run
 * before any frame click, because it stores both the action code and the dialog that the click
 * handler dismisses.
 */
package com.pelvavan.showme.woman.dialog;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.pelvavan.showme.woman.R;

public class CoinsDialog extends DialogFragment {
	//listener
	public interface NoticeDialogListener {
		/**
		 * frameID is the clicked frame's tag when that tag is a String and null otherwise; action
		 * is passed through unchanged.
		 */
		void onPurchaseCoinsClick(String frameID, int action);
	}

	private NoticeDialogListener mDlgListener;
	private Dialog mDialog;
	/**
	 * Action code taken from the "action" argument in onCreateDialog, and reported back with every
	 * frame click.
	 */
	private int mAction = 0;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Below API 23 the platform calls only this overload, so binding happens here; from API 23
		// on, the Context overload does the binding, and this guard keeps it from happening twice.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			attachToContext(activity);
	}
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		attachToContext(context);
	}


	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		Bundle b = getArguments();
		// Both a missing argument bundle and a bundle without "action" fall back to action 0.
		if (b != null && b.containsKey("action"))
			mAction = b.getInt("action");
		else
			mAction = 0;

		View v = getActivity().getLayoutInflater().inflate(R.layout.coins_dialog, null);
		for (int i = 1; i <= 4; i++) {
			int res = 0;
			try {
				// Resolves the generated ids frame1 to frame4 by name through reflection on R.id,
				// so the layout must declare ids with exactly those names.
				res = R.id.class.getField("frame" + i).getInt(null);
			} catch (NoSuchFieldException | IllegalArgumentException
					| IllegalAccessException e) {
				// do nothing
			}
			v.findViewById(res).setOnClickListener(_goPurchaseCoinsListener);
		}

		// build dialog
		AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
		dlg.setView(v)
				.setTitle(R.string.purchase_coins_dialog_title)
				.setPositiveButton(R.string.purchase_coins_dialog_button_close,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		mDialog = dlg.create();
		return mDialog;
	}

	private View.OnClickListener _goPurchaseCoinsListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Send the clicked frame's tag back to the host activity
			Object obj = v.getTag();
			// A frame with no tag, or with a tag that is not a String, is reported with a null
			// frameID.
			mDlgListener.onPurchaseCoinsClick((obj instanceof String) ? (String) obj : null, mAction);
			mDialog.dismiss();
		}
	};

	private void attachToContext(Context context) {
		// Verify that the host activity implements the callback interface
		try {
			// Fails immediately with a descriptive exception if the host does not implement the
			// callback.
			mDlgListener = (NoticeDialogListener) context;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(context.toString() + " must implement NoticeDialogListener");
		}
	}
}
