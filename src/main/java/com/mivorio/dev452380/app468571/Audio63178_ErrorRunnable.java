/*
 * Closes the owner's dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev452380.app468571;

import android.widget.Toast;

final class Audio63178_ErrorRunnable implements Runnable {
    final Audio63178 owner;

    Audio63178_ErrorRunnable(Audio63178 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
