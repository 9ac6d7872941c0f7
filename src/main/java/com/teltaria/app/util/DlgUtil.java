package com.teltaria.app.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Simple alert dialogs: a message with OK, and a confirmation with OK/Cancel.
 */
public class DlgUtil {

	/**
	 * A null listener makes OK only dismiss the dialog.
	 */
	public static void msg(Context context, String message) {
		new AlertDialog.Builder(context)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	/**
	 * onOk runs only when the user confirms; cancel just closes the dialog.
	 */
	public static void confirm(Context context, String message, DialogInterface.OnClickListener onOk) {
		// The context must be able to show a dialog, such as an Activity.
		new AlertDialog.Builder(context)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onOk)
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
