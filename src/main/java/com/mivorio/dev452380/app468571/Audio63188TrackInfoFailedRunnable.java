/*
 * After a failed track-info lookup, closes dialog 3 of Audio63188 and shows a long toast that the
 * track info is unavailable.
 */
package com.mivorio.dev452380.app468571;

import android.widget.Toast;

final class Audio63188TrackInfoFailedRunnable implements Runnable {

	private final Audio63188 audio;
	
	Audio63188TrackInfoFailedRunnable(Audio63188 audio) {
		this.audio = audio;
	}
	
	@Override
	public void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
