/*
 * Pays for a book, or for one of its chapters when a chapter id is given, from the user's
 * read-point balance. onCreate reads the ids from the intent, builds the views and a single
 * loading dialog, then runs two network tasks in sequence: user info first, then book detail,
 * which starts only once a user was parsed. When both succeed the screen shows balance, price and
 * remainder. The charge button then either sends the charge request or, if the balance falls
 * short, opens AliPayActivity. Each task's onLoadOver parses the response into a field that its
 * onPostExecute then checks, and all tasks share the one dialog.
 */
package com.alrilio.voicebook.tianyi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alrilio.utils.Utils;
import com.alrilio.voicebook.R;
import com.alrilio.voicebook.VoiceBookPreferenceHelper;
import com.alrilio.widget.CustomProgressDialog;
import com.alrilio.widget.TextToast;

import java.util.HashMap;
import java.util.Map;

public class YueDianPayActivity extends Activity {
    /**
     * Queried with the login token, while BOOK_URL below is queried with the public token.
     */
    private static final String USER_INFO_URL = "http://api.189read.com/api/query_userinfo.json";

    private static final String BOOK_URL = "http://api.189read.com/api/get_base_content.json";

    /**
     * Intent keys read in getIntentData; bookId is used in every book and charge request,
     * chapterId only when present.
     */
    public static final String EXTRA_BOOK_ID = "bookId";

    public static final String EXTRA_CHAPTER_ID = "chapterId";

    private static final String CHARGE_URL = "http://api.189read.com/api/subscribe_content_readpoint.json";

    private static final String ENCODING = "UTF-8";

    private VoiceBookPreferenceHelper pref;

    private CustomProgressDialog loadingDialog;

    private String bookId;

    private String chapterId;

    private TextToast toast;

    private TextView accountInfo, chargeInfo, lastInfo;

    private Button charge, cancel;

    private User user;

    private BookDetail book;

    /**
     * Built once in initUIComponents and swapped onto the charge button by setAccountInfo,
     * depending on whether the balance covers the price.
     */
    private View.OnClickListener clickListenerOfCharge,
            clickListenerOfBuyYueDian;

