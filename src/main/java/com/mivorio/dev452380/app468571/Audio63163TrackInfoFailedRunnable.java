/*
 * Reports a failed track-info lookup on Audio63163. Removing dialog 3 makes the next showDialog(3)
 * build that dialog again.
 */
package com.mivorio.dev452380.app468571;

import android.widget.Toast;

final class Audio63163TrackInfoFailedRunnable implements Runnable {

    final Audio63163 owner;

    Audio63163TrackInfoFailedRunnable(Audio63163 audio) {

        owner = audio;
    }

    @Override
    public final void run() {

        owner.removeDialog(3);
        // Removes dialog 3 and shows a toast.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
