package com.mivorio.dev452380.app468571;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as a launcher would (MAIN/LAUNCHER from the manifest, see ScreenDriver.launch) and prints the entries it lists. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ListView list = ScreenDriver.launch();
        System.out.println("Launcher entries:");
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  " + list.getItemAtPosition(i));
        }
        assertEquals("Get it on Google Play", list.getItemAtPosition(list.getCount() - 1).toString());
    }
}
