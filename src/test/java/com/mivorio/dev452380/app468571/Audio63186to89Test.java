package com.mivorio.dev452380.app468571;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Where Audio63186..Audio63189 differ from Audio63163 (open, play and track info: AudioScreensTest). */
@RunWith(RobolectricTestRunner.class)
public class Audio63186to89Test {

    /** Audio63187 and Audio63188 put a shared track's tags in their own orders. */
    @Test
    public void shareTextListsTheTagsInEachScreensOrder() throws Exception {
        String[][] screens = {{"Audio63187", "17", "Live, Rock, 1999"}, {"Audio63188", "18", "Live, 1999, Rock"}};
        for (String[] screen : screens) {
            try (ScreenDriver d = new ScreenDriver(screen[0])) {
                d.saveSong(screen[0] + "/playlist_" + screen[1]);
                d.open();
                d.choose("Song", 4);
                assertEquals(d.app.getString(R.string.listening_to, "Song (" + screen[2] + ") " + d.server.url("/song.wav")), d.sharedText());
            }
        }
    }
}
