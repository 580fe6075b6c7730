/*
 * Runs when track info cannot be fetched: it removes dialog 3 of the outer activity and shows a
 * long failure toast.
 */
package com.mivorio.dev452380.app468571;

import android.widget.Toast;

final class Audio63179TrackInfoFailedRunnable implements Runnable {
	final Audio63179 outer;

	Audio63179TrackInfoFailedRunnable(Audio63179 activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
