/*
 * Reports a failed track-info lookup on Audio63176. Dialog 3 is discarded first, so a later
 * showDialog(3) creates it again, and then a warning toast is shown.
 */
package com.mivorio.dev452380.app468571;

import android.widget.Toast;

/**
 * Removes dialog 3, then shows a long toast.
 */
final class Audio63176TrackInfoFailedRunnable implements Runnable {
   final Audio63176 audio;

   Audio63176TrackInfoFailedRunnable(Audio63176 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
