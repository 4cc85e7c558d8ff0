/*
 * Drives a dialog from CustomDialogUtils.createDialog under Robolectric and checks how it behaves:
 * the dialog appears only after the main looper runs, a button click runs that button's listener
 * without closing the dialog, only a listener that calls dismiss closes it, and BACK leaves it
 * open.
 */
package com.brimeno.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomDialogUtilsTest {
    @Test
    public void aButtonRunsItsListenerAndTheDialogStaysUntilTheListenerClosesIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> clicks = new ArrayList<String>();
        // The listeners append to clicks so the order of calls can be checked; only the negative
        // one dismisses, which tells a listener that closes the dialog from one that leaves it up.
        AlertDialog dialog = CustomDialogUtils.createDialog(new AlertDialog.Builder(activity)
                .setMessage("Name taken")
                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        clicks.add("retry");
                    }
                })
                .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        clicks.add("close");
                        d.dismiss();
                    }
                }));
        // createDialog returns before the dialog is shown; the show takes effect only once the
        // main looper is idled.
        assertFalse(dialog.isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Unlike a plain AlertDialog button, Retry leaves the dialog open, because its listener
        // never dismissed it.
        assertTrue(dialog.isShowing());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("retry", "close"), clicks);

        // not cancelable: BACK leaves it open
        dialog.show();
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
    }
}
