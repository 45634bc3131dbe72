/*
 * Scans a directory tree in the background for text files whose names contain a keyword, then
 * sorts the matches. The caller runs the task with a root path and a keyword, then reads the
 * collected files through getFileList after it finishes. The scan checks a volatile flag that
 * cancel sets, so a cancel from another thread stops it from going deeper. The result string is
 * always RESULT_OK unless the argument check throws.
 */
package com.alrilio.voicebook;

import android.content.Context;
import android.os.AsyncTask;

import com.sinovoice.util.debug.JTLog;
import com.alrilio.utils.FileSortComparator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class LocalBooksTask extends AsyncTask<String, Integer, String>{

	private final String TAG = "ScanFileTask";
	
	private final String RESULT_OK = "result_ok";
	
	private final String RESULT_ERROR = "result_error";
	
	private volatile boolean cancelFlag = false;

	private ArrayList<File> mFileList;

	private Context mContext;
	
	public LocalBooksTask(Context context) {
		mContext = context;
		initFileList();
	}
	
	/**
	 * 递归遍历U盘（SD卡）下所有文件
	 * 
	 * @param root
	 *            用于遍历文件的根目录
	 * @param key
	 *            关键字
	 */
	private void scanFile(File root, String key) {
		
		// This check runs once per directory. After a cancel, each further subdirectory returns at
		// once, but the files already listed in the current directory are still tested.
		if (cancelFlag) return;
		
		File[] files = null;
		if (root != null) {
			// listFiles returns null when the path is not a directory or cannot be read, and the
			// next check skips that case.
			files = root.listFiles();
		}
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					scanFile(file, key);
				} else if (file.isFile()) {
					// doInBackground has already lowercased the key, so matching ignores case. For
					// example, "My Story.TXT" with key "story" is added.
					if (file.getName().toLowerCase().endsWith(".txt")
							&& file.getName().toLowerCase().contains(key)) {
						mFileList.add(file);
					}
				}
			}
		}
	}


	private void initFileList() {
		mFileList = new ArrayList<File>();
	}

	/**
	 * Sets the flag before calling AsyncTask.cancel(true), so the recursive scan sees the stop
	 * even if the interrupt does not reach it.
	 */
	public boolean cancel(){
		cancelFlag = true;
		return super.cancel(true);
	}
	@Override
	protected String doInBackground(String... params) {
		if (params.length < 2) {
			throw new IllegalStateException(mContext.getString(R.string.params_count_error));
		}
		
		JTLog.e(TAG, "params [0] == " + params[0]);
		JTLog.e(TAG, "params [1] == " + params[1]);
		File root = new File(params[0]);
		String key = params[1];

		/**
		 * 获取了关键字之后，就可以开始搜索文件了
		 */
		
		if (null != key) {
			// A null key skips the scan entirely. The empty list is still sorted and reported as
			// RESULT_OK.
			scanFile(root, key.toLowerCase());
		}

		Collections.sort(mFileList,new FileSortComparator());
		
		JTLog.e(TAG, "filelist  "+mFileList.toString());
		return RESULT_OK;
	}
	
	/**
	 * Returns the list the background thread filled, not a copy. Read it only after the task has
	 * completed.
	 */
	public ArrayList<File> getFileList(){
		return mFileList;
	}
	
	public boolean isCanceled(){
		return cancelFlag;
	}
}
