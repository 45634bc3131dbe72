/*
 * Resolves the launcher activity from the manifest by its MAIN and LAUNCHER intent and starts it
 * under Robolectric. It then checks that the activity's TabHost carries the shelf, store and
 * settings screens under tags 0 to 2, with tab 0 current and no dialog shown. DBHelper is
 * destroyed first, so the launch runs as a first run. The shelf is then built with the tab
 * activity as its parent. Its grid and the history_reading table must both show the one bundled
 * book, whose text and cover are written under alrilio/VoiceBook on the SD card.
 */
package com.alrilio.voicebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TabHost;
import android.widget.TextView;

import com.alrilio.utils.Utils;
import com.alrilio.voicebook.utils.DBHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

import standin.StandInServers;

/**
 * The start (README): the manifest's launcher activity comes up with its three tabs, the stand-ins
 * running; the first run creates the database and puts the bundled book on the shelf.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherOpensWithShelfStoreAndSettingsTabs() throws Exception {
        StandInServers.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers block figures for the storage root so that space queries made during the
        // launch have numbers to read.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 100, 100);
        // Drops any helper left from earlier, so that the launch opens the database as a first run
        // and adds the bundled book.
        DBHelper.destroy();
        // Setting the package limits resolution to this app's launcher, so the test follows
        // whichever class the manifest names.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        assertNotNull(launcher);

        // The class is loaded by name because only the manifest decides it; setup() carries the
        // activity through create, start and resume.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
        // Runs the tasks posted during the launch before the tabs are read.
        shadowOf(Looper.getMainLooper()).idle();

        TabHost tabs = ((android.app.TabActivity) activity).getTabHost();
        String[] screens = {"VoiceBookActivity", "tianyi.ChannelActivity", "SettingActivity"};
        for (int tab = 0; tab < screens.length; tab++) {
            // Tags are the tab indexes as strings, and each spec's content is an intent naming one
            // screen class.
            TabHost.TabSpec spec = shadowOf(tabs).getSpecByTag(String.valueOf(tab));
            assertEquals("com.alrilio.voicebook." + screens[tab],
                    shadowOf(spec).getContentAsIntent().getComponent().getClassName());
        }
        assertEquals("0", tabs.getCurrentTabTag());
        assertNull(ShadowDialog.getLatestDialog());

        // The first run created the database with the bundled book, which the shelf tab shows.
        ActivityController<VoiceBookActivity> shelf = Robolectric.buildActivity(VoiceBookActivity.class);
        // Robolectric's TabHost starts no tab activity, so the shelf is built here and given its
        // parent before setup.
        shadowOf(shelf.get()).setParent(activity);
        GridView grid = (GridView) shelf.setup().get().findViewById(R.id.id_main_grid_view);
        View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals("纸风筝", ((TextView) cell.findViewById(R.id.id_tv_book_title)).getText().toString());
        String sd = Utils.getSDcardPath() + "/alrilio/VoiceBook/";
        Cursor c = DBHelper.query(DBHelper.TABLE_HISTORY_READING, null, null, null, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToNext();
        // file_path holds the full path; text_length must equal that file's size in bytes.
        File book = new File(c.getString(c.getColumnIndex("file_path")));
        assertEquals(new File(sd + "netbook/纸风筝.txt"), book);
        assertTrue(book.length() > 0);
        assertEquals(book.length(), c.getLong(c.getColumnIndex("text_length")));
        assertEquals(sd + "cache/img/纸风筝.jpg", c.getString(c.getColumnIndex("image_path")));
        assertTrue(new File(sd + "cache/img/纸风筝.jpg").isFile());
        c.close();
    }

    @After
    public void closeDatabase() {
        // Destroying the helper after each test keeps the first-run assumption true for the next
        // one.
        DBHelper.destroy();
    }
}
