/*
 * Shows a coin-purchase dialog with a password field and two clickable frames. A click on a frame
 * reads the typed password, sends it together with the frame's tag to the host activity and
 * dismisses the dialog. The host is bound as the listener during attachment, through the onAttach
 * overload that matches the platform version, so it must implement NoticeDialogListener. The
 * inflated view and the dialog are kept in fields because the click handler needs both, which
 * means onCreateDialog has to run before any click.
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
import android.widget.EditText;

import com.pelvavan.showme.woman.R;

public class CoinsDialogCU extends DialogFragment {
	//listener
	public interface NoticeDialogListener {
		/**
		 * passwd is the field's text at click time and may be empty; frameID is the tag when it is
		 * a String and null otherwise.
		 */
		void onPurchaseCoinsCUClick(String passwd, String frameID);
	}

	private NoticeDialogListener mDlgListener;
	private Dialog mDialog;
	/**
	 * Kept so the click handler can read the editPasswd field from the same inflated layout.
	 */
	private View mInflateView = null;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// API 23 and later reach the Context overload instead, so limiting this call to older
		// versions avoids binding twice.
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

		mInflateView = getActivity().getLayoutInflater().inflate(R.layout.coins_dialog_cu, null);
		for (int i = 1; i <= 2; i++) {
			int res = 0;
			try {
				// Looks up the ids frame1 and frame2 by name through reflection on R.id, so
				// coins_dialog_cu must declare both of them.
				res = R.id.class.getField("frame" + i).getInt(null);
			} catch (NoSuchFieldException | IllegalArgumentException
					| IllegalAccessException e) {
				// do nothing
			}
			mInflateView.findViewById(res).setOnClickListener(_goPurchaseCoinsListener);
		}

		// build dialog
		AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
		dlg.setView(mInflateView)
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
			// The password is read at click time, not when the dialog is created, so whatever the
			// user typed last is the value sent.
			String passwd = ((EditText) mInflateView.findViewById(R.id.editPasswd)).getText().toString();

			Object obj = v.getTag();
			mDlgListener.onPurchaseCoinsCUClick(passwd, (obj instanceof String) ? (String) obj : null);
			mDialog.dismiss();
		}
	};

	private void attachToContext(Context context) {
		// Verify that the host activity implements the callback interface
		try {
			// A host that does not implement the callback fails at attach time with a message
			// naming the context.
			mDlgListener = (NoticeDialogListener) context;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(context.toString() + " must implement NoticeDialogListener");
		}
	}
}
