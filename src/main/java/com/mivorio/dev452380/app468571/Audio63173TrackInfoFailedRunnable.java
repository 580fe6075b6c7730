package com.mivorio.dev452380.app468571;

import android.widget.Toast;

final class Audio63173TrackInfoFailedRunnable implements Runnable {
   final /* synthetic */ Audio63173 this$0;
   
   Audio63173TrackInfoFailedRunnable(Audio63173 this$0) {
      this.this$0 = this$0;
   }
   
   @Override
   public final void run() {
      // Closes dialog 3 and shows a long toast, since duration 1 is Toast.LENGTH_LONG.
      this$0.removeDialog(3);
      Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
