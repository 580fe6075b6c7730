package com.mivorio.dev452380.app468571;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class MivorioAboutActivity extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This sets specific color of status bar on lollipop and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // setStatusBarColor only has effect when the window draws the system bar backgrounds,
            // so this flag is added first.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }
        // The layout must be set before any findViewById call below, or every lookup returns null.
        setContentView(R.layout.about_layout);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            // setSupportActionBar has to run before getSupportActionBar so that the action bar
            // wraps this toolbar; without a toolbar, the action bar comes only from the theme and
            // may be null.
            setSupportActionBar(toolbar);
        } else {
            Log.e("MivorioAboutActivity", "Could not find toolbar in layout.");
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.invalidateOptionsMenu();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            // The title resource is a format string, and the app name is inserted into it.
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        // Populate app version
        TextView version = (TextView) findViewById(R.id.app_version);
        if (version != null) {
            // Html.fromHtml renders any markup in the formatted string instead of showing the
            // tags.
            version.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppVersion.getVersionName(this))));
        }

        // Populate developer name
        TextView developer = (TextView) findViewById(R.id.app_developer);
        if (developer != null) {
            // The bold tag is passed as a format argument and is rendered through fromHtml.
            developer.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Sample Apps</b>")));
            developer.setVisibility(View.VISIBLE);
        }

        // Populate build version
        TextView build = (TextView) findViewById(R.id.build_version);
        if (build != null) {
            build.setText(getString(R.string.about_dialog_build_version, "5.3.23/2.0"));
        }

        // Populate copyright string
        TextView copyright = (TextView) findViewById(R.id.copyright);
        if (copyright != null) {
            copyright.setText(getString(R.string.about_dialog_copyright, "2021"));
        }

        // Show analytics notice if enabled
        View analyticsNotice = findViewById(R.id.analytics_notice);
        if (analyticsNotice != null) {
            // The notice follows the consent state at creation time; GONE also frees its space in
            // the layout.
            analyticsNotice.setVisibility(AnalyticsConsent.isConsentGiven() ? View.VISIBLE : View.GONE);
        }

        // Show the separator and hide the Mivorio content
        View separator = findViewById(R.id.about_separator);
        if (separator != null) {
            separator.setVisibility(View.VISIBLE);
        }
        View aboutMivorio = findViewById(R.id.about_mivorio);
        if (aboutMivorio != null) {
            // GONE rather than INVISIBLE, so the hidden views reserve no space.
            aboutMivorio.setVisibility(View.GONE);
        }
        View logo = findViewById(R.id.mivorio_logo);
        if (logo != null) {
            logo.setVisibility(View.GONE);
        }
        View banner = findViewById(R.id.mivorio_banner);
        if (banner != null) {
            banner.setVisibility(View.GONE);
        }
        TextView customText = (TextView) findViewById(R.id.custom_text);
        if (customText != null) {
            customText.setVisibility(View.GONE);
        }
    }

    // This method is to handle the click in the toolbar, when click on Home, we call finish
    // which closes the current activity
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow enabled in onCreate; after finish the item still goes
        // to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Builds the screen title; the result is not used
        new StringBuilder("About ").append(getString(R.string.app_name));
    }

    /**
     * onStart and onStop add nothing beyond the superclass call.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
