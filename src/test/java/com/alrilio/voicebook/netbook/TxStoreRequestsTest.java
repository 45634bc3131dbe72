/*
 * Builds the store's JSON requests with the same builders the screens use, posts them with
 * NetRequester to the .example hosts, and parses the replies with fastjson into the response
 * classes. The checks cover paging fields, book entries and error replies. Two further tests send
 * through a SendDataTask subclass whose callbacks push results onto a blocking queue, which the
 * test polls with a ten-second limit. They show that an exception thrown while the caller reads a
 * reply arrives as requestFail with the parse-error code, and that a reply without a length is
 * still read to its end.
 */
package com.alrilio.voicebook.netbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alrilio.net.RequestTask;
import com.alrilio.net.SendDataTask;
import com.alrilio.txboss.account.db.PreferenceHelper;
import com.alrilio.txboss.account.util.NetRequester;
import com.alrilio.voicebook.netbook.json.JSONBookListResponse;
import com.alrilio.voicebook.netbook.json.JSONBuyGoodsRequest;
import com.alrilio.voicebook.netbook.json.JSONBuyGoodsResponse;
import com.alrilio.voicebook.netbook.json.JSONSearchBookRequest;
import com.alrilio.voicebook.netbook.json.JSONTxSubFieldRequest;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import standin.StandInServers;

