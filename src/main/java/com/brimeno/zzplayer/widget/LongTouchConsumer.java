package com.brimeno.zzplayer.widget;

import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

/**
 * Turns holding an ImageButton down into repeated callback calls.
 */
public class LongTouchConsumer {

    public void touch(ImageButton button, final ClickCallback callback) {

        // Created on the caller's thread, so the callback runs there; that thread needs a Looper.
        final Handler h = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                callback.perform();
            }
        };

        // repeats the callback every 250 ms while the button is held down
        button.setOnTouchListener(new View.OnTouchListener() {

            boolean pressed = false;
            volatile Thread repeater;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The first callback fires at once on press. Every press starts a new thread,
                // which ends once pressed turns false or a newer press has started its own.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    pressed = true;
                    repeater = new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            while (pressed == true && repeater == this) {
                                h.sendEmptyMessage(0);
                                try {
                                    Thread.sleep(250);
                                } catch (InterruptedException e) {
                                }
                            }
                        }
                    };
                    repeater.start();

                } else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    pressed = false;
                }
                // Consuming every event keeps the button's own click handling from firing.
                return true;
            }

        });
    }

    public static interface ClickCallback {
        public void perform();
    }
}
