package com.telsarix.com;

/**
 * Fallback that shows the info dialog with only the item's title and description; artist, album,
 * year and comment are blank.
 */
final class Audio543395$18 implements Runnable {
    final Audio543395 this$0;
    final AudioItem val$audioItem;

    Audio543395$18(Audio543395 audio543395, AudioItem audioitem) {
        this.this$0 = audio543395;
        this.val$audioItem = audioitem;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 first, as the metadata path does.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
