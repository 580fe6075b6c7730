/*
 * Failure path for a track-info request: closes the getting-track-info progress dialog, then shows
 * a long toast saying track info could not be fetched.
 */
package com.mivorio.dev452380.app468571;

import android.widget.Toast;

/*package*/ final class Audio63183TrackInfoFailedRunnable implements Runnable {

final Audio63183 activity;

Audio63183TrackInfoFailedRunnable(Audio63183 audio) {
	activity = audio;
}

@Override
public final void run() {
	activity.removeDialog(Audio63183.DIALOG_GETTING_TRACK_INFO);
	Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
