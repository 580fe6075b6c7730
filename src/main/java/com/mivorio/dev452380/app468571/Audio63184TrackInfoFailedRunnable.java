/*
 * Runs when a track-info request fails. It removes the DIALOG_TRACKINFO_PROGRESS dialog and shows
 * a long toast saying track info could not be fetched; no info dialog is opened.
 */
package com.mivorio.dev452380.app468571;

import android.widget.Toast;

final class Audio63184TrackInfoFailedRunnable
        implements Runnable {
    final Audio63184 activity;

    Audio63184TrackInfoFailedRunnable(Audio63184 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed before the message appears.
        activity.removeDialog(Audio63184.DIALOG_TRACKINFO_PROGRESS);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
