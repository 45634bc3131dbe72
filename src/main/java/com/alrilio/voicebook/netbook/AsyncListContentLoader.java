/*
 * Loads list images in the background and keeps them both on disk and in a memory cache of soft
 * references. loadDrawable answers from memory at once while the soft reference is alive.
 * Otherwise it starts a thread that calls loadImage, posts the result through a Handler to a
 * ContentCallback, and then caches it. loadImage reads the image file from external storage, or
 * from the app's files directory when none is mounted, and downloads it over HTTP only when no
 * file exists yet. isInsideFolder keeps that file path under the base folder.
 */
package com.alrilio.voicebook.netbook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alrilio.net.txprotocol.HttpHeader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AsyncListContentLoader
{
    private final String TAG = "AsyncListContentLoader";
    private Context mContext;

    /**
     * Keyed by image URL. Once the system clears a soft reference, its entry remains but yields
     * null, and the image is loaded again.
     */
    private Map<String, SoftReference<Drawable>> imageCache;

    /**
     * 调度图片缩放
     */
    private Bitmap getThumbBitmap(byte[] image)
    {
        // The first decode reads only the bounds and overwrites the preset outHeight with the real
        // height. The sample size is then height/48, rounded up when its first decimal digit is
        // nonzero. For example, height 130 gives ratio 1300/48 = 27, which is not a multiple of
        // 10, so 37 and sampleSize 3. Height 96 gives ratio 20 and sampleSize 2, and height 30
        // gives 6, then 16, then 1. The result is stretched to 48 by 48 whatever its aspect ratio.
        Options options = new Options();
        options.outHeight = 48;
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(image, 0, image.length, options);

        options.inJustDecodeBounds = false;
        int ratio = 10 * options.outHeight / 48;
        if (ratio % 10 != 0)
        {
            ratio += 10;
        }
        int sampleSize = ratio/10;
        if (sampleSize <= 0)
        {
            sampleSize = 1;  // 不应小于1，iSampleSize=1 原图 iSampleSize=2 1/4
        }
        options.inSampleSize = sampleSize;

        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length, options);

        return Bitmap.createScaledBitmap(bitmap, 48, 48, true);
    }

    public AsyncListContentLoader(Context context)
    {
        mContext = context;
        // Written by the loading threads and read on the UI thread.
        imageCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Drawable>>());
    }

    public Drawable loadDrawable(final String imageUrl, final ContentCallback contentCallback, final String folderName)
    {
        // A hit with a live reference returns synchronously and never calls the callback; a
        // cleared reference falls through to a reload.
        if (imageCache.containsKey(imageUrl))
        {
            SoftReference<Drawable> reference = imageCache.get(imageUrl);
            Drawable drawable = reference.get();
            if (drawable != null)
            {
                return drawable;
            }

        }

        // The no-argument Handler binds to the calling thread's looper, so loadDrawable must be
        // called on a looper thread such as the UI thread, and imageLoaded then runs there.
        final Handler handler = new Handler()
        {
            public void handleMessage(Message message)
            {
                switch (message.what)
                {
                    case 0:
                        contentCallback.imageLoaded((Drawable) message.obj, imageUrl);
                        break;
                }
            }
        };

        // Each miss starts a new thread, so repeated calls for one URL before the first load
        // finishes each load it again.
        new Thread()
        {
            public void run()
            {
                Drawable drawable = loadImage(imageUrl, folderName);
                // On a null result nothing is posted or cached, so the caller keeps its
                // placeholder and the next call tries again.
                if (drawable != null)
                {
                    Message message = handler.obtainMessage(0, drawable);
                    handler.sendMessage(message);
                    imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
                }

            }
        }.start();

        // null means the image can only arrive later, through the callback.
        return null;
    }

    /**
     * 同步下载图片
     */
    public Drawable loadImage(String uri, String folderName)
    {
        DefaultHttpClient httpClient = new DefaultHttpClient();

        BitmapDrawable drawable = null;
        String localPath = null;
        String basePath = null;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            basePath = Environment.getExternalStorageDirectory().getAbsolutePath();
            basePath += "/alrilio/VoiceBook/cache/img/";
            localPath = basePath + folderName;
        }
        else
        {
            // Used when external storage is not mounted.
            basePath = mContext.getFilesDir() + File.separator + "BookListInfo" + File.separator;
            localPath = basePath + folderName;
        }

        File targetFile = new File(localPath);

        // Returns null for a folderName that resolves outside basePath, for example one containing
        // "../", before any file is read or written.
        if (!isInsideFolder(targetFile, new File(basePath)))
        {
            httpClient.getConnectionManager().shutdown();
            return null;
        }

        // An existing file is used as it is; if it does not decode, it is deleted and null is
        // returned, so the next call downloads it again.
        if (targetFile != null
                && targetFile.exists())
        {
            Bitmap bitmap = BitmapFactory.decodeFile(localPath);
            if (bitmap == null)
            {
                targetFile.delete();
            }
            else
            {
                drawable = new BitmapDrawable(bitmap);
            }
        }
        else
        {
            try
            {
                HttpGet httpGet = new HttpGet(uri);

                // Adds the common request headers from HttpHeader before sending.
                List<Header> lstHeader = new HttpHeader(mContext).getHeader();
                for (int i=0, size=lstHeader.size(); i<size; i++)
                {
                    httpGet.addHeader(lstHeader.get(i));
                }

                HttpResponse httpResponse = httpClient.execute(httpGet);

                HttpEntity entity = httpResponse.getEntity();

                int statusCode = httpResponse.getStatusLine().getStatusCode();
                String statusInfo = httpResponse.getStatusLine().getReasonPhrase();
                String message = String.valueOf(statusCode) + ";" + statusInfo;

                InputStream inputStream = entity.getContent();
                if (inputStream != null)
                {
                    // The whole body is written to the target file and decoded from there, so the
                    // disk copy is what later calls reuse.
                    targetFile.getParentFile().mkdirs();
                    FileOutputStream outputStream = new FileOutputStream(targetFile);

                    byte[] buffer = new byte[1024];
                    int len = inputStream.read(buffer);
                    while (len != -1)
                    {
                        outputStream.write(buffer, 0, len);
                        len = inputStream.read(buffer);
                    }
                    outputStream.close();
                    inputStream.close();

                    Bitmap bitmap = BitmapFactory.decodeFile(localPath);
                    if (bitmap == null)
                    {
                        targetFile.delete();
                    }
                    else
                    {
                        drawable = new BitmapDrawable(bitmap);
                    }
                }
            }
            catch (Exception e) {
            	// Deletes any partly written file, so a failed download is not later taken for a
            	// cached image.
            	httpClient.getConnectionManager().shutdown();
            	
                File file = new File(localPath);
                if (file.exists()) {
                	file.delete();
                }
                
                Log.e(TAG, "doInBackground Exception: " + e);
            }
        }

        return drawable;
    }

    private boolean isInsideFolder(File file, File folder)
    {
        try
        {
            // Appending the separator makes the test match whole path segments: for folder /a/img,
            // /a/img/x.png passes but /a/imgother/x.png does not. If a canonical path cannot be
            // resolved, the file counts as outside.
            String folderPath = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(folderPath);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Receives the loaded drawable with the URL it was requested for, on the thread that called
     * loadDrawable.
     */
    public interface ContentCallback
    {
        public void imageLoaded(Drawable imageDrawable, String imageUrl);
    }
}
