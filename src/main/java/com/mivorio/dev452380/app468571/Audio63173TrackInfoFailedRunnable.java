/*
 * Reports a failed track-info lookup on Audio63173. Once the dialog is removed, Android builds it
 * afresh through onCreateDialog on its next show.
 */
package com.mivorio.dev452380.app468571;

import android.widget.Toast;

final class Audio63173TrackInfoFailedRunnable implements Runnable {
   final Audio63173 activity;
   
   Audio63173TrackInfoFailedRunnable(Audio63173 activity) {
      this.activity = activity;
   }
   
   @Override
   public final void run() {
      // Closes dialog 3 and shows a long toast.
      activity.removeDialog(Audio63173.ID_DIALOG_GETTING_INFO);
      Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