    /**
     * Only this result code makes the OK button of the result dialog close the screen; any other
     * code leaves it open.
     */
    private static final int CHARGE_SUCCESS_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yuedian_payment);
        // Order matters: the ids must be read, and the dialog and preference helper created,
        // before requestAccountInfo, whose task shows the dialog and reads the login token.
        getIntentData();
        initUIComponents();
        requestAccountInfo();
    }

    private void getIntentData() {
        Intent intent = getIntent();
        if (intent != null) {
            bookId = intent.getStringExtra(EXTRA_BOOK_ID);
            chapterId = intent.getStringExtra(EXTRA_CHAPTER_ID);
        }
    }

    private void createLoadingDialog() {
        loadingDialog = new CustomProgressDialog(YueDianPayActivity.this);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setMessage(getString(R.string.charge_info_loading));
    }

    private void initUIComponents() {
        toast = new TextToast(YueDianPayActivity.this);
        pref = new VoiceBookPreferenceHelper(this);
        accountInfo = (TextView) findViewById(R.id.accountInfo);
        chargeInfo = (TextView) findViewById(R.id.chargeInfo);
        lastInfo = (TextView) findViewById(R.id.lastInfo);
        charge = (Button) findViewById(R.id.charge);
        cancel = (Button) findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        clickListenerOfCharge = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                charge();
            }
        };

        clickListenerOfBuyYueDian = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(YueDianPayActivity.this,
                        AliPayActivity.class);
                startActivity(intent);
            }
        };

        // Created last so the dialog exists before any task's onPreExecute sets its cancel
        // listener and shows it.
        createLoadingDialog();
    }

    private void requestAccountInfo() {
        String requestURL = generateUserInfoURL();
        TYNetTask task = new TYNetTask(requestURL) {
            @Override
            protected void onPostExecute(String result) {
                // A null user covers both a failed request and a parse error, since onLoadOver
                // swallows exceptions and leaves the field unset.
                if (user == null) {
                    loadingDialog.dismiss();
                    toast.showLongToast(R.string.netwrok_not_work);
                } else {
                    // The dialog is left showing here, and because the book detail task has no
                    // onPreExecute, the same dialog stays up until that task's onPostExecute
                    // dismisses it.
                    requestBookDetail();
                }
            }

            @Override
            protected void onPreExecute() {
                // Cancelling the dialog calls the enclosing task's cancel().
                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancel();
                    }
                });
                loadingDialog.setMessage(getString(R.string.data_loading));
                loadingDialog.show();
            }

            @Override
            protected void onLoadOver(String result) {
                try {
                    ResponseJSONUserInfo jsonObj = JSON.parseObject(result,
                            ResponseJSONUserInfo.class);
                    if (jsonObj != null) {
                        user = jsonObj.getUser();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        task.execute();
    }

    private void requestBookDetail() {
        String url = generateBookDetailURL();
        TYNetTask task = new TYNetTask(url) {
            @Override
            protected void onPostExecute(String result) {
                if (book == null) {
                    loadingDialog.dismiss();
                    toast.showLongToast(R.string.netwrok_not_work);
                } else {
                    // Reached only when both user and book were parsed, since setAccountInfo
                    // dereferences both.
                    setAccountInfo(user);
                    loadingDialog.dismiss();
                }
            }

            @Override
            protected void onLoadOver(String result) {
                try {
                    ResponseJSONBookDetail jsonObj = JSON.parseObject(result,
                            ResponseJSONBookDetail.class);
                    if (jsonObj != null) {
                        book = jsonObj.getBookDetail();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        task.execute();
    }

    private String generateBookDetailURL() {
        Map<String, String> params = new HashMap<String, String>();
        // Unlike the user-info and charge URLs, this one goes through Utils.generateURL with UTF-8
        // rather than plain concatenation.
        params.put("access_token", pref.getPublicToken());
        params.put("content_id", bookId);
        return Utils.generateURL(BOOK_URL, params, ENCODING);
    }

    /**
     * The remainder is balance minus price: a balance of 100 and a price of 80 give 20 and the Pay
     * action, while 50 and 80 give -30 and the not-enough label that opens AliPayActivity. A
     * remainder of exactly 0 still counts as enough.
     */
    private void setAccountInfo(User user) {
        int yuedianPrice = book.getReadpoint_price();
        int accountMoney = user.getRead_point();
        int lastMoney = accountMoney - yuedianPrice;
        accountInfo.setText("您的账户余额为: " + accountMoney + "阅点");
        chargeInfo.setText("需要支付: " + yuedianPrice + "阅点");
        lastInfo.setText("支付完成后余额: " + lastMoney + "阅点");
        if (lastMoney < 0) {
            charge.setText(R.string.money_not_enough);
            charge.setOnClickListener(clickListenerOfBuyYueDian);
        } else {
            charge.setText(R.string.pay);
            charge.setOnClickListener(clickListenerOfCharge);
        }
        // The buttons are made visible only here, after both requests succeeded.
        charge.setVisibility(View.VISIBLE);
        cancel.setVisibility(View.VISIBLE);
    }

    private String generateUserInfoURL() {
        StringBuilder sb = new StringBuilder();
        sb.append(USER_INFO_URL).append("?access_token=")
                .append(pref.getLoginToken());
        return sb.toString();
    }

    /**
     * Invoked only through clickListenerOfCharge, which setAccountInfo attaches just when the
     * balance covers the price.
     */
    private void charge() {
        String chargeURL = generateChargeURL();
        TYNetTask task = new TYNetTask(chargeURL) {
            // Per-task field that stays null if the body is not parsed, which onPostExecute
            // reports as a failed charge.
            private ResponseJSONResultCode jsonObj;

            @Override
            protected void onPreExecute() {
                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancel();
                    }
                });
                loadingDialog.setMessage(getString(R.string.charging));
                loadingDialog.show();

            }

            @Override
            protected void onPostExecute(String result) {
                if (jsonObj == null) {
                    loadingDialog.dismiss();
                    // show a toast telling the charge failed
                    toast.showLongToast(R.string.charge_fail);
                } else {
                    loadingDialog.dismiss();
                    // The loading dialog is dismissed before the result dialog appears, and that
                    // dialog shows the server's message and code whether or not the charge
                    // succeeded.
                    alertUserChargeResult(jsonObj);
                }
            }

            @Override
            protected void onLoadOver(String result) {
                try {
                    jsonObj = JSON.parseObject(result,
                            ResponseJSONResultCode.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        task.execute();
    }

    /**
     * The message reads as the server message followed by the code in brackets, so a message with
     * code 1 ends in [1]. Pressing OK on any other code just closes the dialog, leaving the user
     * on this screen to try again.
     */
    private void alertUserChargeResult(
            final ResponseJSONResultCode jsonObject) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                YueDianPayActivity.this);
        builder.setMessage(jsonObject.getMessage() + "["
                + jsonObject.getCode() + "]");
        builder.setPositiveButton(R.string.dialog_ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (jsonObject.getCode() == CHARGE_SUCCESS_CODE) {
                            finish();
                        }
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Appends the login token and book id, and chapter_id only when a chapter was passed; with
     * token T, book b1 and no chapter the query is ?access_token=T&content_id=b1.
     */
    private String generateChargeURL() {
        StringBuilder sb = new StringBuilder();
        sb.append(CHARGE_URL).append("?access_token=")
                .append(pref.getLoginToken());
        sb.append("&content_id=").append(bookId);
        if (chapterId != null) {
            sb.append("&chapter_id=").append(chapterId);
        }
        return sb.toString();
    }
}
