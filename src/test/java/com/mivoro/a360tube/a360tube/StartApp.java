package com.mivoro.a360tube.a360tube;

import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric, its host here (see the README): opens MainActivity through the
 * real manifest and resources, takes it to resumed and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Asserts nothing: it fails only if startup throws, and otherwise prints the title and drawer.
     */
    @Test
    public void start() {
        // A device always has an ANDROID_ID; Robolectric leaves it unset.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "0123456789abcdef");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        System.out.println("Title: " + activity.getTitle());
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // size() counts hidden items too; only the visible ones are printed.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                System.out.println("Drawer: " + item.getTitle());
            }
        }
    }
}
