/*
 * Background task run when the player exits with a local video. It stores the video's position in
 * the player database and records the URL as the last video, or clears that record when the
 * position is 0. It then finishes the activity and broadcasts either the completed state or code
 * 2, with the position, to the caller.
 */
package com.brimeno.zzplayer.view;

import com.brimeno.android.compat.CompatAsyncTask;
import com.brimeno.android.vo.IVideo;
import com.brimeno.zzplayer.conf.SettingsConf;
import com.brimeno.zzplayer.core.PlaylistPlayer;
import com.brimeno.zzplayer.data.PlayerDB;

class VitamioPlayerActivity$UpdatePlayPositionTask extends CompatAsyncTask {

 final VitamioPlayerActivity activity;
 private boolean completed;
 public VitamioPlayerActivity$UpdatePlayPositionTask (VitamioPlayerActivity playerActivity, boolean complete) {
  super();
  activity = playerActivity;
  completed = complete;
 }

 @Override
 protected Object doInBackground(Object... params) {
	 return updatePosition(params);
 }

 protected Boolean updatePosition(Object... params) {
  IVideo video = (IVideo) params[0];
  if (video != null) {
   String url = video.getUrl();
   if (url.startsWith("file://"))
    url = url.substring("file://".length());
   PlayerDB.updatePlayPosition(activity, url, video.getPosition());
   if (video.getPosition() > 0) new SettingsConf(activity).setLastVideo(url);
   else new SettingsConf(activity).setLastVideo("");
  }

  // finish is called here, after the position has been stored.
  activity.finish();
  if (video != null) {
   if (completed) activity.broadcastPlayerState(
     PlaylistPlayer.STATE_COMPLETED, video.getPosition());
   else activity.broadcastPlayerState(2,
     video.getPosition());
  }
  return true;
 }
};
