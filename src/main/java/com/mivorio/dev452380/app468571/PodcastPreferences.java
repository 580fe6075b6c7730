package com.mivorio.dev452380.app468571;

import android.content.Context;

/** Player preferences read by the screens when they start. */
public class PodcastPreferences {
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
