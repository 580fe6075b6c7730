package com.mivorio.dev452380.app468571;

import android.widget.Toast;

/**
 * Removes the track-info wait dialog and shows a long toast. No track info dialog opens.
 */
final class TrackInfoFailure implements Runnable {
	final Audio63172 owner;

	TrackInfoFailure(Audio63172 ac) { owner = ac; }

	@Override
	public final void run() {
		owner.removeDialog(Audio63172.TRACK_INFO_WAIT_DIALOG);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
