package com.alrilio.auth;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The speech start-up: the licence is refused, so the module falls back to the basic mode. */
@RunWith(RobolectricTestRunner.class)
public class AuthorizationModuleTest {
    @Test
    public void refusedLicenceFallsBackToBasicAuth() {
        Context context = RuntimeEnvironment.getApplication();

        assertNull(AuthorizationModule.getInstance().hciCloudSysInit(context));
        AuthorizationModule.getInstance().hciCloudCheckAuth(context);

        assertTrue(new File(context.getFilesDir(), "HCI_BASIC_AUTH").isFile());
        assertTrue(context.getSharedPreferences("VoiceBookSharedData", Context.MODE_PRIVATE)
                .getBoolean("is_authorization_basic", false));
    }
}
