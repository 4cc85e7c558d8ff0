/*
 * Background task that looks for an external subtitle file for a local video and attaches it to
 * the media player. It then reloads the activity's track lists and asks the UI handler to select
 * the default tracks. The file is matched by the video's base name in two folders: the video's own
 * folder and a fixed folder under external storage. The settings decide which folder is searched
 * first. It expects its params in the order (video, player).
 */
package com.brimeno.zzplayer.view;

import android.net.Uri;
import android.os.Environment;

import com.brimeno.android.compat.CompatAsyncTask;
import com.brimeno.android.utils.FileUtils;
import com.brimeno.android.vo.IVideo;

import io.vov.vitamio.MediaPlayer;

import java.io.File;

class VitamioPlayerActivity$SearchTimedTextTask extends CompatAsyncTask {

 final VitamioPlayerActivity activity;
 VitamioPlayerActivity$SearchTimedTextTask(VitamioPlayerActivity playerActivity) {
  super();
  activity = playerActivity;
 }
 
 private String findSubtitle(File dir, String prefix) {
  return FileUtils.findFile(dir, prefix, MediaPlayer.SUB_TYPES);
 }

 @Override
 protected Object doInBackground(Object... params) {
  return searchSubtitle(params);
 }
 
 /**
  * Runs on the UI thread through onPostExecute. SELECT_TRACKS makes uiHandler call
  * selectDefaultTracks on the view's current player.
  */
 protected void onSearchDone(Boolean result) {
  activity.uiHandler.sendEmptyMessage(VitamioPlayerActivity.SELECT_TRACKS);
 }

 @Override
 protected void onPostExecute(Object result) {
  onSearchDone((Boolean) result);
 }

 @SuppressWarnings("deprecation")
 protected Boolean searchSubtitle(Object... params) {
  IVideo video = (IVideo)params[0];
  MediaPlayer player = (MediaPlayer)params[1];

  // Only the path part of the URI is used, so the parent folder and the base name come from the
  // local file path.
  File video_path = new File(Uri.parse(video.getUrl()).getPath());
  String title = FileUtils.getNameWithoutExt(video_path.getName());
  String storeDir =
    FileUtils.combinePath(Environment.getExternalStorageDirectory().getAbsolutePath(), "ZZPlayer/ZZSubTitles/");
  String subtitleFile = null;
  if (activity.settings.isSearchDirFirst()) {
   subtitleFile = findSubtitle(new File(storeDir), title);
   if (subtitleFile == null)
    subtitleFile = findSubtitle(video_path.getParentFile(), title);
  } else {
   subtitleFile = findSubtitle(video_path.getParentFile(), title);
   if (subtitleFile == null)
    subtitleFile = findSubtitle(new File(storeDir), title);
  }

  // An exception while adding the source is ignored, so the track lists below still load.
  if (subtitleFile != null) {
   try {
    player.addTimedTextSource(subtitleFile);
   } catch (Exception e) {
   }
  }

  // Runs on the worker thread, so both track arrays are rebuilt before onPostExecute triggers the
  // selection.
  activity.loadTrackLists(player);
  return true;
 }
};
