package com.telsarix.com;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports with a long toast that track info could not be obtained.
 */
final class Audio543395$19 implements Runnable {
    final Audio543395 this$0;

    Audio543395$19(Audio543395 audio543395) {
        this.this$0 = audio543395;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