/** The TX store's requests as the screens build them, and its replies as they parse them, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TxStoreRequestsTest {

    /**
     * StandInServers.start() runs once for the class, before any request goes to the .example
     * hosts.
     */
    @BeforeClass
    public static void startServers() throws Exception {
        StandInServers.start();
    }

    /**
     * Posts body with UTF-8 encoding and returns the reply as text; every host used here listens
     * on port 21000.
     */
    private static String post(String url, String body) throws Exception {
        return new NetRequester().setUrl(url).setRequestMethod(NetRequester.RequestMethod.POST)
                .setEncoding("utf-8").setPostBody(body).requestText();
    }

    @Test
    public void subFieldRequestIsReadAsSentAndItsReplyPaged() throws Exception {
        // as TxBookListBaseActivity.getPostBody builds it for 推荐 (not signed in), second page of two
        String body = new JSONTxSubFieldRequest.Builder().setAppId(2).setCmdid(11003).setTxid(0).setEid(0)
                .setToken(null).setType(5).setStartIndex(3).setItemsPerPage(2).toJSON();
        // The request is parsed back to check the wire fields: a null token is left out of the
        // JSON rather than sent as null.
        JSONObject sent = JSON.parseObject(body);
        assertEquals("V3.0", sent.getString("apiVersion"));
        assertEquals(11003, sent.getIntValue("cmdid"));
        assertFalse(sent.containsKey("token"));
        assertEquals(5, sent.getJSONObject("params").getIntValue("type"));

        // startIndex 3 with itemsPerPage 2 asks for items 3 and 4, which is page 2. Only one item
        // comes back, so the list holds three books and totalPages is 2.
        JSONBookListResponse response = JSON.parseObject(post("http://bookstore.example:21000", body),
                JSONBookListResponse.class);
        assertNull(response.getError());
        JSONBookListResponse.Data data = response.getData();
        assertEquals(2, data.getPageIndex());
        assertEquals(2, data.getTotalPages()); // the screens stop loading at pageIndex >= totalPages
        assertEquals("http://bookstore.example:21000/covers/", data.getPath());
        assertEquals(1, data.getItems().size());
        BookEntry entry = data.getItems().get(0);
        assertEquals("老街的钟", entry.getName());
        assertEquals(5004, entry.getGoodsId());
        assertTrue(entry.isPromption());
        assertEquals(80, entry.getPriceTxMoneySalesPromotion());
        assertFalse(entry.isPurchased());
    }

    @Test
    public void searchTaskAndPurchaseLookupReadTheSearchReply() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BookSearchTask task = new BookSearchTask(app, "白露", 1);
        // The task is awaited with a ten-second limit through execute().get, and it must return 0
        // for this reply.
        assertEquals(0, (int) task.execute().get(10, TimeUnit.SECONDS));
        DirDataSet dir = task.getResult().retrieveDirDataSet();
        assertEquals(0, dir.mIndex);
        assertEquals(1, dir.mPages);
        assertEquals(2, dir.mFiles.size());
        FileDataSet first = dir.mFiles.get(0);
        assertEquals("会说话的风", first.mName);
        assertEquals("http://voicebook.example:21000/covers/5005.png", first.mPic);
        assertEquals(8, first.mRank);

        // BookPreviewActivity.onResume: the purchase state of one good, never bought here
        String lookup = JSONSearchBookRequest.toJSON(PreferenceHelper.getInstance(app), 5002, "", 1);
        JSONBookListResponse response = JSON.parseObject(post("http://voicebook.example:21000", lookup),
                JSONBookListResponse.class);
        BookEntry entry = response.getData().getItems().get(0);
        assertEquals(5002, entry.getGoodsId());
        assertEquals(BookEntry.PURCHASED_FALSE, entry.getIsPurchared());

        // A keyword with no match gives an empty item list and zero total pages, not an error
        // reply.
        response = JSON.parseObject(post("http://books.example:21000", new JSONSearchBookRequest.Builder()
                .setAppId(2).setKeyWord("没有这本书").setStartIndex(1).setItemsPerPage(20).toJSON()),
                JSONBookListResponse.class);
        assertTrue(response.getData().getItems().isEmpty());
        assertEquals(0, response.getData().getTotalPages());
    }

    @Test
    public void errorRepliesCarryCodeAndMessageWithoutData() throws Exception {
        // buying without a sign-in: code 55 sends BookPreviewActivity to login or bind
        String buy = JSONBuyGoodsRequest.toJSON(PreferenceHelper.getInstance(RuntimeEnvironment.getApplication()), 5002);
        JSONBuyGoodsResponse bought = JSON.parseObject(post("http://voicebook.example:21000", buy),
                JSONBuyGoodsResponse.class);
        // An error reply has null data and carries its code and message in error.
        assertNull(bought.getData());
        assertEquals(55, bought.getError().getCode());
        assertEquals("请先登录", bought.getError().getMessage());

        // a list that cannot be served: the list screens show error.message
        JSONBookListResponse list = JSON.parseObject(post("http://bookstore.example:21000",
                new JSONTxSubFieldRequest.Builder().setCmdid(11003).setType(9).setStartIndex(1).setItemsPerPage(20)
                        .toJSON()), JSONBookListResponse.class);
        assertNull(list.getData());
        assertEquals("栏目不存在: 9", list.getError().getMessage());
    }

    /**
     * Each callback of send adds one entry: the reader's result, or "fail " followed by the code.
     */
    private final BlockingQueue<Object> answers = new LinkedBlockingQueue<>();

    /** Starts a request through RequestTask (POST when post is given); what reaches the caller goes to answers. */
    private void send(String url, String post, final Function<byte[], Object> read) {
        // post decides both the body bytes and the method flag: 1 with the UTF-8 body for a POST,
        // 0 with no body for a GET.
        new SendDataTask(RuntimeEnvironment.getApplication(), url,
                post == null ? null : post.getBytes(StandardCharsets.UTF_8), post == null ? 0 : 1, null) {
            @Override
            public void requestSuccess(byte[] data) {
                // read runs inside requestSuccess; when it throws, the task reports requestFail
                // with ERROR_CODE_PARSE_ERROR instead, as the next test shows.
                answers.add(read.apply(data));
            }

            @Override
            public void requestFail(int code, String info) {
                answers.add("fail " + code);
            }
        }.start();
    }

    /**
     * On an error reply getData() is null, so getPageIndex throws, which is the failure the next
     * test relies on.
     */
    private static Object pageIndex(byte[] data) {
        return JSON.parseObject(new String(data, StandardCharsets.UTF_8), JSONBookListResponse.class).getData()
                .getPageIndex();
    }

    @Test
    public void aReplyTheCallerCannotReadIsReportedAsAParseError() throws Exception {
        // an error reply has no data: reading it as a list throws, on a GET and on a POST
        send("http://bookstore.example:21000/", null, TxStoreRequestsTest::pageIndex);
        assertEquals("fail " + RequestTask.ERROR_CODE_PARSE_ERROR, answers.poll(10, TimeUnit.SECONDS));
        send("http://bookstore.example:21000", new JSONTxSubFieldRequest.Builder().setCmdid(11003).setType(9)
                .setStartIndex(1).setItemsPerPage(20).toJSON(), TxStoreRequestsTest::pageIndex);
        assertEquals("fail " + RequestTask.ERROR_CODE_PARSE_ERROR, answers.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void aReplyWithoutALengthIsReadToItsEnd() throws Exception {
        // The cover is fetched with the chunked query, so its reply has no length; the byte count
        // must still equal the file's size on disk.
        send("http://books.example:21000/covers/5005.png?chunked", null, data -> data.length);
        assertEquals((int) Files.size(StandInServers.data("txstore/covers/5005.png").toPath()),
                answers.poll(10, TimeUnit.SECONDS));
    }
}
