package com.mivorio.dev452380.app468571;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.Collection;

/**
 * Every audio screen, opened from the launcher: its list holds its own tracks and the served ones, a
 * tap plays a track, and its own track-info callback classes show the tags of that track's asset, a
 * remote file's tags, a live stream's status page, and a bad stream that is not asked again; Up
 * returns to the launcher. Its shuffle and repeat indicators are tinted apart when on and off.
 * Leaving it at once releases the services it asked to bind.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreensTest {
    private final String name;

    public AudioScreensTest(String name) {
        this.name = name;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Audio63163"}, {"Audio63168"}, {"Audio63170"}, {"Audio63171"}, {"Audio63172"},
                {"Audio63173"}, {"Audio63174"}, {"Audio63176"}, {"Audio63177"}, {"Audio63178"}, {"Audio63179"}, {"Audio63180"},
                {"Audio63182"}, {"Audio63183"}, {"Audio63184"}, {"Audio63185"}, {"Audio63186"}, {"Audio63187"}, {"Audio63188"},
                {"Audio63189"}});
    }

    private String[] array(Resources res, String suffix) {
        return res.getStringArray(res.getIdentifier(name + suffix, "array", getClass().getPackage().getName()));
    }

    @Test
    public void opensPlaysAndShowsTrackInfo() throws Exception {
        try (ScreenDriver d = new ScreenDriver(name)) {
            Activity screen = d.open();
            assertEquals(name, screen.getClass().getSimpleName());
            String[] titles = array(screen.getResources(), "_track_titles");
            String[] descriptions = array(screen.getResources(), "_track_descriptions");
            assertEquals("its tracks, the playlist entry expanded", titles.length + 2, d.list().getAdapter().getItemCount());

            d.tap(titles[1]);
            assertEquals(AudioService.PlaybackState.Playing, d.audioService.getPlaybackState());
            assertEquals(titles[1], d.audioService.getCurrentItem().title);
            assertEquals(titles[1], d.text(R.id.track_title));
            assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

            String asset = d.audioService.getPlaylist().folder + "/" + array(screen.getResources(), "_track_files")[1];
            try (AssetFileDescriptor afd = screen.getAssets().openFd(asset)) {
                DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
            }
            d.choose(titles[1], 6);
            assertEquals(titles[1], ScreenDriver.shown(R.id.title_text));
            assertEquals("The Artist", ScreenDriver.shown(R.id.artist_text));
            assertEquals("Tones", ScreenDriver.shown(R.id.album_text));
            assertEquals("1999", ScreenDriver.shown(R.id.year_text));
            assertEquals(descriptions[1], ScreenDriver.shown(R.id.description_text));
            // Robolectric prepares a managed dialog only when it creates it
            screen.removeDialog(2);
            ShadowMediaMetadataRetriever.addMetadata(d.server.url("/song.wav"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
            d.choose("Song", 6);
            assertEquals("Song", ScreenDriver.shown(R.id.title_text));
            assertEquals("The Band", ScreenDriver.shown(R.id.artist_text));
            screen.removeDialog(2);
            d.choose("Radio", 6);
            assertEquals("Radio\n\nArtist - Song", ScreenDriver.shown(R.id.title_text));
            assertTrue(ScreenDriver.shown(R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));
            for (int i = 0; i < 2; i++) {
                screen.removeDialog(2);
                d.choose("Bad radio", 6);
                assertEquals("Bad radio", ScreenDriver.shown(R.id.title_text));
                assertNull(ScreenDriver.shown(R.id.shoutcast_text));
                assertEquals(1, d.badRequests.get());
            }

            shadowOf(screen).clickMenuItem(android.R.id.home);
            assertEquals(MivorioMainActivity.class.getName(), shadowOf(d.app).getNextStartedActivity().getComponent().getClassName());
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void leavingBeforeTheServicesConnectReleasesTheirBindings() throws Exception {
        try (ScreenDriver d = new ScreenDriver(name)) {
            Robolectric.buildActivity(Class.forName(ScreenDriver.P + name).asSubclass(Activity.class)).create().start().stop();
            assertTrue(shadowOf(d.app).getBoundServiceConnections().isEmpty());
        }
    }

    @Test
    public void shuffleAndRepeatIndicatorsShowOnAndOffApart() throws Exception {
        try (ScreenDriver d = new ScreenDriver(name)) {
            Activity screen = d.open();
            ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
            ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
            shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
            shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
            ColorFilter shuffleOff = shuffle.getColorFilter();
            ColorFilter repeatOff = repeat.getColorFilter();
            shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
            shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
            assertNotEquals(shuffleOff, shuffle.getColorFilter());
            assertNotEquals(repeatOff, repeat.getColorFilter());
        }
    }
}
