/*
 * Tests the TxBoss charge layer in two ways. TxBossCharge's static calls are tried while the
 * account service is not initialised, and the individual handlers are driven straight at an
 * HttpServer on a free local port. The server stores each request body in body and the exchange in
 * requests, then answers with the current status and reply, which tests set before each call.
 * Recorder turns every listener callback into one text line on a queue, so asserts compare strings
 * in arrival order. Setting the arrived and release latches makes the server hold a request until
 * the test lets it go.
 */
package com.alrilio.txboss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alrilio.txboss.account.util.NetRequester;
import com.alrilio.txboss.charge.entity.ChargePoint;
import com.alrilio.txboss.charge.handler.AliPayHandler;
import com.alrilio.txboss.charge.handler.ChargeHandler;
import com.alrilio.txboss.charge.handler.GetChargeCapabilityHandler;
import com.alrilio.txboss.charge.handler.GetChargeOrderStateHandler;
import com.alrilio.txboss.charge.handler.GetChargePointHandler;
import com.alrilio.txboss.charge.handler.GetChargePointsHandler;
import com.alrilio.txboss.charge.handler.TenPayHandler;
import com.alrilio.txboss.charge.listener.AliPayListener;
import com.alrilio.txboss.charge.listener.ChargeListener;
import com.alrilio.txboss.charge.listener.GetChargeCapabilityListener;
import com.alrilio.txboss.charge.listener.GetChargeOrderStateListener;
import com.alrilio.txboss.charge.listener.GetChargePointsListener;
import com.alrilio.txboss.error.TxError;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The charging layer: refused while the account service is not initialised; its protocol against a local server. */
@RunWith(RobolectricTestRunner.class)
public class TxBossChargeTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String url;
    /**
     * The handler runs on the server's threads, so this queue and the volatile fields carry its
     * results to the test thread.
     */
    private final BlockingQueue<HttpExchange> requests = new LinkedBlockingQueue<HttpExchange>();
    private volatile String body;
    private volatile int status = 200;
    private volatile String reply = "{}";
    /**
     * Both are null unless a test sets them; when set, the server counts down arrived and blocks
     * on release before answering.
     */
    private volatile CountDownLatch arrived, release;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and the actual port is read back to build url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The body is read first, so it is kept even when the client stops waiting, as in the
            // interrupt test.
            body = read(exchange.getRequestBody());
            requests.add(exchange);
            if (arrived != null) {
                arrived.countDown();
                // Holds the response back for at most ten seconds while the test interrupts the
                // client.
                await(release);
            }
            // reply and status are read when the response is sent, so a test changes them before
            // issuing its next call.
            byte[] bytes = reply.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        // Stops at once, without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void everyChargeCallIsRefusedBecauseTheAccountServiceNeverInitialises() throws Exception {
        // init is called, yet each call below still reports SDK_NOT_INITED, because the account
        // service never becomes ready here.
        TxBossCharge.init(app, "appKey", "developerKey");
        Recorder r = new Recorder();
        TxBossCharge.getChargePoints(r);
        TxBossCharge.getChargePoint(1, r);
        TxBossCharge.getChargeCapability(1, "out1", "MD5", r);
        TxBossCharge.getChargeOrderState("order1", r);
        TxBossCharge.charge(1, "out1", "MD5", r);
        // Five calls give five callbacks, all with the same error.
        for (int i = 0; i < 5; i++) {
            assertEquals("onSdkError " + TxError.SDK_NOT_INITED, r.next());
        }
        assertNull(TxBossCharge.getHeaders());
        // No request reached the server, so the refusal happens before any network use.
        assertNull(requests.poll());
    }

    @Test
    public void capabilityRequestIsPostedSignedAndItsReplyReachesTheListener() throws Exception {
        reply = "{\"data\":{\"code\":0,\"message\":\"ok\",\"chargeChannelId\":4,\"chargeTypeId\":1,"
                + "\"orderId\":\"O9\",\"paramOne\":\"p1\",\"paramTwo\":\"p2\",\"extInfo\":\"e\"}}";
        Recorder r = new Recorder();
        // The handler's static sign is passed in, and the sent sign field is later checked against
        // an MD5 computed in this test.
        String sign = GetChargeCapabilityHandler.sign(7, "out1", "md5");
        new GetChargeCapabilityHandler(app, url, 7, "out1", "md5", sign,
                Collections.singletonMap("appKey", "k1"), r).execute();
        // The reply's data fields arrive in listener argument order: code, message, channel, type,
        // order, the two params, then extInfo.
        assertEquals("onSuccess 0 ok 4 1 O9 p1 p2 e", r.next());

        // Polled after the callback, by which time the server has already queued the exchange.
        HttpExchange exchange = requests.poll();
        assertEquals("POST", exchange.getRequestMethod());
        assertEquals("k1", exchange.getRequestHeaders().getFirst("appKey"));
        JSONObject json = JSON.parseObject(body);
        assertEquals("V3.0", json.getString("apiVersion"));
        assertEquals(13005, json.getIntValue("cmdid"));
        assertEquals(0, json.getIntValue("txid"));
        // The envelope carries apiVersion, cmdid and txid around params, without a token.
        assertFalse(json.containsKey("token"));
        JSONObject params = json.getJSONObject("params");
        assertEquals(7, params.getIntValue("chargePointId"));
        assertEquals("out1", params.getString("outOrderId"));
        assertEquals("md5", params.getString("signType"));
        // For example, with id 7 and "out1" the signed text is chargePointId=7&outOrderId=out1
        // followed directly by the developer key, with no separator.
        assertEquals(md5("chargePointId=7&outOrderId=out1" + TxBossCharge.getDeveloperKey()), params.getString("sign"));
    }

    @Test
    public void repliesErrorsAndBrokenRepliesReachTheListenerAsTheHandlersSay() throws Exception {
        Recorder r = new Recorder();
        reply = "{\"data\":{\"code\":0,\"message\":\"\",\"chargePoints\":[{\"chargePointId\":3,"
                + "\"chargePointName\":\"10元\",\"chargeFee\":1000,\"chargeChannelId\":4}]}}";
        new GetChargePointsHandler(app, url, null, r).execute();
        // The empty message leaves two spaces in the line, and each charge point is rendered as
        // [id name fee channel].
        assertEquals("onSuccess 0  [3 10元 1000 4]", r.next());

        reply = "{\"error\":{\"code\":55,\"message\":\"请先登录\"}}";
        new GetChargeOrderStateHandler(app, url, "order1", null, r).execute();
        // An error object in the reply goes to onFail with its code and message, not to
        // onSdkError.
        assertEquals("onFail 55 请先登录", r.next());
        JSONObject json = JSON.parseObject(body);
        assertEquals("order1", json.getJSONObject("params").getString("orderId"));

        // A reply with neither data nor error counts as a server response failure.
        reply = "{}";
        new GetChargePointHandler(app, url, 3, null, r).execute();
        assertEquals("onSdkError " + TxError.SERVER_RESPONSE_FAIL, r.next());

        // A non-200 status maps to CONNECT_NET_FAIL whatever the body says.
        status = 500;
        new GetChargePointsHandler(app, url, null, r).execute();
        assertEquals("onSdkError " + TxError.CONNECT_NET_FAIL, r.next());
    }

    @Test
    public void missingArgumentsAnswerTheirOwnErrorsAndNoPaymentAppMeansChargeFail() throws Exception {
        Recorder r = new Recorder();
        // A null context reports SDK_NOT_INITED through the listener.
        new ChargeHandler(null, url, 1, "out1", "MD5", null, r).execute();
        assertEquals("onSdkError " + TxError.SDK_NOT_INITED, r.next());
        new GetChargeCapabilityHandler(app, url, 1, null, "MD5", null, null, r).execute();
        assertEquals("onSdkError " + TxError.MISS_PARAM, r.next());
        new GetChargeOrderStateHandler(app, url, null, null, r).execute();
        assertEquals("onSdkError " + TxError.MISS_PARAM, r.next());
        new AliPayHandler(app, null, r).execute();
        assertEquals("onSdkError " + TxError.MISS_PARAM, r.next());
        try {
            // With a null listener there is nothing to call back, so the constructor throws with
            // MISS_LISTENER's text instead.
            new ChargeHandler(app, url, 1, "out1", "MD5", null, null);
            fail();
        } catch (NullPointerException e) {
            assertEquals(TxError.MISS_LISTENER.toString(), e.getMessage());
        }
        try {
            // AliPayHandler reports a missing order through its listener at execute, whereas
            // TenPayHandler throws from its constructor.
            new TenPayHandler(app, null, r);
            fail();
        } catch (NullPointerException e) {
            assertEquals(TxError.MISS_PARAM.toString(), e.getMessage());
        }
        // None of the argument checks sent a request.
        assertNull(requests.poll());

        new AliPayHandler(app, "orderInfo", r).execute();
        // With no payment app available, AliPay reports the failure through onChargeFail.
        assertEquals("onChargeFail 支付服务不存在", r.next());
    }

    @Test
    public void aRequestWhoseThreadIsInterruptedEndsInInterruptedException() throws Exception {
        // Set before the request, so the server holds it once the body has been read.
        arrived = new CountDownLatch(1);
        release = new CountDownLatch(1);
        final BlockingQueue<Object> outcome = new LinkedBlockingQueue<Object>();
        Thread thread = new Thread(() -> {
            try {
                outcome.add(new NetRequester().setUrl(url).setRequestMethod(NetRequester.RequestMethod.POST)
                        .setPostBody("{\"cmdid\":11003}").setEncoding("utf-8").requestText());
            } catch (Exception e) {
                outcome.add(e);
            }
        });
        thread.start();
        // Waits until the server has the body, so the interrupt lands while the client is waiting
        // for the response.
        await(arrived);
        thread.interrupt();
        release.countDown();
        // Either the reply text or the thrown exception is queued; the poll returns null if
        // neither comes within ten seconds.
        Object result = outcome.poll(10, TimeUnit.SECONDS);
        // The interrupt must surface as InterruptedException, even though the server answers once
        // released.
        assertEquals(InterruptedException.class, result.getClass());
        assertEquals("{\"cmdid\":11003}", body);
    }

    private static void await(CountDownLatch latch) {
        try {
            // The return value is ignored, so after ten seconds the caller carries on as if the
            // latch had reached zero.
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // Reads to end of stream in 1024-byte chunks and decodes everything at once, so multi-byte
        // characters split across chunks still decode whole.
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    private static String md5(String s) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
        // Signum 1 keeps the number non-negative, and %032x keeps leading zeros, giving 32 hex
        // digits.
        return String.format("%032x", new BigInteger(1, digest));
    }

    /** Records each callback as one line; the handlers call back on their own threads. */
    static class Recorder implements ChargeListener, GetChargeCapabilityListener, GetChargeOrderStateListener,
            GetChargePointsListener, AliPayListener {
        /**
         * Callbacks come from handler threads, and this queue passes them to the test in arrival
         * order.
         */
        private final BlockingQueue<String> calls = new LinkedBlockingQueue<String>();

        String next() throws InterruptedException {
            // Waits up to ten seconds and fails with "no callback" if nothing arrives.
            String call = calls.poll(10, TimeUnit.SECONDS);
            assertNotNull("no callback", call);
            return call;
        }

        @Override
        public void onSdkError(TxError error) {
            calls.add("onSdkError " + error);
        }

        @Override
        public void onFail(int errorCode, String errorMessage) {
            calls.add("onFail " + errorCode + " " + errorMessage);
        }

        @Override
        public void onChargeFail(String msg) {
            calls.add("onChargeFail " + msg);
        }

        @Override
        public void onWait(String orderId) {
            calls.add("onWait " + orderId);
        }

        @Override
        public void onSuccess(String orderId) {
            calls.add("onSuccess " + orderId);
        }

        @Override
        public void onSuccess(int code, String message, int chargeChannelId, int chargeTypeId, String orderId,
                String paramOne, String paramTwo, String extInfo) {
            calls.add("onSuccess " + code + " " + message + " " + chargeChannelId + " " + chargeTypeId + " "
                    + orderId + " " + paramOne + " " + paramTwo + " " + extInfo);
        }

        @Override
        public void onSuccess(int code, String message, int state) {
            calls.add("onSuccess " + code + " " + message + " " + state);
        }

        @Override
        public void onSuccess(int code, String message, List<ChargePoint> chargePoints) {
            StringBuilder sb = new StringBuilder("onSuccess " + code + " " + message + " ");
            for (ChargePoint p : chargePoints) {
                sb.append("[").append(p.getChargePointId()).append(" ").append(p.getChargePointName()).append(" ")
                        .append(p.getChargeFee()).append(" ").append(p.getChargeChannelId()).append("]");
            }
            calls.add(sb.toString());
        }
    }
}
