/*
 * Reports a failed track-info lookup on Audio63168. Removing dialog 3 makes Android rebuild it
 * through onCreateDialog the next time it is shown.
 */
package com.mivorio.dev452380.app468571;

import android.widget.Toast;

final class Audio63168TrackInfoFailedRunnable
  implements Runnable
{
  final Audio63168 activity;

  Audio63168TrackInfoFailedRunnable(Audio63168 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Dialog 3 is removed before the toast appears.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
