/*
 * Static helpers for the download feature: checking whether external storage is mounted and how
 * many bytes it has free, launching the system installer for a downloaded APK, and posting a
 * status-bar notification that opens DownloadControlActivity. Each method stands alone and keeps
 * no state.
 */
package com.alrilio.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;

import com.sinovoice.util.debug.JTLog;
import com.alrilio.voicebook.R;

public class DownloadTools {
    private static final String TAG = "DownloadTools";

    /**
     * 用于获取SD卡的可用空间大小，返回字节数
     * (0 when the card is not mounted, so a running download stops for want of space)
     */
    public static long getExternalStorageAvailableSpace() {
        long nAvailableSpace = 0;
        String path = getExternalStoragePath();
        if (path == null) {
            return nAvailableSpace;
        }
        StatFs fs = new StatFs(path);

        // 这个方法返回的是SDKCard的可用数据块个数
        nAvailableSpace = fs.getAvailableBlocks();
        // 每个数据块多大？多少字节？
        nAvailableSpace *= fs.getBlockSize();
        return nAvailableSpace;
    }

    /**
     * 获取SD卡根路径
     */
    public static String getExternalStoragePath() {
        // Returns null unless the storage state is exactly mounted, and callers treat null as no
        // space.
        boolean sdCardExist = Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
        String sdpath = null;
        if (sdCardExist) {
            sdpath = Environment.getExternalStorageDirectory().getPath();
        }
        return sdpath;
    }

    /**
     * 安装APK
     *
     * @param context
     * @param filePath
     */
    public static void installAPK(final Context context, final String filePath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is needed because the context may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.parse("file://" + filePath), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /**
     * 判断SD卡是否存在
     */
    public static boolean isSDCardExist() {
        boolean ret = false;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            JTLog.i(TAG, "sd is ok!");
            ret = true;
        } else {
            JTLog.e(TAG, "sd is unknown!");
        }
        return ret;
    }

    /**
     * 展示状态栏通知
     *
     * @param context
     * @param iconID
     * @param contentTitle
     * @param contentText
     */
    public static void showNotification(final Context context, final int iconID,
                                        final String contentTitle, final String contentText) {
        long when = System.currentTimeMillis();
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The icon is always R.drawable.icon; iconID is used only as the notification id, so
        // posting again with the same id replaces the earlier notification.
        Notification notification = new Notification(R.drawable.icon, null, when);
        Intent nextIntent = new Intent(context, DownloadControlActivity.class);
        nextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Tapping the notification opens DownloadControlActivity; request code 0 and flags 0 mean
        // repeated calls share one PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, nextIntent, 0);
        notification.setLatestEventInfo(context,
                contentTitle,
                contentText, contentIntent);
        notification.tickerText = context.getString(R.string.app_name);
        notification.defaults = Notification.DEFAULT_SOUND;
        nm.notify(iconID, notification);
    }
}
