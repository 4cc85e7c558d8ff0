package com.brimeno.android.utils;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;

class MHandler extends Handler {
	private AlertDialog dialog;

	public MHandler(AlertDialog dialog) {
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
