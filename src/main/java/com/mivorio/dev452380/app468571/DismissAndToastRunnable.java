/*
 * Runnable that, on the activity it holds, removes dialog 3 and shows a long toast saying track
 * info could not be fetched.
 */
package com.mivorio.dev452380.app468571;

import android.widget.Toast;

final class DismissAndToastRunnable implements Runnable
{
	final Audio63177 outer;

	DismissAndToastRunnable(Audio63177 activity)
	{
		outer = activity;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
