package com.elratec.twice;

/* Prepares and shows the Track Info dialog once the track metadata
* has been read.
*/
final class AudioTrackInfoDialogCallback implements MetadataTask.Listener {
  final Audio422638 activity;
  final AudioItem item;
  AudioTrackInfoDialogCallback(Audio422638 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
  }


  @Override
  public final void onMetadataLoaded(String title, String artist, String album, String year) {
      //remove the pending dialog
      activity.removeDialog(3);
      //clear any pending dialog state data
      activity.metadataTask = null;
      activity.pendingItem = null;
      //prepare track info dialog data
      activity.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
      // The fields live on the activity and are reused, so missing tags blank them rather than
      // leaving a previous track's values.
      activity.trackInfoArtist = artist != null ? artist : "";
      activity.trackInfoAlbum = album != null ? album : "";
      activity.trackInfoYear = year != null ? year : "";
      // The stream section is always cleared; tags never fill it.
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      // Set before showDialog() so the dialog sees the fields as ready.
      activity.showingTrackInfo = true;
      //display the track info dialog, from the top
      activity.trackInfoScrollY = 0;
      activity.showDialog(2);
  }
}
