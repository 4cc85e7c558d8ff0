package com.brimeno.android.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.view.Gravity;
import android.widget.Toast;

import java.lang.reflect.Field;

/**
 * Provide access to some common used dialogs.
 *
 */
public final class CustomDialogUtils {
	/** The progress dialog */
	private static ProgressDialog progressDialog;

	/**
	 * Dismisses and forgets the tracked dialog. Calling it when no dialog is tracked does nothing.
	 */
	public static void closeProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	public static AlertDialog createDialog(AlertDialog.Builder builder) {
		AlertDialog dialog = builder.setCancelable(false).create();
		ButtonHandler h = new ButtonHandler(dialog);
		try {
			// Uses reflection to put a ButtonHandler in place of the dialog's internal
			// "mAlert.mHandler". If either field is absent, the exception is swallowed and the
			// dialog keeps its own handler.
			Field mAlertField = dialog.getClass().getDeclaredField("mAlert");
			mAlertField.setAccessible(true);
			Object mAlert = mAlertField.get(dialog);
			Field mHandlerField = mAlert.getClass().getDeclaredField("mHandler");
			mHandlerField.setAccessible(true);
			mHandlerField.set(mAlert, h);
		} catch (Exception e) {}
		// show() is queued as a message rather than called here, so it runs from the looper of the
		// calling thread after this method has returned the dialog.
		Message showNew = new Message();
		showNew.what = 0;
		showNew.setTarget(new ShowDialogHandler(dialog));
		showNew.sendToTarget();
		return dialog;
	}

	public static boolean isProgressing() {
		return progressDialog != null;
	}

	/**
	 * Shows the progress dialog.
	 * 
	 * @param context
	 *            The context where dialog is shown in.
	 * @param message
	 *            The message to display.
	 * @param cancelable
	 *            Set the dialog can be cancelled by pressing BACK key.
	 * @param listener
	 *            Listen to cancel event.
	 */
	public static void showProgress(Context context, String message, boolean cancelable, DialogInterface.OnCancelListener listener) {
		if (context != null) {
			// Only one progress dialog is tracked, so any previous one is dismissed first rather
			// than left showing with no reference.
			closeProgress();
			progressDialog = ProgressDialog.show(context, "", message, true, cancelable);
			progressDialog.setOnCancelListener(listener);
		}
	}

	/**
	 * Show a toast.
	 * 
	 * @param context
	 *            The context
	 * @param text
	 *            The text to show.
	 */
	public static void showToast(Context context, String text) {
		Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}
