/*
 * On a failed track-info fetch, closes the DIALOG_FETCH_ID3 progress dialog of Audio63187 and
 * shows a long toast that the info is unavailable.
 */
package com.mivorio.dev452380.app468571;

import android.widget.Toast;

final class Audio63187TrackInfoFailedRunnable implements Runnable {
   final Audio63187 audio;

   Audio63187TrackInfoFailedRunnable(Audio63187 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(Audio63187.DIALOG_FETCH_ID3);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
