/*
 * Downloads one URL into a local file on an AsyncTask background thread, resuming from a partial
 * ".tmp" file through an HTTP Range request and renaming it to the final path once all bytes are
 * in. doInBackground runs a retry loop: each attempt opens a connection, reads the total size from
 * Content-Range, records it in the download database, checks free space, then streams chunks while
 * publishing progress. mDownloadState and mIsExit are shared with callers on other threads:
 * getDownloadState reports progress, and setExitFlag or onCancelled stop the loop at the next
 * chunk or attempt boundary. Failed attempts wait five seconds and resume from the bytes already
 * written.
 */
package com.alrilio.download;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.sinovoice.util.debug.JTLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends AsyncTask<String, Integer, Integer> implements DownloadConsts {
    private final String TAG = "SoftDownloadTask";
    private final int DOWNLOAD_BUFFER_SIZE = 2048;
    private final String HTTP_FILE_SPLIT = "/";
    /**
     * Partial data is always written to mFilePath plus this suffix, so a final file at mFilePath
     * means a finished download.
     */
    private final String TEMP_EXP = ".tmp";

    private final byte[] UTF8_HEADER = {(byte) 0xef, (byte) 0xbb, (byte) 0xbf};
    private final byte[] UNICODE_HEADER = {(byte) 0xff, (byte) 0xfe};
    private final byte[] UNICODE_BE_HEADER = {(byte) 0xfe, (byte) 0xff};

    private Context mContext;
    private int mDownloadId;
    private String mFilePath;
    private boolean mIsExit;
    private int mDownloadState;
    private int mDownloadMode;
    /**
     * Bytes already present in the temp file; used both as the Range start and as the progress
     * numerator, and kept across attempts so a retry resumes instead of restarting.
     */
    private long mPosition;
    private String mRequestType;
    private byte[] mPostData;
    /**
     * Held as a field so onCancelled can disconnect the connection that doInBackground opened.
     */
    private HttpURLConnection mConn;
    private static final int DEFAULT_MAX_RETRY_TIME = 3;
    private int maxRetryCount = DEFAULT_MAX_RETRY_TIME;

    /**
     * Creates a download task
     *
     * @param context
     * @param downloadId
     * @param filePath
     * @param downloadMode
     * @param requestType
     * @param postData
     */
    public DownloadTask(Context context, int downloadId, String filePath, int downloadMode, String requestType, byte[] postData) {
        super();
        mContext = context;
        mDownloadId = downloadId;
        mFilePath = filePath;
        mDownloadMode = downloadMode;
        mRequestType = requestType;
        mPostData = postData;
    }

    // download completed
    private int onLoadComplete(File tmpFile) {
        int ret = DOWNLOAD_RESULT_OK;
        mDownloadState = DOWNLOAD_STATE_COMPLETION;
        mIsExit = true;
        File newFile = new File(mFilePath);
        tmpFile.renameTo(newFile);
        return ret;
    }

    /**
     * Stores the total byte count in the download_list row whose _id is mDownloadId; runs on every
     * attempt that gets a valid size.
     */
    private void writeFileSize(long size) {
        DownloadDBHelper operator = DownloadDBHelper.getInstance(mContext);
        ContentValues values = new ContentValues();
        values.put("size", size);
        operator.update("download_list", values, "_id = " + mDownloadId, null);
    }


    /**
     * write file to app private folder
     *
     * @param fileName
     * @param file
     */
    private void writeFileToAppPrivateFolder(String fileName, File file) {
        JTLog.v(TAG, "write to private folder, fileName:" + fileName);
        FileOutputStream out;
        try {
            out = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);
            FileInputStream in = new FileInputStream(file);

            byte[] buff = new byte[1024 * 10];
            int n;
            while ((n = in.read(buff)) > 0) {
                out.write(buff, 0, n);
            }
            out.close();
            in.close();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    @Override
    protected Integer doInBackground(String... params) {
        String url = params[0];
        int retCode = DOWNLOAD_RESULT_OK;

        // check the filePath first
        if (null == mFilePath || "".equals(mFilePath)) {
            mDownloadState = DOWNLOAD_STATE_PAUSE;
            return DOWNLOAD_RESULT_NO_DIR;
        } else if (new File(mFilePath).exists()) {
            mDownloadState = DOWNLOAD_STATE_COMPLETION;
            return DOWNLOAD_RESULT_OK;
        }

        String filePathName = mFilePath + TEMP_EXP;
        JTLog.i(TAG, "file name: " + filePathName);
        JTLog.i(TAG, "url name: " + url);
        // Parent directory is everything before the last "/", e.g. "/sdcard/books/a.mp3" gives
        // "/sdcard/books", created if absent.
        String filePath = mFilePath.substring(0, mFilePath.lastIndexOf(HTTP_FILE_SPLIT));
        JTLog.i(TAG, "file path: " + filePath);
        if (!new File(filePath).exists()) {
            new File(filePath).mkdirs();
        }

        File fileDownload = new File(filePathName);
        RandomAccessFile raf = null;

        if (!fileDownload.exists()) {
            try {
                fileDownload.createNewFile();
            } catch (IOException e1) {
                JTLog.e(TAG, "Can't create temp file:" + e1.toString());
                e1.printStackTrace();
                JTLog.e(TAG, "FreeSize = " + DownloadTools.getExternalStorageAvailableSpace());
                mDownloadState = DOWNLOAD_STATE_PAUSE;
                return DOWNLOAD_RESULT_FILE_CANNOT_CREATE;
            }
            mPosition = 0;
        } else {
            // An existing temp file resumes: with 40960 bytes on disk the request asks for
            // "bytes=40960-".
            mPosition = fileDownload.length();
        }
        int attemptCount = 0;
        while (!mIsExit) {
            // The check runs before incrementing, so maxRetryCount 3 allows four attempts before
            // giving up with the connect-fail state.
            if (attemptCount > maxRetryCount) { // max retry
                retCode = 7;
                mDownloadState = DOWNLOAD_STATE_CONNECT_FAIL;
                break;
            }
            attemptCount++;
            Log.i(TAG, "网络连接次数：" + attemptCount);
            InputStream is = null;
            // Breaking to this label ends only the current attempt, so the finally block closes
            // streams and the loop sleeps and retries.
            attempt:
            try {
                mDownloadState = DOWNLOAD_STATE_CONNECTING;

                byte[] bytes = new byte[DOWNLOAD_BUFFER_SIZE];
                URL myUrl = new URL(url);
                // get the file size which need to download from the website
                mConn = (HttpURLConnection) myUrl.openConnection();
                mConn.setConnectTimeout(6000);
                mConn.setAllowUserInteraction(true);
                mConn.setRequestProperty("Range", "bytes=" + mPosition + "-");
                JTLog.v(TAG, "mPosition:" + mPosition);
                // For POST, the body is written only when mPostData is set; other request types
                // keep the connection's default method.
                if (mRequestType.equals("GET")) {
                    mConn.setRequestMethod("GET");
                } else if (mRequestType.equals("POST")) {
                    mConn.setRequestMethod("POST");
                    mConn.setDoOutput(true);
                    OutputStream os = mConn.getOutputStream();
                    if (mPostData != null) {
                        os.write(mPostData);
                        os.close();
                    }
                }
                int code = mConn.getResponseCode();
                JTLog.i(TAG, "responseCode:" + code + ", " + mConn.getResponseMessage());
                String sHeader = mConn.getHeaderField("Content-Range");// file size
                long size = -1;
                if (sHeader != null) {
                    // Takes the total after the slash, e.g. "bytes 100-999/1000" gives 1000;
                    // without the header size stays -1.
                    size = Long.parseLong(sHeader.split("/")[1]);
                }
                JTLog.v(TAG, "size:" + size);
                // A temp file that already holds the whole resource completes without reading the
                // body.
                if (size > 0 && mPosition >= size) {
                    retCode = onLoadComplete(fileDownload);
                    break;
                }
                raf = new RandomAccessFile(fileDownload, "rw");
                raf.seek(mPosition);
                // A zero total completes at once; a missing total counts as no source and is
                // retried.
                if (size <= 0) {
                    if (size == 0) {
                        retCode = onLoadComplete(fileDownload);
                        break;
                    } else {
                        retCode = DOWNLOAD_RESULT_NO_SOURCE;
                        mDownloadState = DOWNLOAD_STATE_PAUSE;
                        // invalid size, try again
                        break attempt;
                    }
                }
                writeFileSize(size);
                JTLog.v(TAG, "network return size :" + size);
                long nAvailableSpace = DownloadTools.getExternalStorageAvailableSpace();
                JTLog.i(TAG, "nAvailableSpace = " + nAvailableSpace);
                // Compares the whole resource size, not the remaining bytes, against free external
                // storage; this break leaves the loop and returns the no-space code.
                if (size > nAvailableSpace) {
                    mDownloadState = DOWNLOAD_STATE_NO_SPACE;
                    raf.close();
                    raf = null;
                    retCode = DOWNLOAD_NO_SPACE;
                    break;
                }
                mDownloadState = DOWNLOAD_STATE_DOWNLOADING;
                Integer[] p = new Integer[3];
                is = mConn.getInputStream();
                int len;
                try {
                    while ((len = is.read(bytes)) != -1) {
                        raf.write(bytes, 0, len);
                        mPosition += len;
                        if (size > 0) {
                            // Progress is percent, total KB, downloaded KB: 512000 of 1024000
                            // bytes publishes 50, 1000, 500.
                            p[0] = (int) (mPosition * 100 / size);
                            p[1] = (int) (size >> 10);
                            p[2] = (int) (mPosition >> 10);
                            publishProgress(p);
                        }
                        // Exit requests are seen only between chunks.
                        if (mIsExit) {
                            break;
                        }
                        if (fileDownload.length() >= size) {
                            retCode = onLoadComplete(fileDownload);
                            break;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                is.close();
                if (mPosition >= size) {
                    retCode = onLoadComplete(fileDownload);
                    break;
                }
            } catch (IOException e) {
                retCode = DOWNLOAD_RESULT_NO_NETWORK;
                mDownloadState = DOWNLOAD_STATE_PAUSE;
                JTLog.e(TAG, "the error is:" + e.toString());
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (raf != null) {
                    try {
                        raf.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // mIsExit is set on completion or cancellation; otherwise the attempt failed and the
            // loop waits before reconnecting.
            if (mIsExit) {
                return retCode;
            } else {
                mDownloadState = DOWNLOAD_STATE_RETRY;
                JTLog.i(TAG, "the link :" + url + " begin download again.");
            }
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                mDownloadState = DOWNLOAD_STATE_PAUSE;
                mIsExit = true;
            }
        }
        return retCode;
    }

    /**
     * Returns download state
     *
     * @return int
     */
    public int getDownloadState() {
        return mDownloadState;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        mIsExit = true;
        if (mConn != null) {
            mConn.disconnect();
        }
        mDownloadState = DOWNLOAD_STATE_PAUSE;
        JTLog.v(TAG, "DownloadTask super.onCancelled()");
    }

    /**
     * Sets the download task stopped
     *
     * @param stop
     */
    public void setExitFlag(boolean stop) {
        mIsExit = stop;
    }

    /**
     * Sets the max retry count
     *
     * @param maxRetry
     */
    public void setMaxRetryCount(int maxRetry) {
        if (maxRetry < 0) {
            maxRetryCount = 0;
        } else {
            maxRetryCount = maxRetry;
        }
    }

}
