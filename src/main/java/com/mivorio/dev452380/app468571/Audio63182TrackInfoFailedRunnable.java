/*
 * Runs when track info cannot be fetched. It dismisses the outer activity's track-info progress
 * dialog and shows a long toast with the unable_to_get_track_info message, using outer as the
 * toast's Context.
 */
package com.mivorio.dev452380.app468571;

import android.widget.Toast;

final class Audio63182TrackInfoFailedRunnable implements Runnable {
    final Audio63182 outer;

    Audio63182TrackInfoFailedRunnable(Audio63182 _outer) {
        outer = _outer;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(Audio63182.DLG_GETTING_TRACK_INFORMATION);
        Toast.makeText(
                outer, 
                    R.string.unable_to_get_track_info, 
                        Toast.LENGTH_LONG)
                            .show();
    }
}
