/*
 * Closes dialog 3 and shows a long toast saying the track info could not be got, using the owner
 * activity as the toast's context.
 */
package com.mivorio.dev452380.app468571;

import android.widget.Toast;

final class Audio63180TrackInfoFailedRunnable implements Runnable {
    final Audio63180 owner;

    Audio63180TrackInfoFailedRunnable(Audio63180 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 3 is closed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
