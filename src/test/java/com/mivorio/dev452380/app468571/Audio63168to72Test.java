package com.mivorio.dev452380.app468571;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Where Audio63168..Audio63172 differ from Audio63163 (open, play and track info: AudioScreensTest). */
@RunWith(RobolectricTestRunner.class)
public class Audio63168to72Test {

    /** Unlike Audio63163, Audio63168 writes a list it has reloaded back through its manager. */
    @Test
    public void audio63168SavesAReloadedPlaylistAgain() throws Exception {
        try (ScreenDriver d = new ScreenDriver("Audio63168")) {
            d.saveSong("Audio63168/playlist_1");
            d.open();
            assertEquals(1, d.list().getAdapter().getItemCount());
            assertEquals(PlaylistStatus.SAVED, Audio63168_PlaylistManager.readStatus(d.screen));
        }
    }

    /** Unlike Audio63163, Audio63170 puts the album before the artist in the share text. */
    @Test
    public void audio63170SharesTheAlbumBeforeTheArtist() throws Exception {
        try (ScreenDriver d = new ScreenDriver("Audio63170")) {
            d.saveSong("Audio63170/playlist_2");
            d.open();
            d.choose("Song", 4);
            assertEquals("Listening to Song (Live, Rock, 1999) " + d.server.url("/song.wav"), d.sharedText());
        }
    }
}
