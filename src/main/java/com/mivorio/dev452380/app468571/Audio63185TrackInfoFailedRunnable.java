/*
 * Handles a failed track-info lookup on Audio63185 by closing the progress dialog and showing a
 * long toast that the info is unavailable; no info dialog opens.
 */
package com.mivorio.dev452380.app468571;

import android.widget.Toast;

final class Audio63185TrackInfoFailedRunnable implements Runnable {
        final private  Audio63185    outer;

        Audio63185TrackInfoFailedRunnable(final Audio63185 activity) {
            outer = activity;
        }

        @Override public final void run() {
            outer.removeDialog(Audio63185.DLG_GETTING_TRACK_INFORMATION);
            Toast
                    .makeText(outer, R.string.unable_to_get_track_info,
                            Toast.LENGTH_LONG).show();

        }
    }
