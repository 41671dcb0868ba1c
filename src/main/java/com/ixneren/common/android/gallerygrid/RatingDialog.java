package com.ixneren.common.android.gallerygrid;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * The answer to the rating card: a message with an accept and a decline button. Either button
 * runs the done action; accept also starts the dialog's intent.
 */
abstract class RatingDialog extends DialogFragment {
	private Runnable onDoneAction;

	public void setOnDoneAction(Runnable onDoneAction) {
		this.onDoneAction = onDoneAction;
	}

	protected abstract int getMessage();

	protected abstract int getAcceptLabel();

	protected abstract Intent getAcceptIntent();

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setMessage(getMessage())
				.setPositiveButton(getAcceptLabel(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							startActivity(getAcceptIntent());
						} catch (ActivityNotFoundException e) {
							// No app can open the link; still run the done action.
						}
						done();
					}
				})
				.setNegativeButton(com.ixneren.common.android.res.R.string.gallery_rating_decline, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						done();
					}
				})
				.create();
	}

	private void done() {
		if (onDoneAction != null) {
			onDoneAction.run();
		}
	}
}
