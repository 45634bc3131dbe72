/*
 * Static helpers for the app. They hash text to hex MD5, close and copy streams, read and write
 * files, build URL query strings, and decode bitmaps scaled down to a requested size. They also
 * convert between dp and pixels, query connectivity, telephony and package data, and unpack a zip
 * asset to storage. Each method is static and keeps no state between calls beyond the constant
 * fields, so calls may come in any order. Several helpers build on one another: the MD5 overloads
 * funnel into the byte-array version, both bitmap loaders call calculateInSampleSize between a
 * bounds-only decode and a real decode, and the network checks go through getActiveNetworkInfo.
 */
package com.alrilio.utils;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alrilio.voicebook.utils.DBHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Utils {

    /**
     * Offsets passed to Toast.setGravity in showToast, in pixels: no horizontal shift, and the
     * toast is placed 200 pixels below the top edge.
     */
    private static final int TOAST_OFFSET_X = 0;
    private static final int TOAST_OFFSET_Y = 200;

    /**
     * 十六进制字符表
     */
    private static final char hexDigits[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    /**
     * Log tag used by the version lookups when PackageManager throws.
     */
    private static final String TAG = "Utils";

    /**
     * MD5加密算法，适用于字符
     *
     * @param str ：明文字符
     * @return
     */
    public static String MD5(String str) {
        // Encodes with the platform default charset, so the same text can hash differently on
        // devices whose default charset differs.
        return MD5(str, Charset.defaultCharset().name());
    }

    /**
     * MD5加密算法
     *
     * @param str  ：明文字符
     * @param code ：字符的编码格式
     * @return
     */
    public static String MD5(String str, String code) {
        // Stays null when the charset name is unsupported. The exception is printed and swallowed,
        // so null means either empty input or a bad charset.
        String encryStr = null;
        // Empty and null input both return null, not the hash of zero bytes.
        if (str == null || str.length() == 0)
            return null;
        try {
            encryStr = MD5(str.getBytes(code));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return encryStr;
    }

    /**
     * MD5加密算法，适用于字节为单位
     *
     * @param bytes ：字节
     * @return
     */
    public static String MD5(byte[] bytes) {
        String result = null;

        // Null is also the result when the digest cannot be created, because the catch below only
        // prints the exception.
        if (bytes == null || bytes.length == 0)
            return null;

        try {
            // 返回实现指定摘要算法的 MessageDigest 对象
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // 使用指定的 byte数组更新摘要
            digest.update(bytes);
            // 通过执行诸如填充之类的最终操作完成哈希计算
            bytes = digest.digest();

            // An MD5 digest is 16 bytes, so the hex string is always 32 characters long.
            int tempBytesLen = bytes.length;

            char str[] = new char[tempBytesLen * 2];// 2个字符表示一个字节
            /**
             * //## (b[i] >>> 4)&0xf 通过无符号右移的方式，获取剩下高4位的
             * 二进制数所对应的十六进制（2^4=16）的符号值，然后通过数组中的hexDigits索引到对应的符号值 ## b[i] & 0xf
             * 通过与1111（不够全部补零）进行与运算，获取低4位的二进制数所对应的符号值值，然后通过数组中的hexDigits索引到对应的符号值
             */
            int k = 0;
            for (int i = 0; i < tempBytesLen; i++) {
                byte b = bytes[i];
                // Example: byte 0x9c is -100 as a signed byte. The >>> acts on the sign-extended
                // int 0xFFFFFF9C, so the & 0xf mask is what leaves 9 for the high nibble. The low
                // nibble is c, and the pair gives "9c".
                str[k++] = hexDigits[(b >>> 4) & 0xf];
                str[k++] = hexDigits[b & 0xf];
            }
            // Lowercase hex, because hexDigits holds only lowercase letters.
            result = new String(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 压缩图片
     *
     * @param options
     * @param reqWidth
     * @param reqHeight
     * @return
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // 获取图片原始的高宽
        final int height = options.outHeight;
        // Expects options already filled by a decode with inJustDecodeBounds set, as
        // decodeSampledBitmapFromResource and loadImg do before calling.
        final int width = options.outWidth;
        // 初始化压缩比例为1
        int inSampleSize = 1;

        // A ratio is computed only when the image exceeds the request on at least one axis, and it
        // uses the shorter side. Example: a 4000x3000 image with a 400x400 request is wider than
        // tall, so 3000/400 = 7.5 rounds to 8. If the chosen side is much smaller than its
        // request, for instance height 100 against reqHeight 400 while width 1000 exceeds
        // reqWidth, round(0.25) gives 0.
        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }
        }
        return inSampleSize;
    }

    /**
     * Removes the notification that was posted under the same id.
     */
    public static void cancelNotification(Context context, int notifyId) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notifyId);
    }

    /**
     * Null-tolerant close meant for finally blocks. An IOException on close is printed and not
     * rethrown, so callers never see close failures.
     */
    public static void close(InputStream inputStream) {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same contract as the InputStream overload: null is ignored and close errors are only
     * printed.
     */
    public static void close(OutputStream outputStream) {
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same contract again for character readers.
     */
    public static void close(Reader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 隐藏虚拟键盘
     *
     * @param ctx    上下文环境
     * @param editId 编辑框
     */
    public static void closeInputMethod(Context ctx, EditText editId) {
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The token comes from the EditText's window, so the field must be attached to a window.
        // Flag 0 sets no condition on hiding.
        imm.hideSoftInputFromWindow(editId.getWindowToken(), 0);
    }

    /**
     * 读取输入流中的数据于输出流中
     *
     * @param input 输入流对象
     * @param os    输出流对象
     * @throws IOException
     */
    public static void copy(InputStream input, OutputStream os) throws IOException {
        // Copies in 1 KB chunks until read reports end of stream. Neither stream is flushed or
        // closed here, so the caller owns both.
        byte[] buffer = new byte[1024];
        while (true) {
            // A read may return fewer bytes than the buffer holds, so only count bytes are written
            // on each pass.
            int count = input.read(buffer);
            if (count == -1) {
                break;
            }
            os.write(buffer, 0, count);
        }
    }

    /**
     * 创建文件
     *
     * @param hrefURLStr 带有路径的文件名
     */
    public static File createNewFile(String hrefURLStr) throws IOException {
        File file = new File(hrefURLStr);
        // 如果存在文件的话。则删除
        if (file.exists()) {
            file.delete();
        }
        // Throws IOException when the parent directory does not exist, because createNewFile does
        // not create parents.
        file.createNewFile();
        return file;
    }

    /**
     * Two-pass decode. The first pass reads only the dimensions, calculateInSampleSize turns them
     * into a divisor, and the second pass decodes at that reduced size, so the full-size bitmap is
     * never held in memory.
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res,
                                                         int resId, int reqWidth, int reqHeight) {

        // 第一步:获取BitmapFactory.Options 属性，这个自动填充属性类
        final BitmapFactory.Options options = new BitmapFactory.Options();

        // 第二步：这个是设置是否去加载这个图片，false：加载，true：不加载
        options.inJustDecodeBounds = true;
        // 第三步：加载图片，获取到属性类options，返回bitmap为null，但是上面的属性相当于已经加载了
        BitmapFactory.decodeResource(res, resId, options);

        // inSampleSize表示缩略图大小为原始图片大小的几分之一
        // inSampleSize = 1,缩略图大小与原始图片大小相同，inSampleSize=2，缩略图大小输入原始图片大小的1/2，将不等于2的倍数的数向下调整为2的倍数值
        // 第四步，根据原始图片大小与需要大小的比例值，
        options.inSampleSize = Utils.calculateInSampleSize(options, reqWidth, reqHeight);

        // 第五步：重新设置属性，然后再load图片，则会按照图片大小，返回一张压缩后的图片
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // inJustDecodeBounds must be reset to false above, or this call would again return only
        // bounds and a null bitmap.
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Does nothing when the path is missing. Whether the delete succeeded is not reported.
     */
    public static void deleteFile(String name) {
        File file = new File(name);
        if (file.exists())
            file.delete();
    }

    /**
     * 删除目录下的文件
     *
     * @param filePath
     */
    public static void deleteSubFiles(String filePath) {
        File basePath = new File(filePath);
        if (basePath.exists()) {
            // Only direct children are deleted. A child directory that still holds files stays,
            // because File.delete does not remove non-empty directories, and nested contents are
            // never visited. A path that names a plain file is left untouched.
            if (!basePath.isFile()) {
                File[] files = basePath.listFiles();
                for (File file : files) {
                    file.delete();
                }
            }
        }
    }

    /**
     * 获取手机分辨率从dp到px
     *
     * @param context
     * @param dpValue
     * @return
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values to the nearest integer. Example:
        // 11dp at density 1.5 is 16.5, plus 0.5 gives 17, where a plain cast would give 16.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 让double类型转成百分数
     *
     * @param num
     * @return
     */
    public static String doubleToPercentage(double num) {
        // The percent format multiplies by 100 and uses the default locale's symbols.
        NumberFormat nf = NumberFormat.getPercentInstance();
        // Forcing two fraction digits makes 0.5 format as "50.00%" in an English locale instead of
        // "50%".
        nf.setMinimumFractionDigits(2);
        return nf.format(num);
    }

    /**
     * 检查指定路径下的文件是否存在
     *
     * @param filePath 指定的文件路径
     * @return 文件是否存在
     */
    public static boolean fileExist(String filePath) {
        if (filePath == null) {
            // Unlike the other file helpers, a null path throws with a message instead of
            // returning false.
            throw new NullPointerException("file path is null!");
        }
        File file = new File(filePath);
        return file.exists();
    }

    /**
     * 生成URL字符串 如果urlParamsMap中有值，转换指定格式添加到url后返回
     *
     * @param url          基础url
     * @param urlParamsMap 参数
     * @param encodingType 编码格式
     * @return
     */
    public static String generateURL(String url, Map<String, String> urlParamsMap, String encodingType) {
        if (urlParamsMap == null || urlParamsMap.size() == 0) {
            return url;
        }
        // Parameters are URL-encoded with encodingType by the two-argument overload.
        String urlParamsString = generateURLParams(urlParamsMap, encodingType);
        // If every entry is skipped as blank, or the encoding is rejected, the url comes back
        // unchanged, so no bare "?" is appended.
        if (urlParamsString == null || "".equals(urlParamsString)) {
            return url;
        }

        return url + "?" + urlParamsString;
    }

    /**
     * 根据Map生成url参数 a=1&b=2
     *
     * @param urlParamsMap
     * @return
     */
    public static String generateURLParams(Map<String, String> urlParamsMap) {
        if (urlParamsMap == null || urlParamsMap.size() == 0) {
            return "";
        }

        StringBuilder paramsBuilder = new StringBuilder();
        // Order follows the map's key set, so a HashMap gives no fixed parameter order.
        for (Iterator<String> paramsIterator = urlParamsMap.keySet().iterator(); paramsIterator != null && paramsIterator.hasNext(); ) {
            // 获取urlParamsMap中的key
            String key = paramsIterator.next();
            // Blank keys are skipped.
            if (key == null || "".equals(key.trim())) {
                continue;
            }
            // 获取urlParamsMap中的key对应的值
            String value = urlParamsMap.get(key);
            // Pairs with a null or whitespace-only value are dropped entirely rather than sent as
            // "key=".
            if (value == null || "".equals(value.trim())) {
                continue;
            }

            // Keys and values are appended without percent-encoding. Use the two-argument overload
            // when they may contain &, = or spaces.
            paramsBuilder.append(key).append("=").append(urlParamsMap.get(key)).append("&");
        }

        // 去掉paramsBuilder最后一个&
        if (paramsBuilder.length() > 0) {
            // Removes the "&" left after the last pair. Example: {a=1, b=2} builds "a=1&b=2&" and
            // ends as "a=1&b=2", in whatever order the map iterates.
            paramsBuilder.deleteCharAt(paramsBuilder.length() - 1);
        }

        return paramsBuilder.toString();
    }

    /**
     * 生成指定编码格式的URL参数的字符串(参数名和参数值均为指定编码格式) 形如:name1=value1&name2=value2 注意 没有?, 主要用于请求的body部分
     *
     * @param urlParamsMap 保存参数名和参数值的Map集合
     * @param encodingType 指定的编码格式
     * @return (用于GET方法时或body部分) body部分的URL字符串
     */
    public static String generateURLParams(Map<String, String> urlParamsMap, String encodingType) {
        if (urlParamsMap == null || urlParamsMap.size() == 0) {
            return "";
        }

        StringBuilder paramsBuilder = new StringBuilder();
        try {
            for (Iterator<String> paramsIterator = urlParamsMap.keySet().iterator(); paramsIterator != null && paramsIterator.hasNext(); ) {
                // 获取urlParamsMap中的key
                String key = paramsIterator.next();
                if (key == null || "".equals(key.trim())) {
                    continue;
                }
                // 获取urlParamsMap中的key对应的值
                String value = urlParamsMap.get(key);
                if (value == null || "".equals(value.trim())) {
                    continue;
                }

                // URLEncoder uses form encoding, so a space becomes "+" and "&" becomes "%26".
                paramsBuilder.append(URLEncoder.encode(key, encodingType)).append("=").append(URLEncoder.encode(urlParamsMap.get(key), encodingType)).append("&");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // 去掉paramsBuilder最后一个&
        if (paramsBuilder.length() > 0) {
            paramsBuilder.deleteCharAt(paramsBuilder.length() - 1);
        }

        return paramsBuilder.toString();
    }

    /**
     * 获得APN接入点用户
     *
     * @param context
     * @return
     */
    public static String getAPNUser(Context context) {
        // Stays null when the preferred APN has no row or no "user" column.
        String apnUser = null;
        // 访问到APN的具体信息的uri
        final Uri preferAPN_URI = Uri.parse("content://telephony/carriers/preferapn");
        // 查询当前首选接入点
        Cursor cursor = context.getContentResolver().query(preferAPN_URI, null, null, null, null);
        // 判断是否有下一个项目，也就是判断curse是否有元素
        if (cursor.moveToNext()) {
            // The column is looked up by name, so a provider without a "user" column gives -1 here
            // and null is returned.
            int indexUser = cursor.getColumnIndex("user");
            if (indexUser != -1) {
                apnUser = cursor.getString(indexUser);
            }
        }
        // The cursor is closed only after the column read finishes.
        cursor.close();
        return apnUser;
    }

    /**
     * 获取活动网络
     *
     * @param context
     * @return
     */
    public static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = getConnectivityManager(context);
        // The system service may be absent, so a missing ConnectivityManager yields null instead
        // of an exception.
        if (cm == null) {
            return null;
        }
        return cm.getActiveNetworkInfo();
    }

    public static int getAppVersionCode(Context context) {
        // 0 is what callers get when the package lookup fails, and the failure is only logged.
        int versionCode = 0;
        String pkName = context.getPackageName();// 包名
        PackageManager pm = context.getPackageManager();

        try {
            versionCode = pm.getPackageInfo(pkName, 0).versionCode;
        } catch (Exception e) {
            Log.e(TAG, "Get PackageInfo Exception: " + e);
        }

        return versionCode;
    }

    public static String getAppVersionName(Context context) {
        // This placeholder is returned when the lookup throws. A manifest without a version name
        // gives null instead.
        String versionName = "ValueUndefined";
        String pkName = context.getPackageName();// 包名
        PackageManager pm = context.getPackageManager();

        try {
            versionName = pm.getPackageInfo(pkName, 0).versionName;
        } catch (Exception e) {
            Log.e(TAG, "Get PackageInfo Exception: " + e);
        }

        return versionName;
    }

    /**
     * 以一个高度为参照物，返回显示完整内容的最大字体大小
     *
     * @param size 初始字体大小
     * @param str  初始字符串
     * @param w
     * @param h
     * @return
     */
    public static float getBiggestFontSizeToFillTheView(float size, String str, int w, int h) {
        // A fresh Paint is used, so only the text size varies. Typeface and style of the target
        // view are not taken into account when measuring.
        Paint p = new Paint();
        boolean tooBig = false;
        // Returns 0 for a zero-sized box or empty text, before any measuring.
        if (w == 0 || h == 0 || TextUtils.isEmpty(str)) {
            return 0f;
        }
        float maxWidth = w;
        int textWidth;
        // Shrinks one unit at a time until the measured width is strictly less than w or the size
        // reaches 0.
        do {
            p.setTextSize(size);
            textWidth = (int) p.measureText(str);
            size--;
        } while (textWidth >= maxWidth && size > 0);
        // The loop decrements once more after the last size it measured, so adding 1 restores that
        // size. Example: start 40, width fits first at 35; the loop exits with 34, and this makes
        // it 35.
        size += 1;
        p.setTextSize(size);
        Paint.FontMetrics fm = p.getFontMetrics();
        // text height from ascent to descent
        double textHeight = Math.ceil(fm.descent - fm.ascent);
        // Height runs from ascent to descent at the width-fitting size. While it exceeds h, the
        // loop measures the current size and then decrements. Example: 35 is too tall and 34 fits,
        // so the loop ends with size 33.
        while (textHeight > h && textHeight > 0.0) {
            tooBig = true;
            p.setTextSize(size);
            fm = p.getFontMetrics();
            textHeight = Math.ceil(fm.descent - fm.ascent);
            size--;
        }
        // Only after the height loop ran is one added back, turning 33 into 34 in that example.
        // Otherwise the width-fitting size is returned unchanged.
        if (tooBig)
            size += 1;
        return size;
    }

    public static ConnectivityManager getConnectivityManager(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * 容量是字节为单位,此方法获取外部存储空间可用容量
     *
     * @return
     */
    public static long getExternalStorageAvailableSpace() {
        // Call this only once storage is mounted, as isSDcardEnable does, because
        // getExternalStoragePath returns null otherwise.
        StatFs sf = new StatFs(getExternalStoragePath());
        long blockSize = sf.getBlockSize();
        long availCount = sf.getAvailableBlocks();
        // Both counts are held as long before multiplying, so large volumes do not overflow int.
        return availCount * blockSize;
    }

    /**
     * 获取SD卡根目录路径
     *
     * @return
     */
    public static String getExternalStoragePath() {
        String path = null;
        // Only MEDIA_MOUNTED gives a path. A read-only mount reports a different state and also
        // yields null.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            path = Environment.getExternalStorageDirectory().getPath();
        }
        return path;
    }

    /**
     * 取文件的内容
     *
     * @param filePath 文件的路径
     * @param code     文件的编码格式
     * @return 文件的内容
     */
    public static String getFileContent(String filePath, String code) {
        FileInputStream fileInputStream = null;

        try {
            // The whole file is buffered before decoding, so a multibyte character split across
            // two 1 KB reads still decodes correctly.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
            byte[] b = new byte[1024];
            int count;
            fileInputStream = new FileInputStream(filePath);
            while ((count = fileInputStream.read(b)) != -1) {
                buffer.write(b, 0, count);
            }
            return new String(buffer.toByteArray(), code);
        } catch (Exception e) {
            // Any failure, such as a missing file or an unknown charset name, returns null. The
            // finally block closes the stream on every path.
            return null;
        } finally {
            close(fileInputStream);
        }
    }

    public static String getFileName(String filePath) {
        String result = null;
        if (null == filePath) {
            return null;
        }

        // Splits on both "/" and "\" so either separator style works. Split drops trailing empty
        // pieces, so "a/b/" yields "b".
        String[] nameSplits = filePath.split("[/\\\\]");
        result = nameSplits[nameSplits.length - 1];

        // Cuts at the first dot, so "dir/c.tar.gz" gives "c". getSubFile strips only the last
        // extension instead.
        int dotIndex = result.indexOf(".");
        if (dotIndex != -1) {
            result = result.substring(0, dotIndex);
        }

        return result;
    }

    /**
     * 返回用户的IMSI码
     *
     * @param context
     * @return
     */
    public static String getIMSI(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getSubscriberId can return null, which the prefix checks below guard against.
        return telephonyManager.getSubscriberId();
    }

    /**
     * 获得当前网络接入点
     *
     * @param context
     * @return
     */
    public static String getNetInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netWorkInfo = cm.getActiveNetworkInfo();

        // Null when no network is active. Otherwise the active network's extra info, which may
        // itself be null.
        if (netWorkInfo == null) {
            return null;
        }
        return netWorkInfo.getExtraInfo();
    }

    /**
     * 获得在AndroidManifest.xml文件中的版本名称
     *
     * @param context
     * @return
     */
    public static String getPackageVersionName(Context context) {
        // 1)得到包管理器
        PackageManager pm = context.getPackageManager();
        // Empty string on lookup failure, unlike getAppVersionName, which returns a placeholder.
        String name = "";
        try {
            // 2)得到PackageInfo，这里要传入两个参数，第一个是包名，第二个是额外信息，这里直接写0即可
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            name = info.versionName;// 得到版本名称
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return name;
    }

    public static int getPixelSize(Context ctx, String strSize) {
        int i = 0;
        // Stops at the first non-digit, so "12dp" keeps "12" and "1.5dp" keeps only "1".
        for (i = 0; i < strSize.length(); i++) {
            if (strSize.charAt(i) < '0' || strSize.charAt(i) > '9') {
                break;
            }
        }
        strSize = strSize.substring(0, i);
        // A string that starts with a non-digit leaves an empty prefix, and parseInt then throws
        // NumberFormatException.
        int pixelSize = Integer.parseInt(strSize);
        Resources resource = ctx.getResources();
        float density = resource.getDisplayMetrics().density;
        // Scales with the same rounding as dip2px. Example: "12dp" at density 2 gives 24.
        pixelSize = (int) (pixelSize * density + 0.5f);
        return pixelSize;
    }

    /**
     * Unlike getExternalStoragePath, the mount state is not checked here.
     */
    public static File getSDcardFile() {
        // 得到当前外部存储设备的目录
        return Environment.getExternalStorageDirectory();
    }

    public static String getSDcardPath() {
        // 得到当前外部存储设备的目录路径
        return getSDcardFile().getAbsolutePath();
    }

    public static int getStatusBarHeight(Activity activity) {
        Rect frame = new Rect();
        // The value is the top of the window's visible frame, so it depends on the window having
        // been laid out with the status bar shown.
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        return frame.top;
    }

    /**
     * @Description: 获取相同名字(不含扩展名)的文件
     * @param: @param dir 查找的目录
     * @param: @param fileName 不含扩展名的文件名
     * @return: File
     */
    public static File getSubFile(File dir, String fileName) {
        File subFile = null;
        if (dir.exists()) {
            File[] files = dir.listFiles();
            for (File file : files) {
                String name = file.getName();
                // Strips only the last extension, so "report.v2.txt" matches "report.v2", not
                // "report".
                int dotIndex = name.lastIndexOf(".");
                if (dotIndex != -1) {
                    name = name.substring(0, dotIndex);
                }
                // The first match in listFiles order wins, and that order is unspecified, so with
                // both "a.txt" and "a.jpg" present either one may be returned. Null when the
                // directory is missing or nothing matches.
                if (name.equals(fileName)) {
                    subFile = file;
                    break;
                }
            }
        }
        return subFile;
    }

    /**
     * 判断输入值是否为空,如果为空,取提供的另外一个值
     *
     * @param str        需要判断的参数值
     * @param defaultStr 决断使用的默认值
     * @return
     */
    public static String isBlank(String str, String defaultStr) {
        // A whitespace-only string counts as blank: "  " returns defaultStr, while " x " is
        // returned as given, untrimmed.
        return null == str || 0 == str.trim().length() ? defaultStr : str;
    }

    /**
     * 判断IMSI是否是中国移动的号码
     *
     * @param context
     * @return
     */
    public static boolean isChinaMobileIMSI(Context context) {
        String imsiKey = getIMSI(context);

        // Matches the IMSI against fixed prefixes. A null IMSI gives false.
        if (null != imsiKey && (imsiKey.startsWith("46000") || imsiKey.startsWith("46002"))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 判断IMSI是否是中国电信的号码
     *
     * @param context
     * @return
     */
    public static boolean isChinaTelecomIMSI(Context context) {
        String imsiKey = getIMSI(context);

        // Same pattern as above with a single prefix.
        if (null != imsiKey && imsiKey.startsWith("46003")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 判断IMSI是否是中国联通的号码
     *
     * @param context
     * @return
     */
    public static boolean isChinaUnicomIMSI(Context context) {
        String imsiKey = getIMSI(context);

        // A null IMSI again gives false.
        return null != imsiKey && imsiKey.startsWith("46001");
    }

    public static boolean isJpgFile(File file) {
        // Directories are rejected first. A path that does not exist is not a directory, so a
        // missing "x.JPG" still returns true.
        if (file.isDirectory()) {
            return false;
        }
        // The match is case-insensitive but accepts only ".jpg", so ".jpeg" names return false.
        return file.getName().toLowerCase().endsWith(".jpg");
    }

    /**
     * 判断手机GPRS网络是否有效
     *
     * @param context 上下文对象
     * @return true 有效，false 无效
     */
    public static boolean isMobileNetAvailable(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        // Only the active network is checked, so this returns false when mobile data is up but
        // another network is active.
        return isMobileNetAvailable(networkInfo);
    }

    /**
     * 判断手机GPRS网络是否有效
     *
     * @param networkInfo 网络信息
     * @return true 有效， false 无效
     */
    public static boolean isMobileNetAvailable(NetworkInfo networkInfo) {
        boolean netState = false;
        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE && networkInfo.isConnected()) {
            netState = true;
        }

        return netState;
    }

    /**
     * 判断手机网络是否有效
     *
     * @param context 上下文对象
     * @return true 有效，false 无效
     */
    public static boolean isNetAvailable(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        return isNetAvailable(networkInfo);
    }

    /**
     * 判断手机网络是否有效
     *
     * @param networkInfo 网络信息
     * @return true 有效， false 无效
     */
    public static boolean isNetAvailable(NetworkInfo networkInfo) {
        boolean netState = false;
        // Any connected network type counts here, unlike isNetworkAvailable, which accepts only
        // Wi-Fi and mobile.
        if (networkInfo != null && networkInfo.isConnected()) {
            netState = true;
        }

        return netState;
    }

    /**
     * 判断网络是否连接
     *
     * @param context
     * @return
     */
    public static boolean isNetworkAvailable(Context context) {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            // Scans every network, not just the active one.
            NetworkInfo[] info = cm.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    // Returns true at the first connected Wi-Fi or mobile entry. Connected
                    // networks of other types, such as Ethernet, are ignored.
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        if (info[i].getType() == ConnectivityManager.TYPE_WIFI) {
                            return true;
                        } else if (info[i].getType() == ConnectivityManager.TYPE_MOBILE) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public static boolean isSDcardEnable() {
        String path = null;
        // The mount state decides whether a path is set at all.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            path = Environment.getExternalStorageDirectory().getPath();
        }
        // Short-circuit order matters here. The space query builds StatFs from the external
        // storage path, so it runs only after the mount check has produced one.
        return null != path && getExternalStorageAvailableSpace() > 0;
    }

    public static boolean isSameCharset(String encodingType1, String encodingType2) {
        // Charset.forName throws for unknown or illegal names. Aliases resolve to one Charset, so
        // "UTF8" and "UTF-8" compare equal.
        Charset charset1 = Charset.forName(encodingType1);
        Charset charset2 = Charset.forName(encodingType2);

        return charset1.equals(charset2);
    }

    public static boolean isSameFile(String pathSrc, String pathDest) {
        boolean result = false;
        File fileSrc = new File(pathSrc);
        File fileDest = new File(pathDest);
        // File.equals compares abstract path strings, not files on disk. So "a/../b" and "b", or a
        // relative and an absolute path to one file, compare unequal.
        if (fileSrc.equals(fileDest)) {
            result = true;
        }
        return result;
    }

    public static boolean isTxtFile(File file) {
        // Same rules as isJpgFile, but for a ".txt" suffix.
        if (file.isDirectory()) {
            return false;
        }
        return file.getName().toLowerCase().endsWith(".txt");
    }

    /**
     * 判断手机Wifi网络是否有效
     *
     * @param context 上下文对象
     * @return true 有效，false 无效
     */
    public static boolean isWifiAvailable(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        return isWifiAvailable(networkInfo);
    }

    /**
     * 判断手机Wifi网络是否有效
     *
     * @param networkInfo 网络信息
     * @return true 有效，false 无效
     */
    public static boolean isWifiAvailable(NetworkInfo networkInfo) {
        boolean netState = false;
        // Like the mobile check, this looks only at the active network.
        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected()) {
            netState = true;
        }

        return netState;
    }

    /**
     * 判断wifi是否已连接
     *
     * @param context
     * @return
     */
    public static boolean isWifiEnable(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Asks for the Wi-Fi network directly rather than the active one, so this can be true
        // while another network is the active one.
        NetworkInfo wifiNetInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (null != wifiNetInfo && wifiNetInfo.isConnected()) {
            return true;
        }
        return false;
    }

    public static Bitmap loadImg(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The first pass fills only the dimensions. The second pass decodes with the computed
        // inSampleSize, returning null if the file cannot be decoded.
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
     *
     * @param context
     * @param pxValue
     * @return
     */
    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Same rounding as dip2px, in reverse. Example: 17px at density 1.5 is about 11.33, and
        // adding 0.5 truncates to 11.
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * 读取输入流中的数据
     *
     * @param inputStream
     * @param code 编码格式
     * @return
     * @throws IOException
     */
    public static String read(InputStream inputStream, String code) throws IOException {
        // Buffers the whole stream before decoding, like getFileContent. Here the stream is left
        // open, and IOException or UnsupportedEncodingException propagate to the caller.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while (true) {
            int count = inputStream.read(buffer);
            if (count == -1) {
                break;
            }
            baos.write(buffer, 0, count);
        }

        return new String(baos.toByteArray(), code);
    }

    /**
     * 修改文件名称
     *
     * @param pathSrc
     * @param pathDest
     */
    public static void renameFile(String pathSrc, String pathDest) {
        File fileSrc = new File(pathSrc);
        File fileDest = new File(pathDest);
        // The boolean from renameTo is not returned, so callers cannot tell whether the rename
        // happened.
        fileSrc.renameTo(fileDest);
    }

    public static void setScreenBrightness(Activity activity, float brightness) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // For this window only, 0 to 1 sets the brightness and a negative value returns to the
        // system setting.
        lp.screenBrightness = brightness;
        // The modified attributes must be set back on the window before the change takes effect.
        window.setAttributes(lp);
    }

    /**
     * 自定义显示消息，显示在顶部水平居中，向下偏移200
     *
     * @param ctx     上下文
     * @param message 消息
     */
    public static void showToast(Context ctx, String message) {
        Toast toast = Toast.makeText(ctx, message, Toast.LENGTH_SHORT);
        // The default toast view is wrapped in a horizontal LinearLayout, which then becomes the
        // toast's view.
        View toastView = toast.getView();

        LinearLayout linearLayout = new LinearLayout(ctx);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.addView(toastView);
        toast.setView(linearLayout);

        // Top-center gravity combined with TOAST_OFFSET_Y places the toast near the top of the
        // screen instead of the default bottom position.
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, TOAST_OFFSET_X, TOAST_OFFSET_Y);
        toast.show();
    }

    /**
     * 该表是否存在
     *
     * @param ctx
     * @param tableName
     * @return
     */
    public static boolean tableExist(Context ctx, String tableName) {
        // Queries sqlite_master through DBHelper. The table name is bound as a ? argument, so it
        // is matched literally.
        Cursor c = DBHelper.query("sqlite_master", null, "type = 'table' and name = ?", new String[]{tableName}, null, null, null);
        // True when at least one row matches. The cursor is closed before returning.
        boolean result = c.moveToNext();
        c.close();
        return result;
    }

    /**
     * 解压assets中的zip文件到指定目录
     *
     * @param ctx       上下文对象
     * @param assetPath asset目录
     * @param savePath  sdcard目录路径
     * @param override  如果存在是否覆盖
     * @throws IOException
     */
    public static void unZip(Context ctx, String assetPath, String savePath, boolean override) throws IOException {
        File file = new File(savePath);
        if (!file.exists()) {
            // mkdirs creates the whole target path, so entries can be written directly beneath it.
            file.mkdirs();
        }

        InputStream istream = ctx.getAssets().open(assetPath);

        ZipInputStream zipIStream = new ZipInputStream(istream);
        ZipEntry ze = zipIStream.getNextEntry();

        // A 1 MB buffer is reused for every file entry.
        byte[] buffer = new byte[1024 * 1024];
        int count;

        while (ze != null) {
            if (ze.isDirectory()) {
                // Directory entries use mkdir, which does not create missing parents. They rely on
                // the archive listing parent directories before their children.
                File directoryFile = new File(savePath + File.separator + ze.getName());
                // When override is false, existing directories and files are skipped. For a
                // skipped file, the next getNextEntry call passes over that entry's bytes.
                if (override || !directoryFile.exists()) {
                    directoryFile.mkdir();
                }
            } else {
                File temFile = new File(savePath + File.separator + ze.getName());
                if (override || !temFile.exists()) {
                    temFile.createNewFile();

                    FileOutputStream fos = new FileOutputStream(temFile);
                    // The zip stream reports end at the boundary of the current entry, so this
                    // loop copies exactly one entry's bytes.
                    while ((count = zipIStream.read(buffer)) > 0) {
                        fos.write(buffer, 0, count);
                    }
                    // This stream is closed only after a successful copy. An IOException from the
                    // copy propagates out of unZip.
                    fos.close();
                }
            }
            ze = zipIStream.getNextEntry();
        }

        // Closing the zip stream also closes the asset stream it wraps.
        zipIStream.close();
    }

    public static boolean writeContent(String path, byte[] content) {
        FileOutputStream fos = null;
        try {
            // Creates the file, or truncates an existing one, at path. A missing parent directory
            // throws, and the catch turns that into false.
            fos = new FileOutputStream(path);
            fos.write(content);
            return true;
        } catch (Exception e) {
            // Any exception, including null content, gives false. The finally block closes the
            // stream whether or not the write succeeded.
            return false;
        } finally {
            close(fos);
        }
    }
}
