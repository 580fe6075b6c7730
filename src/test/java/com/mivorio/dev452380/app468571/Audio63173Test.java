package com.mivorio.dev452380.app468571;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class Audio63173Test {
    static final String P = "com.mivorio.dev452380.app468571.";

    @Test
    public void opensFromTheLauncherPlaysAndShowsTrackInfo() throws Exception {
        try (ScreenRunner<Audio63173> run = new ScreenRunner<>("63173", Audio63173_PlaylistManager.class)) {
            run.open(Audio63173.class, "Evening Radio");
            assertEquals(4, run.adapter().getItemCount());
            run.clickRow(1);
            assertEquals(AudioService.PlaybackState.Playing, run.service.getPlaybackState());
            assertEquals("Tone B", run.service.getCurrentItem().title);

            ShadowMediaMetadataRetriever.addMetadata(run.item(2).uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
            Dialog info = run.trackInfo(2);
            assertEquals("Remote one", ScreenRunner.text(info, R.id.title_text));
            assertEquals("The Band", ScreenRunner.text(info, R.id.artist_text));
            ((android.support.v7.app.AlertDialog) info).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            run.contextMenu(6, 3);
            assertEquals("Live" + ScreenRunner.NL + ScreenRunner.NL + "Artist - Song", run.screen.trackInfoTitle);
            assertTrue(run.screen.trackInfoShoutcast.contains("Listeners: 12 (9 unique)"));
        }
    }

    /** This screen gates downloads on isRemote() (the others on isDownloadable()): a remote file goes, a live stream and an asset do not. */
    @Test
    public void onlyARemoteFileIsDownloaded() throws Exception {
        try (ScreenRunner<Audio63173> run = new ScreenRunner<>("63173", Audio63173_PlaylistManager.class)) {
            run.open(Audio63173.class, "Evening Radio");
            for (int row : new int[] {0, 3, 2}) {
                RoboMenuItem download = new RoboMenuItem(row);
                download.setGroupId(12);
                run.screen.onContextItemSelected(download);
            }
            Intent sent = shadowOf(run.app).getNextStartedService();
            assertEquals(FileDownloader.class.getName(), sent.getComponent().getClassName());
            assertEquals(run.item(2).uri, sent.getStringExtra(P + "extra.FROM_URI"));
            assertNull(shadowOf(run.app).getNextStartedService());
        }
    }
}
