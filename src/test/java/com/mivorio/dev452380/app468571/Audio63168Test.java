package com.mivorio.dev452380.app468571;

import static org.junit.Assert.assertEquals;

import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class Audio63168Test {

    @Test
    public void playsATrackAndShowsItsTrackInfo() throws Exception {
        try (LoopbackServer bad = new LoopbackServer();
             ScreenDriver d = new ScreenDriver("Audio63168", "Nature Sounds",
                     "#EXTINF:-1,Radio\n/stream\n#EXTINF:-1,Bad radio\n" + bad.url("/live") + "\n")) {
            d.server.serve("/7.html", 200, "text/html", "<html><body>12,1,40,100,9,128,Song</body></html>");
            ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
            d.play(1);
            assertEquals(AudioService.PlaybackState.Playing, d.audioService.getPlaybackState());
            assertEquals("Chime B", d.text(R.id.track_title));
            assertEquals(View.VISIBLE, d.screen.findViewById(R.id.pause).getVisibility());
            d.trackMenu(6, 1);
            assertEquals("Chime B", ScreenDriver.dialogText(R.id.title_text));
            assertEquals("The Artist", ScreenDriver.dialogText(R.id.artist_text));
            assertEquals("A second chime", ScreenDriver.dialogText(R.id.description_text));
            // Robolectric prepares a dialog only when it creates it
            d.screen.removeDialog(2);
            d.trackMenu(6, 2);
            assertEquals("Radio\n\nSong", ScreenDriver.dialogText(R.id.title_text));
            assertEquals("Listeners: 12 (9 unique)", ScreenDriver.dialogText(R.id.shoutcast_text).split("\n")[1]);
            d.screen.removeDialog(2);
            // A stream without a status page is remembered, so it is not asked again
            d.trackMenu(6, 3);
            assertEquals(bad.url("/live"), ((Audio63168) d.screen).lastBadHtml);
            assertEquals("Bad radio", ScreenDriver.dialogText(R.id.title_text));
        }
    }

    /** Unlike Audio63163, this screen writes a list it has reloaded back through its manager. */
    @Test
    public void reloadedPlaylistIsSavedAgain() throws Exception {
        ScreenDriver.savePlaylist("Audio63168", "Audio63168/playlist_1", "Song", "Artist", "Album");
        try (ScreenDriver d = new ScreenDriver("Audio63168", "Nature Sounds", "")) {
            assertEquals(1, d.list().getAdapter().getItemCount());
            assertEquals(PlaylistStatus.SAVED, Audio63168_PlaylistManager.readStatus(d.screen));
        }
    }
}
