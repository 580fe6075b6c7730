package com.mivorio.dev452380.app468571;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class Audio63174Test {

    @Test
    public void opensFromTheLauncherPlaysAndShowsTrackInfo() throws Exception {
        try (ScreenRunner<Audio63174> run = new ScreenRunner<>("63174", Audio63174_PlaylistManager.class)) {
            run.open(Audio63174.class, "Morning Mix");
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

    /** This screen's manager once dropped every list it loaded (isFinished() where a failed load is meant). */
    @Test
    public void theListSavedOnLeavingIsLoadedBackWithoutNetwork() throws Exception {
        try (ScreenRunner<Audio63174> run = new ScreenRunner<>("63174", Audio63174_PlaylistManager.class)) {
            run.open(Audio63174.class, "Morning Mix");
            run.controller.pause().stop().destroy();
            run.pump();
            assertEquals(PlaylistStatus.SAVED, Audio63174_PlaylistManager.readStatus(run.app));
            run.server.close();
            run.open(Audio63174.class, "Morning Mix");
            assertEquals(4, run.adapter().getItemCount());
            assertEquals("Live", run.item(3).title);
        }
    }

    /** Its dialog-3 code once handled these inline; now its own callback classes do. */
    @Test
    public void trackInfoFallsBackToTheItemOrAToast() throws Exception {
        try (ScreenRunner<Audio63174> run = new ScreenRunner<>("63174", Audio63174_PlaylistManager.class)) {
            run.open(Audio63174.class, "Morning Mix");
            run.checkTrackInfoFallbacks();
        }
    }
}
