package com.brimeno.android.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

/**
 * Takes the place of the dialog's own button handler (see CustomDialogUtils.createDialog): a
 * button message runs its click listener, but the dismiss message the dialog posts after every
 * button press is dropped, so the dialog stays open until the listener dismisses it.
 */
class ButtonHandler extends Handler {
	private AlertDialog dialog;

	public ButtonHandler(AlertDialog dialog) {
		super();
		this.dialog = dialog;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case DialogInterface.BUTTON_POSITIVE:
		case DialogInterface.BUTTON_NEGATIVE:
		case DialogInterface.BUTTON_NEUTRAL:
			((DialogInterface.OnClickListener) msg.obj).onClick(dialog, msg.what);
			break;
		}
	}
}
