/*
 * Builds the launcher's rows once, in onCreate, from the package's declared activities whose
 * parent is this class. classNames and the adapter's titles are filled in the same loop, so a
 * row's position is also its index into classNames. Rows past the end of classNames open the store
 * page through Googleplay_1617388519_92f5808676.
 */
package com.mivorio.dev452380.app468571;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: lists every activity the manifest declares with this activity as its parent, by
 * label and in manifest order, then the store link. Its options menu opens About and the settings.
 */
public class MivorioMainActivity extends AppCompatActivity {

    /**
     * Index i is the class opened by row i; any position at or beyond its size is the store row.
     */
    private final List<String> classNames = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<CharSequence> titles = new ArrayList<>();
        try {
            PackageManager pm = getPackageManager();
            // getClass().getName() is the runtime class, so a subclass would list the activities
            // that name the subclass as parent.
            for (ActivityInfo info : pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                if (getClass().getName().equals(info.parentActivityName)) {
                    classNames.add(info.name);
                    titles.add(info.loadLabel(pm));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The package being read is this app's own, so its absence is not handled and creation
            // fails unchecked.
            throw new IllegalStateException(e);
        }
        // Added after the loop so the store row is always last, at position classNames.size().
        titles.add(getString(R.string.store_link));
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position < classNames.size()) {
                    startActivity(new Intent().setClassName(MivorioMainActivity.this, classNames.get(position)));
                } else {
                    new Googleplay_1617388519_92f5808676().runIntent(MivorioMainActivity.this);
                }
            }
        });
        setContentView(list);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids matter: onOptionsItemSelected opens About for id 0 and Settings for any other
        // id.
        menu.add(0, 0, 0, getString(R.string.about_dialog_title, getString(R.string.app_name)));
        menu.add(0, 1, 0, R.string.settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        startActivity(new Intent(this, item.getItemId() == 0 ? MivorioAboutActivity.class : MivorioSettingsActivity.class));
        return true;
    }
}
