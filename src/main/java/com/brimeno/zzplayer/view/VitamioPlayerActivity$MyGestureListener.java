/*
 * Turns single-finger scroll gestures on the player into seeking, volume changes or brightness
 * changes. A mostly horizontal drag seeks by the fraction of screen width moved. A mostly vertical
 * drag changes volume on the right half of the screen and brightness on the left half, by the
 * fraction of screen height moved. The activity's seekingActive and verticalGestureActive flags
 * hold one gesture kind until endGesture clears them.
 */
package com.brimeno.zzplayer.view;

import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;

class VitamioPlayerActivity$MyGestureListener extends GestureDetector.SimpleOnGestureListener {

 final VitamioPlayerActivity activity;
 VitamioPlayerActivity$MyGestureListener(VitamioPlayerActivity playerActivity) {
  activity = playerActivity;
 }

 @Override
 public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
   float distanceY) {
  if (activity.mediaController.isLocked()) return super.onScroll(e1, e2,
    distanceX, distanceY);

  if (e1.getPointerCount() == 1 && e2.getPointerCount() == 1) {
   float downX = e1.getX(), downY = e1.getY();
   float x = e2.getX(), y = e2.getY();
   Display disp = activity.getWindowManager().getDefaultDisplay();
   int windowWidth = disp.getWidth();
   int windowHeight = disp.getHeight();
   // Once a vertical gesture has begun it never turns into a seek, and once seeking has begun it
   // stays a seek even if the drag turns vertical.
   if ((!activity.verticalGestureActive) && (activity.seekingActive
     || (Math.abs(distanceX) > 1.0f && Math.abs(distanceY / distanceX) < 1.0f))) {
    activity.seekWhileDragging((x - downX) / windowWidth);
   } else {
    // A drag that starts exactly on the middle line matches neither half and changes nothing.
    if (downX > windowWidth * 0.5f) {
     if (Math.abs(distanceY) > 1.0f && Math.abs(distanceX / distanceY) < 1.0f) {
      activity.verticalGestureActive = true;
      // Dragging up gives a positive fraction: 200 px up on a 1000 px tall screen gives 0.2.
      activity.adjustVolume((downY - y) / windowHeight);
     }
    } else if (downX < windowWidth * 0.5f) {
     if (Math.abs(distanceY) > 1.0f && Math.abs(distanceX / distanceY) < 1.0f) {
      activity.verticalGestureActive = true;
      activity.adjustBrightness((downY - y) / windowHeight);
     }
    }
   }
  }

  return super.onScroll(e1, e2, distanceX, distanceY);
 }
}
