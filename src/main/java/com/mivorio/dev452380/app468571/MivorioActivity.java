package com.mivorio.dev452380.app468571;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

/**
 * Base of the audio screens: sets the screen's layout through the setContentView() hook, makes the
 * layout's toolbar the action bar, shows Up when the parent screen is reachable and returns to
 * the first parent named by getParentClassNamesArray(), and calls onDelayedAdLoad() shortly
 * after the screen is created.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private static final long AD_LOAD_DELAY_MILLISECS = 1000;

    /** Tells whether a screen can go Up to its parent. */
    static class ActivityHelper {
        /** True when the manifest names a parent for the activity; the look name does not change it. */
        boolean isParentReachable(Activity activity, String look) {
            return NavUtils.getParentActivityName(activity) != null;
        }
    }

    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Sets the screen's layout; called by onCreate before anything is looked up. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toolbar toolbar = null;
        if (isToolbarEnabled()) {
            // The layout brings its own toolbar, so the window gets none.
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
        }
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLISECS);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** The screens add their menu themselves; the base has no items of its own to add. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String[] parents = getParentClassNamesArray();
            if (parents != null && parents.length > 0) {
                try {
                    Intent intent = new Intent(this, Class.forName(parents[0]));
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                } catch (ClassNotFoundException e) {
                    return super.onOptionsItemSelected(item);
                }
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Called once, shortly after onCreate, to fill the ad container. */
    public void onDelayedAdLoad() {
    }

    /** Called with a toolbar colour and a text colour when a colour swatch is known; -1 for none. */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /** The class names of the screens Up can return to; the first is used. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();
}
