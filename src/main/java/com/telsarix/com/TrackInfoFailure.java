package com.telsarix.com;

import android.widget.Toast;

/**
 * Dismisses the progress dialog and reports with a long toast that track info could not be obtained.
 */
final class TrackInfoFailure implements Runnable {
    final Audio543395 activity;

    TrackInfoFailure(Audio543395 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio543395.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
