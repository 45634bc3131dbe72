/*
 * Static helpers that read app and device facts from Android system services and java.net, and ask
 * the media scanner to re-index external storage. The methods share no state and can be called in
 * any order; most failures are logged and turned into a default return value (0 or null) rather
 * than thrown.
 */
package com.alrilio.utils.phone;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.sinovoice.util.debug.JTLog;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class JT_phone_util
{
    private final String TAG = getClass().getSimpleName();

    public static final String PHONE_OS = "Android";

    /**
     * Reads versionCode of this app's own package through the PackageManager; any exception is
     * printed and 0 is returned, so a caller can't tell a failed lookup from version 0.
     */
    public static int getAppVersionCode(Context context)
    {
        int version = 0;
        try
        {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Same lookup as getAppVersionCode but for versionName, returning null when the lookup throws.
     */
    public static String getAppVersionName(Context context)
    {
        String version = null;
        try
        {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Has no try block, so any exception from the telephony service reaches the caller.
     */
    public static String getImsi(Context context)
    {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getSubscriberId();
    }

    /**
     * Walks every network interface and each of its addresses in enumeration order and returns the
     * first that isn't loopback, so the result may be IPv4 or IPv6 depending on that order.
     */
    public static String getLocalIpAddress()
    {
        try
        {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); )
            {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddress = intf.getInetAddresses(); enumIpAddress.hasMoreElements(); )
                {

                    InetAddress inetAddress = enumIpAddress.nextElement();

                    if (!inetAddress.isLoopbackAddress())
                    {
                        return inetAddress.getHostAddress();
                    }

                }
            }
        } catch (SocketException ex)
        {
            ex.printStackTrace();
            JTLog.e("WifiPreference IpAddress", ex.toString());
        }
        // Reached when no interface has a non-loopback address or the interface list could not be
        // read.
        return null;
    }

    /**
     * Logs a set of Build fields at verbose level for diagnostics, then returns only Build.MODEL.
     */
    public static String getPhoneName()
    {
        JTLog.v("JT_phone_util", "model : " + Build.MODEL);
        JTLog.v("JT_phone_util", "device : " + Build.DEVICE);
        JTLog.v("JT_phone_util", "display : " + Build.DISPLAY);
        JTLog.v("JT_phone_util", "fingerprint : " + Build.FINGERPRINT);
        JTLog.v("JT_phone_util", "product : " + Build.PRODUCT);
        JTLog.v("JT_phone_util", "versioncode : " + Build.VERSION.SDK_INT);
        JTLog.v("JT_phone_util", "borad : " + Build.BOARD);
        JTLog.v("JT_phone_util", "id : " + Build.ID);
        JTLog.v("JT_phone_util", "tags : " + Build.TAGS);
        JTLog.v("JT_phone_util", "type : " + Build.TYPE);
        JTLog.v("JT_phone_util", "MANUFACTURER : " + Build.MANUFACTURER);
        return Build.MODEL;
    }

    /**
     * 更新音乐数据库
     *
     * @param context
     */
    public static void updateMusicDatabase(Context context)
    {
        // From Android 4.4 only the system may send ACTION_MEDIA_MOUNTED; apps ask the media scanner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            // Scans the external storage root path with no MIME types and no completion callback,
            // so the caller is never told when indexing ends.
            MediaScannerConnection.scanFile(context, new String[]{Environment.getExternalStorageDirectory().getPath()}, null, null);
            return;
        }
        // Before KitKat, a media-mounted broadcast for the storage root's file URI makes the media
        // provider rescan that volume.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri
                .parse("file://" + Environment.getExternalStorageDirectory())));
    }

}
