package com.mivorio.dev452380.app468571;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Where Audio63173..Audio63177 differ from Audio63163 (open, play and track info: AudioScreensTest). */
@RunWith(RobolectricTestRunner.class)
public class Audio63173to77Test {

    /** Audio63173 gates downloads on isRemote() (the others on isDownloadable()): a remote file goes, a live stream and an asset do not. */
    @Test
    public void audio63173DownloadsOnlyARemoteFile() throws Exception {
        try (ScreenDriver d = new ScreenDriver("Audio63173")) {
            Activity screen = d.open();
            for (String title : new String[] {"Tone A", "Radio", "Song"}) {
                RoboMenuItem download = new RoboMenuItem(d.indexOf(title));
                download.setGroupId(12);
                screen.onContextItemSelected(download);
            }
            Intent sent = shadowOf(d.app).getNextStartedService();
            assertEquals(FileDownloader.class.getName(), sent.getComponent().getClassName());
            assertEquals(d.server.url("/song.wav"), sent.getStringExtra(FileDownloader.EXTRA_FROM_URI));
            assertNull(shadowOf(d.app).getNextStartedService());
        }
    }

    /** Audio63174's manager once dropped every list it loaded (isFinished() where a failed load is meant). */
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
     * Their dialog-3 code once handled these inline; now their own callback classes do: an asset that
     * cannot be opened shows the item's own title and description; a request with no pending item
     * closes with a toast.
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
