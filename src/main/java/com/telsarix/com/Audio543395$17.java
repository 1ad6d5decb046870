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
        this.this$0.trackTitle = this.val$audioItem.title;
        // Null metadata leaves artist, album and year blank rather than null.
        if (meta != null) {
            this.this$0.trackArtist = meta.artist;
            this.this$0.trackAlbum = meta.album;
            this.this$0.trackYear = meta.year;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }

        this.this$0.trackComment = "";
        this.this$0.trackDescription = this.val$audioItem.description;
        // Runs after every field is set, so the views show this item only.
        this.this$0.updateTrackInfoViews();
        this.this$0.trackInfoShown = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
