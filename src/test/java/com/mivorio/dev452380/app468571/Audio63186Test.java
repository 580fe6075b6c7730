package com.mivorio.dev452380.app468571;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio63186Test {
    private Audio6318xHarness<Audio63186> run;

    @Before
    public void setUp() throws Exception {
        run = new Audio6318xHarness<>("Audio63186");
        run.open(Audio63186.class, R.string.Audio63186_activity_title);
    }

    @After
    public void tearDown() {
        run.close();
    }

    @Test
    public void opensFromTheLauncherPlaysAndShowsTrackInfo() throws Exception {
        run.tap("Tone B");
        assertEquals(AudioService.PlaybackState.Playing, run.audioService.getPlaybackState());
        assertEquals("Tone B", run.audioService.getCurrentItem().title);
        assertEquals("Tone B", ((TextView) run.screen.findViewById(R.id.track_title)).getText().toString());

        run.tag("Audio63186/playlist_16/tone_a.wav", "Ann Artist", "Tones", "1999");
        run.choose("Tone A", 6);
        assertEquals("Tone A", run.shown(R.id.title_text));
        assertEquals("Ann Artist", run.shown(R.id.artist_text));
        assertEquals("1999", run.shown(R.id.year_text));
        assertEquals("A short tone in A", run.shown(R.id.description_text));
        run.screen.removeDialog(2);
        run.choose("Radio", 6);
        assertEquals("Radio\n\nArtist - Song", run.shown(R.id.title_text));
    }
}
