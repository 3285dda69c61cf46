/*
 * Checks that the manifest's launcher entry is the main menu, that the menu lists every screen and
 * opens the tapped one, and that the options menu opens the about screen with its text rows
 * filled.
 */
package com.mivorio.dev341420.app748147;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.widget.ListView;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    @Test
    public void launcherFromManifestListsEveryScreenAndOpensTheChosenOne() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // setPackage limits resolution to this app's package, so only its own launcher activity
        // can answer.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.mivorio.dev341420.app748147");
        ResolveInfo launcher = pm.resolveActivity(main, 0);
        assertEquals(MivorioMainActivity.class.getName(), launcher.activityInfo.name);

        MivorioMainActivity activity = Robolectric.setupActivity(MivorioMainActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.screen_list);
        // 37 is the length of SCREENS in ScreensTest, where menu position i opens Audio plus
        // SCREENS[i]. Position 3 is 272474, which is why row 3 carries the Audio272474 title and
        // its click opens that class.
        assertEquals(37, list.getAdapter().getCount());
        assertEquals(activity.getString(R.string.Audio272474_activity_title), list.getAdapter().getItem(3));

        // The view is null and the position and id are both 3. The started intent is only recorded
        // by the shadow and is read back on the next line.
        list.performItemClick(null, 3, 3);
        Intent opened = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals("com.mivorio.dev341420.app748147.Audio272474", opened.getComponent().getClassName());
    }

    @Test
    public void aboutOpensFromTheOptionsMenuWithItsLinesFilled() {
        MivorioMainActivity menu = Robolectric.setupActivity(MivorioMainActivity.class);
        menu.onOptionsItemSelected(new RoboMenuItem(R.id.about));
        Intent about = Shadows.shadowOf(menu).getNextStartedActivity();
        assertEquals(MivorioAboutActivity.class.getName(), about.getComponent().getClassName());

        // The activity is built with the recorded intent so it receives what the menu sent. setup
        // takes it through create, start and resume, so the action bar and text views are filled
        // before they are read.
        MivorioAboutActivity activity = Robolectric.buildActivity(MivorioAboutActivity.class, about).setup().get();
        assertEquals("About Mivorio Audio", activity.getSupportActionBar().getTitle().toString());
        assertEquals("Version 5.1.2", ((TextView) activity.findViewById(R.id.app_version)).getText().toString());
        assertEquals("Developed by Android Publisher", ((TextView) activity.findViewById(R.id.app_developer)).getText().toString());
        assertEquals("Build 5.1.2/476", ((TextView) activity.findViewById(R.id.build_version)).getText().toString());
        assertEquals("Copyright © 2019", ((TextView) activity.findViewById(R.id.copyright)).getText().toString());
    }
}
