/*
 * Checks playlist navigation and persistence. It covers how next and previous move through three
 * asset tracks under each repeat mode, and that shuffle visits every track once. It also checks
 * that the playlist manager service saves and reloads a playlist file, rejecting one that is too
 * old or unreadable. The manager keeps the loaded playlist and its status in static state, so the
 * tests set and clear that state around each intent they hand it directly.
 */
package com.mivorio.dev452380.app468571;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String PREFIX = "com.mivorio.dev452380.app468571.";

    /**
     * Three asset tracks a, b and c; index 1 yields b.wav, as the load test confirms.
     */
    private static Playlist threeTracks() {
        String[] files = {"a.wav", "b.wav", "c.wav"};
        return new Playlist.PlaylistBuilder("owner", "Audio63163/playlist_0").addTracks(files, files, files,
                new String[]{"asset", "asset", "asset"}).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist p = threeTracks();
        // From the last track with no repeat, a completed track stops playback, while a manual
        // skip wraps to the first.
        p.setCurrentIndex(2);
        assertFalse("a finished last track ends playback", p.next(Playlist.AdvanceReason.COMPLETED));
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());

        // When repeating one track, completion replays index 0, but a manual next still moves on.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // When repeating all, completion at index 2 wraps to 0, and previous from 0 wraps back to
        // 2.
        p.setCurrentIndex(2);
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceStartingFromTheCurrentOne() {
        Playlist p = threeTracks();
        p.setCurrentIndex(1);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffles after picking index 1. The set collects each track reached, and three distinct
        // indices show none repeats before the order runs out; next then returns false since
        // repeat is off.
        p.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
        played.add(p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
        played.add(p.getCurrentIndex());
        assertEquals(3, played.size());
        assertFalse(p.next(Playlist.AdvanceReason.COMPLETED));
    }

    @Test
    public void savedPlaylistIsLoadedOnlyUnderItsMaximumAge() throws Exception {
        // onHandleIntent is called directly because Robolectric runs no IntentService worker.
        Audio63163_PlaylistManager manager = Robolectric.buildService(Audio63163_PlaylistManager.class).create().get();
        Playlist saved = threeTracks();
        Audio63163_PlaylistManager.setLoadedPlaylist(saved);
        manager.onHandleIntent(new Intent(PREFIX + "Audio63163.PlaylistManager.action.SAVE")
                .putExtra(PREFIX + "PlaylistManager.extra.FILENAME", "Audio63163_playlist.json"));
        assertEquals(PlaylistStatus.SAVED, Audio63163_PlaylistManager.getStatus(manager));

        // Clearing the static playlist first means any playlist found afterwards can only have
        // come from the file.
        Audio63163_PlaylistManager.setLoadedPlaylist(null);
        manager.onHandleIntent(new Intent(PREFIX + "Audio63163.PlaylistManager.action.LOAD")
                .putExtra(PREFIX + "PlaylistManager.extra.FILENAME", "Audio63163_playlist.json"));
        assertEquals(PlaylistStatus.FRESH, Audio63163_PlaylistManager.getStatus(manager));
        Playlist loaded = Audio63163_PlaylistManager.getLoadedPlaylist();
        assertTrue(loaded.isSameAs(saved));
        assertEquals("b.wav", loaded.getUri(1));

        File file = manager.getFileStreamPath("Audio63163_playlist.json");
        // Backdating by 25 × 60 × 60 × 1000 = 90,000,000 ms, or 25 hours, puts the file past the
        // maximum age, so loading reports STALE and leaves nothing loaded.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 25L * 60 * 60 * 1000));
        Audio63163_PlaylistManager.setLoadedPlaylist(null);
        manager.onHandleIntent(new Intent(PREFIX + "Audio63163.PlaylistManager.action.LOAD")
                .putExtra(PREFIX + "PlaylistManager.extra.FILENAME", "Audio63163_playlist.json"));
        assertEquals(PlaylistStatus.STALE, Audio63163_PlaylistManager.getStatus(manager));
        assertEquals(null, Audio63163_PlaylistManager.getLoadedPlaylist());

        // A file cut short, or one naming a mode this version lacks, fails to load
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Half the JSON text, and a copy whose mode value is swapped for an unknown name. Writing
        // them resets the modification time to now, so age alone would not reject them.
        for (String bad : new String[] {text.substring(0, text.length() / 2), text.replace("SEQUENTIAL", "RANDOM")}) {
            Files.write(file.toPath(), bad.getBytes(StandardCharsets.UTF_8));
            manager.onHandleIntent(new Intent(PREFIX + "Audio63163.PlaylistManager.action.LOAD")
                    .putExtra(PREFIX + "PlaylistManager.extra.FILENAME", "Audio63163_playlist.json"));
            assertEquals(PlaylistStatus.ERROR_LOADING, Audio63163_PlaylistManager.getStatus(manager));
        }
    }
}
