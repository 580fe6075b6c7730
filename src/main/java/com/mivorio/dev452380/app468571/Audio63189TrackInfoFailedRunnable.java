/*
 * Removes dialog 3 from the owner and shows a long toast with the unable_to_get_track_info
 * message.
 */
package com.mivorio.dev452380.app468571;

import android.widget.Toast;

final class Audio63189TrackInfoFailedRunnable implements Runnable {

    final Audio63189 owner;

    Audio63189TrackInfoFailedRunnable(Audio63189 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
