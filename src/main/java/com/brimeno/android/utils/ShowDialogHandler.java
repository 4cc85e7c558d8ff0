package com.brimeno.android.utils;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;

/**
 * Shows the dialog when it gets message code 0 (see CustomDialogUtils.createDialog).
 */
class ShowDialogHandler extends Handler {
	private AlertDialog dialog;

	public ShowDialogHandler(AlertDialog dialog) {
		super();
		this.dialog = dialog;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		// Message code 0 shows the dialog. Any other code only reaches the base handler.
		case 0: {
			dialog.show();
		}
			break;
		}
		super.handleMessage(msg);
	}
}
