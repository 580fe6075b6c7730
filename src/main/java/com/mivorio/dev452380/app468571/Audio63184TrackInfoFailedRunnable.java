package com.mivorio.dev452380.app468571;

import android.widget.Toast;

final class Audio63184TrackInfoFailedRunnable
        implements Runnable {
    final Audio63184 this$0;

    Audio63184TrackInfoFailedRunnable(Audio63184 audio63184) {
        this$0 = audio63184;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed before the message appears.
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
