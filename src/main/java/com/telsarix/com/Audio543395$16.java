package com.telsarix.com;

/**
 * Forwards the result of resolving one track to the activity.
 */
final class Audio543395$16 implements StreamMetadataTask.Callback {
    final Audio543395 this$0;
    final AudioItem val$audioItem;

    Audio543395$16(Audio543395 audio543395, AudioItem audioitem) {
        this.this$0 = audio543395;
        this.val$audioItem = audioitem;
    }

    @Override
    public final void onMetadataFound(StreamStatus resolvedTrack) {
        this.this$0.showTrackInfo(this.val$audioItem, resolvedTrack);
    }

    public final void onTrackError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml; other errors are
        // dropped.
        if (errorCode == -3 || errorCode == -1) {
            this.this$0.lastBadHtml = html;
        }

    }
}
