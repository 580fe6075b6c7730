package com.mivorio.dev452380.app468571;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio63188Test {
    private Audio6318xHarness<Audio63188> run;

    @Before
    public void setUp() throws Exception {
        run = new Audio6318xHarness<>("Audio63188");
    }

    @After
    public void tearDown() {
        run.close();
    }

    @Test
    public void opensFromTheLauncherPlaysAndShowsTrackInfo() throws Exception {
        run.open(Audio63188.class, R.string.Audio63188_activity_title);
        run.tap("Tone B");
        assertEquals(AudioService.PlaybackState.Playing, run.audioService.getPlaybackState());
        assertEquals("Tone B", run.audioService.getCurrentItem().title);
        assertEquals("Tone B", ((TextView) run.screen.findViewById(R.id.track_title)).getText().toString());

        run.tag("Audio63188/playlist_18/tone_a.wav", "Ann Artist", "Tones", "1999");
        run.choose("Tone A", 6);
        assertEquals("Tone A", run.shown(R.id.title_text));
        assertEquals("Ann Artist", run.shown(R.id.artist_text));
        assertEquals("1999", run.shown(R.id.year_text));
        assertEquals("A short tone in A", run.shown(R.id.description_text));
        run.screen.removeDialog(2);
        run.choose("Radio", 6);
        assertEquals("Radio\n\nArtist - Song", run.shown(R.id.title_text));
    }

    /** This screen's share text puts the tags in its own order. */
    @Test
    public void shareTextListsTheTagsInThisScreensOrder() throws Exception {
        run.saveTaggedSong("Audio63188", "Audio63188/playlist_18");
        run.open(Audio63188.class, R.string.Audio63188_activity_title);
        run.choose("Song", 4);
        Intent sent = shadowOf(run.app).getNextStartedActivity();
        assertEquals(run.app.getString(R.string.listening_to, "Song (Live, 1999, Rock) " + run.server.url("/song.wav")),
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
