/*
 * Fills the activity's track info fields from a track's tags, or with empty strings when no tags
 * arrived, then refreshes the info views and shows the track info dialog once the progress dialog
 * is gone.
 */
package com.telsarix.com;

final class TrackInfoCallback implements MetadataCallback {
    final Audio543395 activity;
    final AudioItem audioItem;

    TrackInfoCallback(Audio543395 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata meta) {
        // The progress dialog is dismissed before the info dialog is shown.
        this.activity.removeDialog(Audio543395.DIALOG_GETTING_TRACK_INFO);
        this.activity.clearTrackInfo();
        this.activity.trackInfoTitle = this.audioItem.title;
        // A null result leaves artist, album and year as empty strings rather than null.
        if (meta != null) {
            this.activity.trackInfoArtist = meta.artist;
            this.activity.trackInfoAlbum = meta.album;
            this.activity.trackInfoYear = meta.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        // This path has no stream server text, so that field is blanked.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        // The dialog is prepared only after the fields, views and showing flag are set.
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(Audio543395.DIALOG_TRACK_INFO);
    }
}
