package com.alrilio.voicebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import standin.StandInServers;

/** The start (README): the manifest's launcher activity comes up with its three tabs, the stand-ins running. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherOpensWithShelfStoreAndSettingsTabs() throws Exception {
        StandInServers.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        assertNotNull(launcher);

        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        TabHost tabs = ((android.app.TabActivity) activity).getTabHost();
        String[] screens = {"VoiceBookActivity", "tianyi.ChannelActivity", "SettingActivity"};
        for (int tab = 0; tab < screens.length; tab++) {
            TabHost.TabSpec spec = shadowOf(tabs).getSpecByTag(String.valueOf(tab));
            assertEquals("com.alrilio.voicebook." + screens[tab],
                    shadowOf(spec).getContentAsIntent().getComponent().getClassName());
        }
        assertEquals("0", tabs.getCurrentTabTag());
    }
}
