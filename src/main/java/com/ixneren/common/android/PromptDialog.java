/*
 * Shows a one-line text prompt in an alert dialog and passes the typed text to a callback on OK;
 * cancel only closes the dialog.
 */
package com.ixneren.common.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.ixneren.common.callback.ResultCallback;

/**
 * Asks for a line of text; OK hands it to the callback, cancel hands nothing.
 */
public class PromptDialog {

	public static void show(Activity activity, String message, final ResultCallback<String> callback) {
		final EditText input = new EditText(activity);
		input.setSingleLine(true);
		new AlertDialog.Builder(activity)
				.setMessage(message)
				.setView(input)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The text is passed exactly as typed, untrimmed, and may be empty.
						callback.onResult(input.getText().toString());
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
