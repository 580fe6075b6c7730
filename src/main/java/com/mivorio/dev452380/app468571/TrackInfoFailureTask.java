package com.mivorio.dev452380.app468571;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
final class TrackInfoFailureTask implements Runnable {
	/*
	 * Closes the dialog and tells the user that no track info could be obtained
	 */
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	// reference to the activity
	final Audio63171 activity;

	/*
	 * Constructor
	 */
	TrackInfoFailureTask(Audio63171 activity) {
		this.activity = activity;
	}
}
