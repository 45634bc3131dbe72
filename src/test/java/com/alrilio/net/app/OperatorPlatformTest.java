package com.alrilio.net.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.alrilio.net.txprotocol.HttpConstants;
import com.alrilio.net.txprotocol.XmlColumnSet;
import com.alrilio.net.utils.ShakeHandColumnParser;
import com.alrilio.voicebook.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedLooper;

import java.util.UUID;
import java.util.function.BooleanSupplier;

import standin.StandInServers;

/** The operator platform jobs against the stand-in at operator.example. */
@RunWith(RobolectricTestRunner.class)
public class OperatorPlatformTest {
    private static final String COLUMN_URL = "http://operator.example/OperPlat/ChannelList/TXAndroid/";

    private Application app;

    @Before
    public void setUp() throws Exception {
        StandInServers.start();
        app = RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the code's own callback has set the condition, at most 10 s. */
    static void waitFor(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            ((ShadowPausedLooper) Shadow.extract(Looper.getMainLooper())).poll(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Shakes hands as the app does; returns the connection once it has answered, its error in error[0]. */
    static HttpShakeHandConnection shakeHands(Context context, final String[] error) {
        final boolean[] done = {false};
        HttpShakeHandConnection connection = new HttpShakeHandConnection(context) {
            @Override
            protected void OnSuccess() {
                done[0] = true;
            }

            @Override
            protected void OnError(int errorCode, String errorMessage) {
                error[0] = errorMessage;
                done[0] = true;
            }
        };
        connection.connection();
        waitFor(() -> done[0]);
        return connection;
    }

    private SharedPreferences account() {
        return app.getSharedPreferences("AndroidAccountInfo", Context.MODE_PRIVATE);
    }

    @Test
    public void shakeHandsStoresTheAccountAndFindsTheAutoRollColumn() {
        HttpShakeHandConnection connection = shakeHands(app, new String[1]);

        assertEquals("NEW_USER", connection.getShakeResSet().getResCode());
        assertEquals(connection.getShakeResSet().getUserID(), account().getString("UserID", null));
        assertEquals(connection.getShakeResSet().getPassword(), account().getString("Password", null));
        XmlColumnSet column = new ShakeHandColumnParser(connection.getShakeResSet()).parse("AutoRoll");
        assertEquals("AutoRoll", column.getColumnName());
        assertEquals(COLUMN_URL, column.getColumnURL());
    }

    @Test
    public void thePlatformRecognisesAKnownUser() {
        String imsi = UUID.randomUUID().toString();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId(imsi);
        shakeHands(app, new String[1]);
        String userId = account().getString("UserID", null);

        // the saved account goes with the next shake
        assertEquals("SUCCESS", shakeHands(app, new String[1]).getShakeResSet().getResCode());
        // the account lost (a new install), the phone is still known
        account().edit().clear().commit();
        assertEquals("EXIST_USER", shakeHands(app, new String[1]).getShakeResSet().getResCode());
        assertEquals(userId, account().getString("UserID", null));
        // an account the platform does not know is dropped and a new one issued
        account().edit().putString("UserID", "nobody").putString("Password", "x").commit();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId(null);
        assertEquals("NEW_USER", shakeHands(app, new String[1]).getShakeResSet().getResCode());
        assertTrue(account().getString("UserID", null).matches("u\\d+"));
    }

    @Test
    public void webActivityLoadsThePageWithThePlatformsCookies() {
        shakeHands(app, new String[1]);
        String url = "http://operator.example/OperPlat/Page/3";

        WebActivity activity = Robolectric.buildActivity(WebActivity.class,
                new Intent(app, WebActivity.class).putExtra("URL", url)).setup().get();

        ViewGroup frame = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url, shadowOf((WebView) frame.getChildAt(0)).getLastLoadedUrl());
        String session = HttpConstants.mapCookie.get("OperSession");
        assertNotNull(session);
        assertTrue(CookieManager.getInstance().getCookie(url).contains("OperSession=" + session));
    }
}
