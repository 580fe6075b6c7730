/*
 * Reports a failed track-info lookup on Audio63174 in a long toast using the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev452380.app468571;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast.
 */
final class Audio63174TrackInfoErrorRunnable implements Runnable {
    final Audio63174 audio;

    Audio63174TrackInfoErrorRunnable(Audio63174 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // removeDialog drops the kept dialog, so the next showDialog(3) builds a new one.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
