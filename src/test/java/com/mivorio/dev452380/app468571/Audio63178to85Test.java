package com.mivorio.dev452380.app468571;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Where Audio63178, Audio63183..Audio63185 differ from Audio63163 (open, play and track info: AudioScreensTest). */
@RunWith(RobolectricTestRunner.class)
public class Audio63178to85Test {

    /** Unlike Audio63163, Audio63184 blinks the position while playing and holds it still when paused. */
    @Test
    public void audio63184BlinksThePositionWhilePlayingAndNotWhenPaused() throws Exception {
        try (ScreenDriver d = new ScreenDriver("Audio63184")) {
            d.open();
            d.tap("Track 1");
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

    /** Unlike Audio63163, Audio63183 and Audio63184 put the album before the artist in the share text. */
    @Test
    public void shareTextNamesTheAlbumBeforeTheArtist() throws Exception {
        for (String name : new String[] {"Audio63183", "Audio63184"}) {
            try (ScreenDriver d = new ScreenDriver(name)) {
                d.saveSong(name + "/playlist_" + name.substring(8));
                d.open();
                d.choose("Song", 4);
                assertEquals(name, "Listening to Song (Live, Rock, 1999) " + d.server.url("/song.wav"), d.sharedText());
            }
        }
    }
}
