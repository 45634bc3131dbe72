/*
 * Runs the operator platform flows under Robolectric against StandInServers. shakeHands drives
 * HttpShakeHandConnection and blocks on MainLooperWait.await until its success or error callback
 * has run. The account the connection saves lands in the "AndroidAccountInfo" preferences, and
 * later shakes read it from there. Tests then take the AutoRoll column from the shake reply and
 * open ChannelEnableActivity with it. They tap a row's button, answer OK in the dialog, and wait
 * for the toast carrying the platform's answer. Every test that needs an account or session shakes
 * hands first.
 */
package com.alrilio.net.app;

import static com.alrilio.MainLooperWait.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alrilio.ToastWithView;
import com.alrilio.net.txprotocol.HttpConstants;
import com.alrilio.net.txprotocol.XmlColumnSet;
import com.alrilio.net.txprotocol.XmlShakeResHandler;
import com.alrilio.net.utils.ShakeHandColumnParser;
import com.alrilio.net.utils.XmlSaxParser;
import com.alrilio.voicebook.R;
import com.umeng.analytics.MobclickAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

import standin.StandInServers;

/** The operator platform jobs against the stand-in at operator.example. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ToastWithView.class)
public class OperatorPlatformTest {
    /**
     * The column URL the shake reply must carry for AutoRoll; it is compared exactly, trailing
     * slash included.
     */
    private static final String COLUMN_URL = "http://operator.example/OperPlat/ChannelList/TXAndroid/";

    private Application app;

    @Before
    public void setUp() throws Exception {
        // Started before every test, since each flow below talks to these servers over HTTP.
        StandInServers.start();
        app = RuntimeEnvironment.getApplication();
    }

    /** Shakes hands as the app does; returns the connection once it has answered, its error in error[0]. */
    static HttpShakeHandConnection shakeHands(Context context, final String[] error) {
        // A one-element array lets the anonymous callbacks set the flag; the condition handed to
        // await reads it.
        final boolean[] done = {false};
        HttpShakeHandConnection connection = new HttpShakeHandConnection(context) {
            @Override
            protected void OnSuccess() {
                done[0] = true;
            }

            @Override
            protected void OnError(int errorCode, String errorMessage) {
                // The message is stored before done is set, so a caller reading error[0] after
                // await sees it.
                error[0] = errorMessage;
                done[0] = true;
            }
        };
        // The result comes through OnSuccess or OnError rather than from connection(), so the
        // method waits on done before returning.
        connection.connection();
        await(() -> done[0]);
        return connection;
    }

    private SharedPreferences account() {
        // The same file and "UserID"/"Password" keys the connection writes the account into, as
        // the assertions below show.
        return app.getSharedPreferences("AndroidAccountInfo", Context.MODE_PRIVATE);
    }

    @Test
    public void shakeHandsStoresTheAccountAndFindsTheAutoRollColumn() {
        HttpShakeHandConnection connection = shakeHands(app, new String[1]);

        // With no account saved, the platform answers NEW_USER and issues credentials, and those
        // must also be persisted locally.
        assertEquals("NEW_USER", connection.getShakeResSet().getResCode());
        assertEquals(connection.getShakeResSet().getUserID(), account().getString("UserID", null));
        assertEquals(connection.getShakeResSet().getPassword(), account().getString("Password", null));
        XmlColumnSet column = new ShakeHandColumnParser(connection.getShakeResSet()).parse("AutoRoll");
        assertEquals("AutoRoll", column.getColumnName());
        assertEquals(COLUMN_URL, column.getColumnURL());
    }

    @Test
    public void thePlatformRecognisesAKnownUser() {
        // A random subscriber id keeps this phone unknown to the platform, whatever earlier tests
        // did.
        String imsi = UUID.randomUUID().toString();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId(imsi);
        shakeHands(app, new String[1]);
        String userId = account().getString("UserID", null);

        // the saved account goes with the next shake
        assertEquals("SUCCESS", shakeHands(app, new String[1]).getShakeResSet().getResCode());
        // the account lost (a new install), the phone is still known
        account().edit().clear().commit();
        // With the preferences cleared, only the subscriber id identifies the phone, so the
        // platform returns the earlier UserID and the connection saves it again.
        assertEquals("EXIST_USER", shakeHands(app, new String[1]).getShakeResSet().getResCode());
        assertEquals(userId, account().getString("UserID", null));
        // an account the platform does not know is dropped and a new one issued
        account().edit().putString("UserID", "nobody").putString("Password", "x").commit();
        // Clearing the subscriber id leaves the bogus account as the only identity, so it is
        // replaced by a fresh account of the form u plus digits.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId(null);
        assertEquals("NEW_USER", shakeHands(app, new String[1]).getShakeResSet().getResCode());
        assertTrue(account().getString("UserID", null).matches("u\\d+"));
    }

    @Test
    public void aReplyParsedFromItsUrlIsRead() {
        // This constructor takes a URL and fetches the reply itself, unlike the stream form.
        XmlShakeResHandler handler = (XmlShakeResHandler) new XmlSaxParser("http://operator.example",
                new XmlShakeResHandler()).getXMLHandler();
        assertEquals("NEW_USER", handler.getShakeResSet().getResCode());
    }

    private ChannelEnableActivity open(XmlColumnSet column) {
        // setup() takes the activity through create, start and resume, which starts the list load.
        return Robolectric.buildActivity(ChannelEnableActivity.class,
                new Intent(app, ChannelEnableActivity.class).putExtra("ColumnSet", column)).setup().get();
    }

    private static ListView listed(ChannelEnableActivity activity) {
        final ListView list = (ListView) activity.findViewById(R.id.id_list_autoroll);
        // The test treats a non-null adapter as the sign that the list has loaded.
        await(() -> list.getAdapter() != null);
        return list;
    }

    /** Taps the row's button, checks the question and answers OK. */
    private static void confirm(View row, String question) {
        row.findViewById(R.id.channel_item_setting).performClick();
        // The latest dialog is taken to be the one this click opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(question, shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Waits for the platform's answer shown as a toast. */
    private static void answered(final String answer) {
        // Polls until the newest toast reads exactly the answer; an older toast with other text
        // does not satisfy it.
        await(() -> answer.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void channelListEnablesAndDisablesAfterAskingAndOpensThePageOnRedirect() {
        XmlColumnSet column = new ShakeHandColumnParser(shakeHands(app, new String[1]).getShakeResSet()).parse("AutoRoll");
        ChannelEnableActivity activity = open(column);
        ListView list = listed(activity);

        // Three channels are listed: row 1 toggles directly, and row 2 must be ordered on a web
        // page.
        assertEquals(3, list.getAdapter().getCount());
        // The same row view is checked after each answer, so its button text must change in place.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("排行榜", ((TextView) row.findViewById(R.id.channel_item_name)).getText().toString());
        Button setting = (Button) row.findViewById(R.id.channel_item_setting);
        assertEquals("开通", setting.getText().toString());
        confirm(row, "排行榜：每天推送畅销书排行，确定要更改吗？");
        answered("排行榜开通成功");
        // After a successful enable the button offers the opposite action, and it flips back after
        // a disable.
        assertEquals("关闭", setting.getText().toString());
        confirm(row, "排行榜：每天推送畅销书排行，确定要更改吗？");
        answered("排行榜关闭成功");
        assertEquals("开通", setting.getText().toString());

        // enabling this one needs the platform's web page
        confirm(list.getAdapter().getView(2, null, list), "包月书库需在网页上订购，确定要更改吗？");
        // Instead of a toast, this answer starts WebActivity with the page address in the "URL"
        // extra.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://operator.example/OperPlat/Page/3", page.getStringExtra("URL"));
    }

    @Test
    public void aStaleListTakesThePlatformsState() {
        XmlColumnSet column = new ShakeHandColumnParser(shakeHands(app, new String[1]).getShakeResSet()).parse("AutoRoll");
        // Two screens load the same list, so enabling from the second leaves the first showing the
        // old state.
        ListView stale = listed(open(column));
        ListView fresh = listed(open(column));
        confirm(fresh.getAdapter().getView(1, null, fresh), "排行榜：每天推送畅销书排行，确定要更改吗？");
        answered("排行榜开通成功");

        View row = stale.getAdapter().getView(1, null, stale);
        confirm(row, "排行榜：每天推送畅销书排行，确定要更改吗？");
        // The platform reports the channel as already on. The stale row then adopts the platform's
        // state instead of toggling again.
        answered("排行榜已经开通");
        assertEquals("关闭", ((Button) row.findViewById(R.id.channel_item_setting)).getText().toString());
    }

    private void assertListFails(String columnUrl, int message) {
        // The column is built by hand so that its URL alone causes the failure.
        XmlColumnSet column = new XmlColumnSet();
        column.setColumnName("AutoRoll");
        column.setColumnURL(columnUrl);
        final ChannelEnableActivity activity = open(column);
        // A failed list load finishes the activity, and the last toast holds the failure text.
        await(activity::isFinishing);
        assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failuresShowTheirMessage() throws Throwable {
        // Shaking first means an account exists, leaving the URL as the only cause of each
        // failure.
        shakeHands(app, new String[1]);
        // a bad status
        assertListFails("http://operator.example/OperPlat/ChannelList/None/", R.string.bad_requset);
        // a 200 answer that is not the platform's XML
        assertListFails("http://operator.example/OperPlat/Page/1", R.string.xml_error);
        // the platform down
        StandInServers.whileDown(() -> {
            // Inside whileDown the servers are unreachable, so the shake fails and OnError
            // receives the no-network text.
            String[] error = new String[1];
            shakeHands(app, error);
            assertEquals(app.getString(R.string.no_network), error[0]);
        });
    }

    /** Counts the analytics sessions a screen reports open: resumes less pauses. */
    @Implements(MobclickAgent.class)
    public static class ShadowMobclickAgent {
        /**
         * Static, so the count persists across activity instances; tests compare against the value
         * read before, not against zero.
         */
        static int open;

        @Implementation
        protected static void onResume(Context context) {
            open++;
        }

        @Implementation
        protected static void onPause(Context context) {
            open--;
        }
    }

    @Test
    @Config(shadows = ShadowMobclickAgent.class, instrumentedPackages = "com.umeng.analytics")
    public void webActivityLoadsThePageWithThePlatformsCookies() {
        shakeHands(app, new String[1]);
        String url = "http://operator.example/OperPlat/Page/3";

        // Read before building the activity, since the static count may carry over from earlier
        // tests.
        int open = ShadowMobclickAgent.open;
        // setup, pause, then resume: the count must end one above where it started, so every pause
        // is matched by a resume.
        WebActivity activity = Robolectric.buildActivity(WebActivity.class,
                new Intent(app, WebActivity.class).putExtra("URL", url)).setup().pause().resume().get();
        // the analytics session is open once the page shows, after a pause too
        assertEquals(open + 1, ShadowMobclickAgent.open);

        // The content frame's first child is the layout, and that layout's first child is the
        // WebView.
        ViewGroup frame = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url, shadowOf((WebView) frame.getChildAt(0)).getLastLoadedUrl());
        // The shake leaves the session cookie in HttpConstants.mapCookie, and WebActivity must
        // copy it into CookieManager for the page URL.
        String session = HttpConstants.mapCookie.get("OperSession");
        assertNotNull(session);
        assertTrue(CookieManager.getInstance().getCookie(url).contains("OperSession=" + session));
    }
}
