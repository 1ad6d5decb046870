package com.telsarix.com;

/**
 * Shows the track info dialog for the captured item once metadata arrives.
 */
final class Audio543395$17 implements MetadataCallback {
    final Audio543395 this$0;
    final AudioItem val$audioItem;

    Audio543395$17(Audio543395 audio543395, AudioItem audioitem) {
        this.this$0 = audio543395;
        this.val$audioItem = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata meta) {
        // Dialog 3 is dismissed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        // Null metadata leaves artist, album and year blank rather than null.
        if (meta != null) {
            this.this$0.trackInfoArtist = meta.artist;
            this.this$0.trackInfoAlbum = meta.album;
            this.this$0.trackInfoYear = meta.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }

        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        // Runs after every field is set, so the views show this item only.
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
