/*
 * Handles a hardware-render failure from the Vitamio player. It can show a message, then switches
 * the activity to software decoding and replays the same video from the current position.
 */
package com.brimeno.zzplayer.view;

import com.brimeno.android.vo.IVideo;
import com.brimeno.zzplayer.R;

import io.vov.vitamio.MediaPlayer.OnHWRenderFailedListener;

class VitamioPlayerActivity$HWrenderFailedListenerWrapper implements
  OnHWRenderFailedListener {

 final VitamioPlayerActivity activity;
 private IVideo video;

 public VitamioPlayerActivity$HWrenderFailedListenerWrapper(VitamioPlayerActivity playerActivity, IVideo v) {
  activity = playerActivity;
  video = v;
 }

 @Override
 public void onFailed() {
  if (activity.settings.isShowHWError()) {
   activity.showMessage(activity.getString(R.string.hw_render_failed));
  }

  // Cleared before playVideo, because playVideo reads this flag when it picks the decoder for the
  // restart.
  activity.preferHardwareDecoder = false;
  activity.playVideo(video, activity.videoView.getCurrentPosition());
  activity.mediaController.syncDecoderView();
 }
}
