package com.mivorio.dev452380.app468571;

import android.widget.Toast;

/*package*/ final class Audio63183TrackInfoFailedRunnable implements Runnable {

final Audio63183 Audio63183;

Audio63183TrackInfoFailedRunnable(Audio63183 audio) {
	Audio63183 = audio;
}

/**
 * The 1 passed to makeText is Toast.LENGTH_LONG.
 */
@Override
public final void run() {
	Audio63183.removeDialog(3);
	Toast.makeText(Audio63183, R.string.unable_to_get_track_info, 1).show();
}
}
