/*
 * Manages the setup and authorization of the HciCloudSys SDK through one shared instance.
 * hciCloudSysInit builds parameters with getChineseDragonInitParams and passes them to hciInit.
 * hciCloudCheckAuth reads the auth expiry time. It switches to basic auth when no auth file
 * exists, when the is_authorization_basic preference is set, or when less than a day remains.
 * Switching means copying a bundled basic auth file into the app's files directory, releasing and
 * reinitializing the SDK, and then rechecking in a background thread. That preference flag carries
 * the outcome from one check to the next.
 */
package com.alrilio.auth;

import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.sinovoice.hcicloudsdk.api.HciCloudSys;
import com.sinovoice.hcicloudsdk.common.AuthExpireTime;
import com.sinovoice.hcicloudsdk.common.CapabilityItem;
import com.sinovoice.hcicloudsdk.common.CapabilityResult;
import com.sinovoice.hcicloudsdk.common.InitParam;
import com.sinovoice.util.debug.JTLog;
import com.sinovoice.util.file.JTFileUtil;
import com.alrilio.utils.Utils;
import com.alrilio.voicebook.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

public class AuthorizationModule
{
    private final String TAG = getClass().getSimpleName();

    public final static String CLOUD_URL = "http://api.hcicloud.com:8888";

    private static AuthorizationModule instance;

    private AuthorizationModule()
    {

    }

    /**
     * Always returns null. The outcome is recorded only in the is_authorization_basic preference.
     */
    private HciCloudError checkAuthAndJudgeIfCopyBaseAuth(final Context context)
    {
        // 先换为基础授权文件并重新初始化，再在后台线程中尝试更新授权
        useBasicAuth(context);
        // The reinit happens after the copy so the SDK can load HCI_BASIC_AUTH from the files
        // directory, which is the authPath set in getChineseDragonInitParams.
        checkBasicAuth(context);
        // The flag is committed as true before the background check starts. If that check does not
        // return 0, the next hciCloudCheckAuth takes the basic path again.
        context.getSharedPreferences("VoiceBookSharedData", Context.MODE_PRIVATE).edit().putBoolean("is_authorization_basic", true).commit();

        new Thread()
        {
            public void run()
            {
                if (HciCloudSys.hciCheckAuth() == 0)
                {
                    // Clearing the flag lets the next hciCloudCheckAuth decide by the auth file's
                    // expiry time instead of always using basic auth.
                    context.getSharedPreferences("VoiceBookSharedData", Context.MODE_PRIVATE).edit().putBoolean("is_authorization_basic", false).commit();
                }
            }
        }.start();
        return null;
    }

    /**
     * 检查基础授权的能力
     * 
     * @param context
     */
    private void checkBasicAuth(Context context)
    {
        // Releasing first makes the following init a fresh one rather than one that reports the
        // already-initialized result 101.
        HciCloudSys.hciRelease();
        hciCloudSysInit(context);
        CapabilityResult capabilityResult = new CapabilityResult();
        // The capability list is used only to print its keys to standard output and does not
        // affect anything else.
        HciCloudSys.hciGetCapabilityList(null, capabilityResult);
        ArrayList<CapabilityItem> capabilityList = capabilityResult
                .getCapabilityList();
        if (null != capabilityList && capabilityList.size() > 0)
        {

            for (CapabilityItem capabilityItem : capabilityList)
            {
                System.out
                        .println("capability:" + capabilityItem.getCapKey());
            }
        }
        else
        {
            System.out.println("no capability found!");
        }
    }

