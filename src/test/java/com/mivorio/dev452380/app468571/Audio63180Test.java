package com.mivorio.dev452380.app468571;

import static org.junit.Assert.assertEquals;

import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class Audio63180Test {

    @Test
    public void playsATrackAndShowsItsTags() throws Exception {
        try (ScreenDriver d = new ScreenDriver("Audio63180", "Playlist 11", "#EXTINF:-1,Radio\n/stream\n")) {
            ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "An Artist");
            ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
            d.play(1);
            assertEquals(AudioService.PlaybackState.Playing, d.audioService.getPlaybackState());
            assertEquals("Track 2", d.text(R.id.track_title));
            assertEquals(View.VISIBLE, d.screen.findViewById(R.id.pause).getVisibility());
            d.trackMenu(6, 1);
            assertEquals("Track 2", ScreenDriver.dialogText(R.id.title_text));
            assertEquals("An Artist", ScreenDriver.dialogText(R.id.artist_text));
            assertEquals("2001", ScreenDriver.dialogText(R.id.year_text));
            assertEquals("The second track of playlist 11.", ScreenDriver.dialogText(R.id.description_text));
        }
    }
}
