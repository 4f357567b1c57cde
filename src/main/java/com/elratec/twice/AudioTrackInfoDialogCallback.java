package com.elratec.twice;

/* Prepares and shows the Track Info dialog once the track metadata
* has been read.
*/
final class AudioTrackInfoDialogCallback implements TrackMetadataCallback {
  final Audio422638 activity;
  final AudioItem item;
  AudioTrackInfoDialogCallback(Audio422638 actv, AudioItem aItem) {
      activity = actv;
      item = aItem;
  }


  @Override
  public final void onMetadataLoaded(TrackMetadata metadata) {
      //remove the pending dialog
      activity.removeDialog(3);
      //clear any pending dialog state data
      Audio422638.clearPendingState(activity);
      //prepare track info dialog data
      activity.trackTitle = item.title;
      // The fields live on the activity and are reused, so null metadata blanks them rather than
      // leaving a previous track's values.
      if (metadata==null){
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
      }
      else {
            activity.trackArtist = metadata.artist;
            activity.trackAlbum = metadata.album;
            activity.trackGenre = metadata.genre;
      }
      // The comment is always cleared; metadata never fills it.
      activity.trackComment = "";
      activity.trackPath = item.path;
      Audio422638.updateTrackFields(activity);
      // Set before showDialog() so the dialog sees the fields as ready.
      activity.trackInfoReady = true;
      //prepare and display the track info dialog
      Audio422638.prepareTrackDialog(activity);
      activity.showDialog(2);
  }
}
