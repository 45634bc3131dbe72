/*
 * Initialises the authorization module under Robolectric and checks that the basic-auth flag
 * starts false. It then runs the auth check and verifies the outcome: the basic auth file is
 * written to filesDir, the flag is saved as true, and the HCI SDK is left initialised.
 */
package com.alrilio.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.sinovoice.hcicloudsdk.api.HciCloudSys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AuthorizationModuleTest {

    @Test
    public void refusedLicenceFallsBackToTheBasicAuthAndRemembersIt() {
        Context context = RuntimeEnvironment.getApplication();
        // The same preference file in which the module stores is_authorization_basic.
        SharedPreferences prefs = context.getSharedPreferences("VoiceBookSharedData", Context.MODE_PRIVATE);
        AuthorizationModule module = AuthorizationModule.getInstance();
        // null here is the success result of init; the flag is still false before the check runs.
        assertNull(module.hciCloudSysInit(context));
        assertFalse(prefs.getBoolean("is_authorization_basic", false));

        // no auth file and a refused check: the bundled basic auth is copied and the SDK restarted on it
        assertNull(module.hciCloudCheckAuth(context));
        // The copied file sits in the app's private files directory under the name HCI_BASIC_AUTH.
        assertTrue(new File(context.getFilesDir(), "HCI_BASIC_AUTH").exists());
        assertTrue(prefs.getBoolean("is_authorization_basic", false));
        // A second init reports already-initialised, which shows the SDK is running again after
        // the restart.
        assertEquals(HciCloudSys.HCI_ERR_SYS_ALREADY_INIT, HciCloudSys.hciInit("", context));
        // Released so that later tests start with the SDK uninitialised.
        module.hciCloudSysRelease();
    }
}
