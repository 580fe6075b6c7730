package com.mivorio.dev452380.app468571;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Where Audio63173..Audio63177 differ from Audio63163 (open, play and track info: AudioScreensTest). */
@RunWith(RobolectricTestRunner.class)
public class Audio63173to77Test {

    /**
     * Audio63173 gates downloads on isRemote() and not live (the others on isDownloadable()): a remote
     * file chosen from the track menu goes; a live stream and an asset offer no download.
     */
    @Test
    public void audio63173DownloadsOnlyARemoteFile() throws Exception {
        try (ScreenDriver d = new ScreenDriver("Audio63173")) {
            d.open();
            d.choose("Song", 12);
            Intent sent = shadowOf(d.app).getNextStartedService();
            assertEquals(FileDownloader.class.getName(), sent.getComponent().getClassName());
            assertEquals(d.server.url("/song.wav"), sent.getStringExtra(FileDownloader.EXTRA_FROM_URI));
            assertFalse(d.groups("Tone A").contains(12));
            assertFalse(d.groups("Radio").contains(12));
        }
    }

    /** Audio63174's manager loads back the list saved on leaving; only a failed or cancelled load is dropped. */
    @Test
    public void audio63174LoadsTheListSavedOnLeavingBackWithoutNetwork() throws Exception {
        try (ScreenDriver d = new ScreenDriver("Audio63174")) {
            d.open();
            d.controller.pause().stop().destroy();
            d.runServices();
            assertEquals(PlaylistStatus.SAVED, Audio63174_PlaylistManager.readStatus(d.app));
            d.server.close();
            d.open();
            assertEquals(5, d.list().getAdapter().getItemCount());
            assertEquals("Song", d.item(4).title);
        }
    }

    /**
     * Their own callback classes end a track-info request: an asset that cannot be opened shows the
     * item's own title and description; a request with no pending item closes with a toast.
     */
    @Test
    public void trackInfoFallsBackToTheItemOrAToast() throws Exception {
        for (String name : new String[] {"Audio63174", "Audio63176", "Audio63177"}) {
            try (ScreenDriver d = new ScreenDriver(name)) {
                Activity screen = d.open();
                d.item(0).uri = "missing.wav";
                d.choose("Tone A", 6);
                assertEquals(name, "Tone A", ScreenDriver.shown(R.id.title_text));
                assertEquals("A short tone in A", ScreenDriver.shown(R.id.description_text));
                assertNull(ScreenDriver.shown(R.id.artist_text));
                screen.showDialog(3);
                d.runServices();
                assertEquals(d.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            }
        }
    }
}
