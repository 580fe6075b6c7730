package com.mivorio.dev452380.app468571;

import static org.junit.Assert.assertEquals;

import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class Audio63183Test {

    @Test
    public void playsATrackAndShowsItsTags() throws Exception {
        try (ScreenDriver d = new ScreenDriver("Audio63183", "Playlist 13", "#EXTINF:-1,Radio\n/stream\n")) {
            ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
            ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
            d.play(1);
            assertEquals(AudioService.PlaybackState.Playing, d.audioService.getPlaybackState());
            assertEquals("Track 2", d.text(R.id.track_title));
            assertEquals(View.VISIBLE, d.screen.findViewById(R.id.pause).getVisibility());
            d.trackMenu(6, 1);
            assertEquals("Track 2", ScreenDriver.dialogText(R.id.title_text));
            assertEquals("The Artist", ScreenDriver.dialogText(R.id.artist_text));
            assertEquals("1999", ScreenDriver.dialogText(R.id.year_text));
            assertEquals("The second track of playlist 13.", ScreenDriver.dialogText(R.id.description_text));
        }
    }

    /** Unlike Audio63163, this screen puts the album before the artist in the share text. */
    @Test
    public void shareTextNamesTheAlbumBeforeTheArtist() throws Exception {
        ScreenDriver.savePlaylist("Audio63183", "Audio63183/playlist_13", "Song", "Artist", "Album");
        try (ScreenDriver d = new ScreenDriver("Audio63183", "Playlist 13", "")) {
            d.trackMenu(4, 0);
            assertEquals("Listening to Song (Album, Artist)", d.sharedText());
        }
    }
}