    /**
     * 设置启动初始化参数
     * 
     * @param context
     */
    public static InitParam getChineseDragonInitParams(Context context)
    {
        // 日志文件的地址,根据用户的实际情况决定放置的地址
        String logPath = null;
        // The log directory is only created, and the log parameters below are only added, when
        // external storage is mounted. Otherwise logPath stays null and no log settings are
        // passed.
        if (JTFileUtil.isExternalStorageMounted())
        {
            logPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/alrilio/VoiceBook/hcicloud/log/";
            if (!new File(logPath).exists())
            {
                new File(logPath).mkdirs();
            }
        }
        try
        {
            // Writes four zero bytes to a private file named file. Any failure is only printed,
            // and building the parameters continues.
            FileOutputStream inputstream = context.openFileOutput(
                    "file", Context.MODE_PRIVATE);
            byte[] buffer = new byte[4];
            inputstream.write(buffer);
            inputstream.flush();
            inputstream.close();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // 授权文件目录
        String authDirPath = context.getFilesDir().getAbsolutePath();
        // The authPath given here is the app's private files directory, the same place where
        // useBasicAuth writes HCI_BASIC_AUTH.
        InitParam initParam = new InitParam();

        // 授权文件所在路径，此项必填
        initParam.addParam("authPath", authDirPath);

        // 是否自动访问云授权,不需要访问
        initParam.addParam("autoCloudAuth", "no");

        // 灵云云服务的接口地址
        initParam.addParam("cloudUrl", CLOUD_URL);

        initParam.addParam("developerKey", "YOUR_DEVELOPER_KEY");

        // 应用的 key，此项必填，由捷通华声提供
        initParam.addParam("appKey", "YOUR_APP_KEY");

        // 配置日志参数
        if (JTFileUtil.isExternalStorageMounted())
        {
            // 日志回滚个数,如果超过这个回滚数，则首次写的日志会被覆盖掉
            initParam.addParam("logFileCount", "2");

            // 日志地址,上线之前请删除该行,那么日志则采用默认的地址存储
            initParam.addParam("logFilePath", logPath);

            // 日志大小的上限,如果超过这个上限将会覆盖以前的日志
            initParam.addParam("logFileSize", "512");

            // 日志的级别
            initParam.addParam("logLevel", "0");
        }
        return initParam;
    }

    private static String getDeviceId(Context context)
    {
        // Looks up the service by the literal name phone, which is the value of
        // Context.TELEPHONY_SERVICE.
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService("phone");
        return tm.getDeviceId();
    }

    private InitParam getInitParams(Context context)
    {
        return getChineseDragonInitParams(context);
    }

    public static AuthorizationModule getInstance()
    {
        // The instance is created on the first call, and later calls return the same object.
        if (null == instance)
        {
            instance = new AuthorizationModule();
        }
        return instance;
    }

    private void useBasicAuth(Context context)
    {
        // If opening or copying fails, the method returns without telling the caller. The finally
        // block closes whichever streams were opened.
        InputStream inputstream = null;
        FileOutputStream output = null;
        try
        {
            inputstream = context.getResources().openRawResource(
                    R.raw.hci_basic_auth);
            output = context.openFileOutput("HCI_BASIC_AUTH",
                    Context.MODE_PRIVATE);
            Utils.copy(inputstream, output);
        }
        catch (FileNotFoundException e)
        {
            return;
        }
        catch (IOException e)
        {
            return;
        }
        finally
        {
            Utils.close(inputstream);
            Utils.close(output);
        }
    }

    /**
     * 检查授权，授权缺失、为本地授权或一天内过期时改用基础授权
     * 
     * @param context
     * @return 总是返回 null
     */
    public HciCloudError hciCloudCheckAuth(Context context)
    {
        JTLog.i(TAG, "hciCloudCheckAuth() Start.");

        // A stored basic flag forces the basic path even when a valid auth file exists, until the
        // background hciCheckAuth clears it.
        boolean isAuthBasic = context.getSharedPreferences("VoiceBookSharedData", Context.MODE_PRIVATE).getBoolean("is_authorization_basic", false);

        AuthExpireTime authExpireTime = new AuthExpireTime();
        int checkAuthRet = HciCloudSys.hciGetAuthExpireTime(authExpireTime);
        if (111 == checkAuthRet || isAuthBasic)
        { // 无授权文件或者是本地授权
            System.out.println("\u65e0\u6388\u6743\u6587\u4ef6\u6216\u662f\u672c\u5730\u6388\u6743");
            return checkAuthAndJudgeIfCopyBaseAuth(context);
        }
        else if (0 == checkAuthRet)
        {
            System.out.println("\u6709\u6388\u6743\u6587\u4ef6");
            // 有授权文件
            long expireTime = authExpireTime.getExpireTime();
            long nowTime = System.currentTimeMillis();
            JTLog.d(TAG, "expireTime:" + expireTime + "date:"
                    + new Date(expireTime * 1000).toLocaleString());
            // expireTime is in seconds, so it is scaled to milliseconds before comparing. An
            // expiry 12 hours away gives 43,200,000 ms, which is under the 86,400,000 ms limit of
            // one day, so basic auth is used. An expiry already past gives a negative gap and has
            // the same result.
            if (expireTime * 1000 - nowTime < 24 * 60 * 60 * 1000)
            {
                return checkAuthAndJudgeIfCopyBaseAuth(context);
            }
        }
        else
        {
            // Any other result is only logged. It falls through to the capability listing with no
            // switch to basic auth.
            JTLog.e(TAG, "hciGetAuthExpireTime error = " + checkAuthRet);
        }

        // This point is reached when the auth file is more than a day from expiry, or after the
        // expiry query fails. The capability keys are only logged.
        CapabilityResult capabilityResult = new CapabilityResult();
        HciCloudSys.hciGetCapabilityList(null, capabilityResult);
        ArrayList<CapabilityItem> capabilityList = capabilityResult
                .getCapabilityList();

        if (null != capabilityList && capabilityList.size() > 0)
        {
            for (CapabilityItem capabilityItem : capabilityList)
            {
                JTLog.d(TAG,
                        "capability:" + capabilityItem.getCapKey());
            }
        }
        else
        {
            JTLog.w(TAG, "no capability found!");
        }
        JTLog.i(TAG, "hciCloudCheckAuth() End.");
        return null;
    }

    /**
     * 系统初始化
     * 
     * @param context
     */
    public HciCloudError hciCloudSysInit(Context context)
    {
        InitParam initParam = getInitParams(context);
        String strConfig = initParam.getStringConfig();
        int initResult = HciCloudSys.hciInit(strConfig, context);

        // 0: 成功, 101: 已经初始化
        if (initResult != 0
                && initResult != 101)
        {
            // Any other code becomes an error tagged HCI_STEP_SYS_INIT. For example, a result of 7
            // gives code 7 with step 0x101, while 0 and 101 both give null.
            return new HciCloudError(initResult,
                    HciCloudError.HCI_STEP_SYS_INIT);
        }
        else
        {
            return null;
        }
    }

    public void hciCloudSysRelease()
    {
        HciCloudSys.hciRelease();
    }

}
