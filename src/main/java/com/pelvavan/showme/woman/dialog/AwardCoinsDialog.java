/*
 * Shows a one-button alert telling the player how many coins were awarded, with the count read
 * from the "award_coins" argument.
 */
package com.pelvavan.showme.woman.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.pelvavan.showme.woman.R;

import java.util.Locale;

/**
 * This dialog just informs the player that he has been awarded with some coins.
 */
public class AwardCoinsDialog extends DialogFragment {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The integer argument is substituted into the string resource under US locale rules, so
		// 50 fills the placeholder as "50" whatever the device language.
		String msg = String.format(Locale.US, getString(R.string.app_award_coins_dialog_text), getArguments().getInt("award_coins"));

		AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
		dlg.setTitle(R.string.app_name)
				.setMessage(msg)
				.setPositiveButton(R.string.dialog_button_close,
						new DialogInterface.OnClickListener() {
							// The close handler does nothing, because AlertDialog dismisses itself
							// after any button click.
							public void onClick(DialogInterface dialog, int id) {
							}
						});

		return dlg.create();
	}
}
