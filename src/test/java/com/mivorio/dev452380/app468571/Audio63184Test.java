package com.mivorio.dev452380.app468571;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class Audio63184Test {

    @Test
    public void playsATrackAndShowsItsTags() throws Exception {
        try (ScreenDriver d = new ScreenDriver("Audio63184", "Playlist 14", "#EXTINF:-1,Radio\n/stream\n")) {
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
            assertEquals("The second track of playlist 14.", ScreenDriver.dialogText(R.id.description_text));
        }
    }

    /** Unlike Audio63163, this screen blinks the position while playing and holds it still when paused. */
    @Test
    public void positionBlinksWhilePlayingAndStaysWhenPaused() throws Exception {
        try (ScreenDriver d = new ScreenDriver("Audio63184", "Playlist 14", "#EXTINF:-1,Radio\n/stream\n")) {
            d.play(0);
            View position = d.screen.findViewById(R.id.time_current);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.INVISIBLE, position.getVisibility());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.VISIBLE, position.getVisibility());
            d.screen.findViewById(R.id.pause).performClick();
            d.runServices();
            assertEquals(AudioService.PlaybackState.Paused, d.audioService.getPlaybackState());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            assertEquals(View.VISIBLE, position.getVisibility());
        }
    }

    /** Unlike Audio63163, this screen puts the album before the artist in the share text. */
    @Test
    public void shareTextNamesTheAlbumBeforeTheArtist() throws Exception {
        ScreenDriver.savePlaylist("Audio63184", "Audio63184/playlist_14", "Song", "Artist", "Album");
        try (ScreenDriver d = new ScreenDriver("Audio63184", "Playlist 14", "")) {
            d.trackMenu(4, 0);
            assertEquals("Listening to Song (Album, Artist)", d.sharedText());
        }
    }
}
