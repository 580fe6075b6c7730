package com.mivorio.dev452380.app468571;

import android.widget.Toast;

final class Audio63170TrackInfoErrorRunnable implements Runnable {

    final Audio63170 audio;

    Audio63170TrackInfoErrorRunnable(Audio63170 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Closes the getting-track-info dialog, then reports the failure in a long toast.
        audio.removeDialog(Audio63170.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
