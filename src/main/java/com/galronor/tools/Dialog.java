/*
 * Shows a centered, cancelable alert dialog whose window uses the custom dialog_farmer layout,
 * fills its title, message and two button labels, and routes taps on either label to one optional
 * listener after dismissing the dialog.
 */
package com.galronor.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.galronor.farmer.R;

public class Dialog {

	public static void showMessageDialog(Context mContext, String title, String message, String positiveText, String negativeText, final DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		final AlertDialog mDialog = builder.create();
		Window window = mDialog.getWindow();
		// The dialog is shown before its window content is swapped for the custom layout, so the
		// four lookups below search that layout.
		mDialog.show();
		window.setGravity(Gravity.CENTER);
		mDialog.setCancelable(true);
		window.setContentView(R.layout.dialog_farmer);
		TextView tvTitle = (TextView) window.findViewById(R.id.title_dialog_farmer);
		TextView tvMessage = (TextView) window.findViewById(R.id.message_dialog_farmer);
		TextView tvPositive = (TextView) window.findViewById(R.id.positive_dialog_farmer);
		TextView tvNegative = (TextView) window.findViewById(R.id.negative_dialog_farmer);

		// Null texts are displayed as the literal word null rather than left blank.
		message = message == null ? "null" : message;
		positiveText = positiveText == null ? "null" : positiveText;
		negativeText = negativeText == null ? "null" : negativeText;
		title = title == null ? "null" : title;

		tvTitle.setText(title);
		tvMessage.setText(message);
		tvPositive.setText(positiveText);
		tvNegative.setText(negativeText);

		tvPositive.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dismissal happens first, so the listener receives an already dismissed dialog
				// plus BUTTON_POSITIVE, or BUTTON_NEGATIVE on the other label.
				mDialog.dismiss();
				if (listener != null) {
					listener.onClick(mDialog, DialogInterface.BUTTON_POSITIVE);
				}
			}
		});

		tvNegative.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				if (listener != null) {
					listener.onClick(mDialog, DialogInterface.BUTTON_NEGATIVE);
				}
			}
		});
	}

}
