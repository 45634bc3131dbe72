/*
 * Downloads the URL given to execute into cacheDir/fileName. It writes to a "_temp" file first and
 * renames it only once the whole body has arrived. Static maps shared by all instances record
 * which keys are downloading right now and how many times each key has failed.
 */
package com.alrilio.voicebook.tianyi;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * 文件下载器<br>
 * 静态成员变量taskPool记录当前的task
 */
public class FileDownloader extends AsyncTask<String, Integer, Integer> {
	public final static int ERROR = 1;
	public final static int OK = 0;
	private static HashMap<String,Boolean> taskPool = new HashMap<String, Boolean>();	
	private static HashMap<String,Integer> taskFailedPool = new HashMap<String, Integer>();
	private String cacheDir,fileName,key;
	private boolean canceled;
	public static void remove(String key){
		synchronized (taskPool) {
			taskPool.remove(key);
		}		
	}
	public static void add(String key){
		synchronized (taskPool) {
			taskPool.put(key, true);
		}
	}
	public static boolean contain(String key){
		synchronized (taskPool) {
			Boolean c = taskPool.get(key);
			// True only while a download for this key is inside doInBackground; the entry is
			// removed at the end on success and on failure.
			return c==null?false:c;
		}
	}
	public static int getFailedNums(String key){
		Integer nums = taskFailedPool.get(key);
		return nums == null?0:nums;
	}
	
	/**
	 * 文件下载器
	 * @param cacheDir 保存文件的路径
	 * @param fileName 保存的文件名
	 * @param key 唯一标识
	 */
	public FileDownloader(String cacheDir,String fileName,String key) {
		super();
		this.cacheDir = cacheDir;
		this.fileName = fileName;
		this.key = key;
	}
	public void cancel(){
		if(!canceled){
			canceled = true;
			cancel(true);
		}
	}
	@Override
	protected Integer doInBackground(String... params) {
		// The key is marked before any file or network work, so contain reports it from the start.
		add(key);
		byte[] b = null;
		File file = null;
		FileOutputStream out = null;
		InputStream input = null;
		HttpURLConnection connection = null;
		int resp = ERROR;
		try {
			File dir = new File(cacheDir);
			if(!dir.exists()){
				dir.mkdirs();
			}
			// Leftover temp data from an earlier attempt is overwritten, because the stream below
			// is opened without append.
			file = new File(dir,fileName+"_temp");
			if(!file.exists()){
				file.createNewFile();
			}
			URL url = new URL(params[0]);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.connect();
			int code = connection.getResponseCode();
			if(code != HttpURLConnection.HTTP_OK){	
				resp = ERROR;
			} else {
				input = connection.getInputStream();
				b = new byte[1024];
				out = new FileOutputStream(file);
				int len = 0;
				while((len=input.read(b)) != -1&&!canceled){
					out.write(b, 0, len);
					out.flush();
				}
				
				// A cancelled download leaves resp at ERROR, so its temp file is deleted and it
				// counts as a failure.
				if(!canceled){//取消时不保存未下载完的文件
					file.renameTo(new File(dir,fileName));
					resp = OK;
				}
			}
		} catch (Exception e) {
			
			e.printStackTrace();
		}finally{
			if(input != null){
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(out != null){
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}		
		}
		// Each failure, whether an exception, a non-200 status or a cancel, adds one to the key's
		// count: two earlier failures and this one give getFailedNums 3.
		if(resp == ERROR){
			if(file != null&&file.exists()){
				file.delete();
			}
			taskFailedPool.put(key, getFailedNums(key)+1);
		}
		remove(key);
		return resp;
	}
}
