/*
 * Drives the launcher activity and the screens it opens under Robolectric: entries registered with
 * the package manager, the store link at the end of the list, the menu's about and settings
 * screens, a custom image view's measuring, and the Glide setup. Application and package manager
 * shadows stand in for other apps. Each test therefore first registers what should resolve, then
 * reads the next started intent to see what was launched. The settings test also hands a server
 * URL to an audio screen run through ScreenDriver.
 */
package com.mivorio.dev452380.app468571;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private static final String PKG = "com.mivorio.dev452380.app468571";
    private static final String SUBLINK = "details?id=" + PKG;

    /**
     * Clicks the list's final entry, the store link, and returns the intent that click started.
     */
    private static Intent clickLast(ListView list) {
        list.performItemClick(null, list.getCount() - 1, 0);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Registers a fake store activity that can view exactly this URI, so that with activity
     * checking on, an intent for it resolves instead of failing.
     */
    private static void handle(String uri) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "store";
        info.activityInfo.name = "store.View";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    @Test
    public void entryWithLauncherAsParentIsListedAndOpens() throws Exception {
        // A screen of this package whose parent activity is the launcher; the test expects the
        // launcher to list it under its label.
        ActivityInfo screen = new ActivityInfo();
        screen.packageName = PKG;
        screen.name = PKG + ".Screen";
        screen.nonLocalizedLabel = "A screen";
        screen.parentActivityName = MivorioMainActivity.class.getName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(screen);
        ListView list = ScreenDriver.launch();
        // Second to last, because the store link stays at the end.
        int position = list.getCount() - 2;
        assertEquals("A screen", list.getItemAtPosition(position).toString());
        list.performItemClick(null, position, 0);
        assertEquals(new ComponentName(PKG, PKG + ".Screen"),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent());
    }

    @Test
    public void menuOpensAboutWithVersionAndSettings() throws Exception {
        Activity launcher = Robolectric.buildActivity(MivorioMainActivity.class).setup().get();
        // Menu item 0 starts the about screen; the started intent is fed to a fresh activity so
        // that its views can be read.
        shadowOf(launcher).clickMenuItem(0);
        Activity about = Robolectric.buildActivity(MivorioAboutActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
        assertEquals(View.VISIBLE, about.findViewById(R.id.app_developer).getVisibility());
        assertEquals("Copyright © 2021", ((TextView) about.findViewById(R.id.copyright)).getText().toString());
        // Menu item 1 starts settings, whose preference fragment sits in the content view.
        shadowOf(launcher).clickMenuItem(1);
        MivorioSettingsActivity settings = Robolectric.buildActivity(MivorioSettingsActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        MivorioPreferencesFragment fragment = (MivorioPreferencesFragment) settings.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        // Its row shows; a value entered through the row's dialog is where the screens expand their playlists from
        RecyclerView rows = fragment.getListView();
        // A zero spec is UNSPECIFIED. Laying out at 480 by 800 makes the recycler create its row
        // views, without which getChildAt(0) would be null.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        View row = rows.getChildAt(0);
        assertEquals(settings.getString(R.string.playlist_server_url_title),
                ((TextView) row.findViewById(android.R.id.title)).getText().toString());
        try (ScreenDriver d = new ScreenDriver("Audio63163")) {
            // ScreenDriver already stored this URL in the preferences, so it is removed here. Only
            // the dialog can then put it back, and the playlist loading afterwards proves the
            // dialog saved it.
            PreferenceManager.getDefaultSharedPreferences(d.app).edit().remove(Playlist.PREF_PLAYLIST_SERVER_URL).commit();
            row.performClick();
            // Runs posted main-thread work so the preference dialog is showing before it is looked
            // up.
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(android.R.id.edit)).setText(d.server.url("/"));
            ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
            d.open();
            assertEquals(5, d.indexOf("Song"));
        }
    }

    @Test
    public void storeLinkOpensMarketElseWebPageElseAmazon() throws Exception {
        // Makes startActivity fail for an intent no activity resolves, so the link the launcher
        // ends up starting depends on which URIs handle() has registered.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With only the web page handled, the click opens the store page over http.
        handle("http://play.google.com/store/apps/" + SUBLINK);
        ListView list = ScreenDriver.launch();
        assertEquals("http://play.google.com/store/apps/" + SUBLINK, clickLast(list).getDataString());
        handle("market://" + SUBLINK);
        assertEquals("market://" + SUBLINK, clickLast(list).getDataString());
        ShadowBuild.setManufacturer("Amazon");
        handle("amzn://apps/" + PKG);
        assertEquals("amzn://apps/" + PKG, clickLast(list).getDataString());
    }

    @Test
    public void aspectRatioImageViewSizesFromDrawable() {
        GradientDrawable drawable = new GradientDrawable();
        // A 200 by 100 drawable gives a 2:1 ratio that each view below keeps.
        drawable.setSize(200, 100);
        AspectRatioImageView both = view("width|height", drawable);
        // Matching both against a 400 by 400 exact spec keeps width 400 and gives height 400 / 2 =
        // 200.
        both.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        assertEquals(400, both.getMeasuredWidth());
        assertEquals(200, both.getMeasuredHeight());
        AspectRatioImageView width = view("width", drawable);
        // Matching width: an exact 300 gives height 300 / 2 = 150.
        width.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(150, width.getMeasuredHeight());
        AspectRatioImageView height = view("height", drawable);
        // Matching height: an exact 300 gives width 300 × 2 = 600, within the 1000 at-most limit.
        height.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        assertEquals(600, height.getMeasuredWidth());
    }

    private static AspectRatioImageView view(String match, GradientDrawable drawable) {
        // The attribute set carries only the dimension to match, as layout XML would.
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.ariv_dimensionToMatch, match).build());
        view.setImageDrawable(drawable);
        return view;
    }

    @Test
    public void glideUsesGlideConfigurationsDecodeFormat() throws Exception {
        // Reads the Glide singleton's private decodeFormat field by reflection to check the format
        // the app configured.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(Glide.get(RuntimeEnvironment.getApplication())));
    }
}
