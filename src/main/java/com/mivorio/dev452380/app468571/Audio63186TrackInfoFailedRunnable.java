/*
 * Shows a long toast saying track info is unavailable, after closing the loading dialog of the
 * given activity.
 */
package com.mivorio.dev452380.app468571;

import android.widget.Toast;

final class Audio63186TrackInfoFailedRunnable implements Runnable
{
	final Audio63186 activity;

	Audio63186TrackInfoFailedRunnable(Audio63186 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		// dismiss the track info loading dialog
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
