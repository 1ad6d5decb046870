/*
 * Hands a stream's status to the activity's showTrackInfo for the track it was made for; on track
 * errors it keeps the failing page in the activity's lastBadHtml.
 */
package com.telsarix.com;

final class StreamInfoCallback implements StreamMetadataTask.Callback {
    final Audio543395 activity;
    final AudioItem audioItem;

    StreamInfoCallback(Audio543395 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadataFound(StreamStatus status) {
        this.activity.showTrackInfo(this.audioItem, status);
    }

    public final void onTrackError(String html, int errorCode) {
        // Only codes -3 and -1 store the page; any other code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.activity.lastBadHtml = html;
        }

    }
}
