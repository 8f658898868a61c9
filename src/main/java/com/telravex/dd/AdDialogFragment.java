package com.telravex.dd;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Tells the user about Trucker Timer. The positive button opens its page in the app store, the
 * negative one closes the dialog.
 */
public class AdDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.menu_truckertimer);
		builder.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_ad, null));
		builder.setPositiveButton(R.string.ad_positive, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.telravex.tt")));
			}
		});
		builder.setNegativeButton(R.string.ad_negative, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		return builder.create();
	}
}
