/*
 * Shows the track info dialog with just the item's title and description and every tag field
 * empty, the same steps as the no-metadata case of TrackInfoCallback except that the dialog is
 * prepared before the fields are filled.
 */
package com.telsarix.com;

final class TrackInfoFallback implements Runnable {
    final Audio543395 activity;
    final AudioItem audioItem;

    TrackInfoFallback(Audio543395 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // Dismisses the progress dialog first, as the metadata path does.
        this.activity.removeDialog(Audio543395.DIALOG_GETTING_TRACK_INFO);
        this.activity.clearTrackInfo();
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.updateTrackInfoViews();
        // As in the metadata path, the flag is set before showDialog.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio543395.DIALOG_TRACK_INFO);
    }
}
