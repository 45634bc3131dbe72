/*
 * Downloads a book's chapters one after another in the background. Each chapter is appended to a
 * UTF-8 text file on external storage, and the new file length is written to the reading-history
 * table. onCreate loads the saved access token or opens the login screen. onStart turns a start
 * command into a chapter-info URL and hands it to startLoad. Each ChapterLoadTask fetches and
 * saves one chapter, and its completion callback updates the database, broadcasts the length and
 * starts the next chapter. taskPool, keyed by book ID, allows one running task per book.
 */
package com.alrilio.voicebook.tianyi;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;

import com.alibaba.fastjson.JSON;
import com.alrilio.utils.FileEncodingUtils;
import com.alrilio.utils.Utils;
import com.alrilio.voicebook.utils.DBHelper;
import com.alrilio.widget.TextToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 该Service负责章节的加载,加载实际的内容保存至SDCard，并更新数据库中的信息
 * <br>
 * 如果没有Token，该程序会启动TYLoginActivity。
 * <p>
 * 每章加载完毕后，会发送BROADCAST_LOAD_CHAPTER_LENGTH广播，广播中附带新的文件长度
 * 和加载的书籍的ID，若存在下一章，则继续加载下一章。
 * <p>
 * Token从SharedPreference中读取，任务池以书籍ID保存正在运行的task。
 */
public class ChapterLoadService extends Service{
	/**
	 * 开始加载
	 */
	public static final int COMMAND_START_LOADING = 0;
	/**
	 * 停止加载
	 */
	public static final int COMMAND_CANCEL_LOADING = 1;
	/**
	 * 未定义命令
	 */
	public static final int COMMAND_UNDEFINE = -1;
	/**
	 * 命令执行参数,参数必须包含PARAM_BOOK_ID和PARAM_CHAPTER_ID
	 */
	public static final String PARAM_COMMAND ="PARAM_COMMAND";
	/**
	 * 书籍的ID
	 */
	public static final String PARAM_BOOK_ID ="PARAM_BOOK_ID";
	/**
	 * 章节的ID
	 */
	public static final String PARAM_CHAPTER_ID ="PARAM_CHAPTER_ID";
	/**
	 * 广播标识字
	 */
	public static final String BROADCAST_LOAD_CHAPTER_LENGTH = "com.alrilio.voicebook.BROADCAST_LOAD_CHAPTER_LENGTH";
	/**
	 * 新的书籍的长度
	 */
	public static final String NEW_BOOK_FILE_LENGTH = "NEW_BOOK_FILE_LENGTH";
	/**
	 * 书籍的ID
	 */
	public static final String BOOK_ID = "BOOK_ID";
	/**
	 * 章节规格请求URL
	 */
	private final static String REQUEST_URL_CHAPTER_INFO = "http://api.189read.com/api/get_chapter_info.json";
	/**
	 * 保存Token
	 */
	private Token token;
	/**
	 * 任务池，保留正在运行的task
	 */
	private Map<String, ChapterLoadTask> taskPool = new HashMap<String, ChapterLoadTask>();
	/**
	 * toast
	 */
	private TextToast  toast;
	/**
	 * 保存参数用
	 */
	private SharedPreferences sharedData;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		toast = new TextToast(ChapterLoadService.this);
		toast.setAvailable(true);
		toast.setPrintText(true);
		sharedData = getSharedPreferences("VoiceBookSharedData", Context.MODE_PRIVATE);
		DBHelper.init(this);
		if(sharedData != null){
			String at = sharedData.getString("key_token_implicit", null);
			if(at != null){//如果不为空，则使用保存的Token
				token = new Token();
				token.setAccess_token(at);
			}
		}
		
		// With no saved token the service opens the login screen and does nothing else; onStart
		// ignores every command until a token can be read from the preferences key.
		if(token == null){//如果仍为空，那么，就只有请求Token
			toGetToken();
		}
	}
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		String at = sharedData.getString("key_token_implicit", null);
		// Covers a token written under the key after onCreate ran: it is picked up by the first
		// command that finds the key set.
		if(token == null && at != null){//创建后才登录的，读取保存的Token
			token = new Token(at);
		}
		if(token == null||intent == null){
			return;
		}
		
		// Only COMMAND_START_LOADING is acted on; any other value, including the default of -1 for
		// a missing extra, does nothing.
		int command = intent.getIntExtra(PARAM_COMMAND, COMMAND_UNDEFINE);
		switch(command){
			case COMMAND_START_LOADING:{
				String bookId = intent.getStringExtra(PARAM_BOOK_ID);
				// A missing chapter ID becomes 0, which getChapterURL turns into a null chapter_id
				// parameter.
				long chapterId = intent.getLongExtra(PARAM_CHAPTER_ID, 0);
				// The "" + prefix turns a null book ID into the string "null", so the pool key is
				// never null.
				startLoad(""+bookId, getChapterURL(token.getAccess_token(), bookId, chapterId));
			}
		}
	}
	/**
	 * 获取从chapterId开始的章节的URL
	 * @param at
	 * @param bookId
	 * @param chapterId
	 * @return
	 */
	public static String getChapterURL(String at,long bookId,long chapterId){
		// 0 means no chapter was given: bookId 42 with chapterId 0 gives content_id "42" and
		// chapter_id null, while chapterId 7 gives chapter_id "7".
		return getChapterURL(at,""+bookId,chapterId==0?null:(""+chapterId));
	}
	/**
	 * 获取从chapterId开始的章节的URL
	 * @param at
	 * @param bookId
	 * @param chapterId
	 * @return
	 */
	public static String getChapterURL(String at,String bookId,long chapterId){
		return getChapterURL(at,""+bookId,chapterId==0?null:(""+chapterId));
	}
	/**
	 * 获取章节的URL
	 * @param at
	 * @param bookId
	 * @param chapterId
	 * @return
	 */
	public static String getChapterURL(String at,String bookId,String chapterId){
		Map<String, String> params = new HashMap<String, String>();
		params.put("access_token", at);
		params.put("content_id", bookId);
		params.put("chapter_id", chapterId);
		return Utils.generateURL(REQUEST_URL_CHAPTER_INFO,params,"UTF-8");
	}
	/**
	 * 打开TYLoginActivity，由TYLoginActivity获取Token
	 */
	private void  toGetToken(){
		Intent intent = new Intent(ChapterLoadService.this,TYLoginActivity.class);
		// NEW_TASK is required because the activity is started from a Service context, which has
		// no task of its own.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	/**
	 * 保存章节
	 * @param chapter
	 * @return 返回写入内容的长度
	 */
	public static long saveChapter(Chapter chapter) {
		FileOutputStream output = null;
		File file = null;
		long length = 0;
		if (Utils.isSDcardEnable()) {		
			// All chapters of a book go into one file named after the content name, and
			// onPostExecute and updateBookLengthInDB rebuild this same path, so the three must
			// stay in step.
			File dir = new File(Utils.getSDcardPath()+"/alrilio/VoiceBook/netbook/");
			dir.mkdirs();
			file = new File(dir,chapter.getContent_name() + ".txt");
			// A content name with path segments such as "../" that resolves outside the netbook
			// directory is refused, and 0 is returned with nothing written.
			if(!isInsideDir(dir, file)){
				return length;
			}
			boolean isExist = file.exists();
			// A new file first gets only the UTF-8 header; if that fails the file is deleted so
			// the next call starts again with a header.
			if(!isExist){
				try {
					file.createNewFile();
					output = new FileOutputStream(file);
					//utf-8 头
					output.write(FileEncodingUtils.UTF8_HEADER);
					output.flush();
				} catch (IOException e) {
					e.printStackTrace();
					if(file != null && file.exists()) file.delete();
					return length;
				}finally{
					if(output != null){
						try {
							output.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}					
				}
			}
			try {
				// Append mode puts this chapter after the header and any earlier chapters instead
				// of replacing them.
				output = new FileOutputStream(file,true);
				byte[] buffer = ChapterParser.parserContent(chapter.getContent()).getBytes("UTF-8");
				output.write(buffer);
				output.flush();
				// Counts only this chapter's bytes, not the whole file.
				length = buffer.length;
			} catch (IOException e) {
				e.printStackTrace();
			}finally{
				if(output != null){
					try {
						output.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}	
			}

		}
		return length;
	}
	/**
	 * 判断文件是否位于指定目录之下
	 * @param dir
	 * @param file
	 * @return
	 */
	private static boolean isInsideDir(File dir, File file){
		try {
			String base = dir.getCanonicalPath();
			String path = file.getCanonicalPath();
			// The trailing separator keeps a sibling such as "netbook2/x.txt" from counting as
			// inside "netbook".
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			e.printStackTrace();
			// A path that cannot be resolved counts as outside, so the caller skips the file.
			return false;
		}
	}
	
	/**
	 * Fetches one chapter's JSON, saves its content and returns the parsed Chapter. It returns
	 * null on any exception, a non-200 status or an empty chapter, and startLoad's subclass
	 * handles the result.
	 */
	class ChapterLoadTask extends AsyncTask<Void, Integer, Chapter>{
		private static final String ENCODING = "UTF-8";
		private static final int BUFFER_SIZE = 1024;
		private String url;
		/**
		 * Set by cancel() and checked in the read loop, so a cancelled download stops at the next
		 * 1024-byte read.
		 */
		protected boolean hasCanceled;
		public ChapterLoadTask(String url) {
			super();
			this.url = url;
		}
		public void cancel(){
			if(!hasCanceled){
				hasCanceled = true;
				// The flag makes repeated cancel calls do nothing; cancel(true) also interrupts
				// the background thread.
				cancel(true);
			}
		}
		@Override
		protected Chapter doInBackground(Void... params) {
			HttpURLConnection connection = null;
			InputStream input = null;
			String responseMessage = null;
			int responseCode = -1;
			Chapter chapter = null; 
			try {
				URL aurl = new URL(url);
				connection = (HttpURLConnection) aurl.openConnection();
				connection.setConnectTimeout(6000);
				connection.setRequestMethod("GET");
				connection.connect();
				responseCode = connection.getResponseCode();
				if(responseCode == HttpURLConnection.HTTP_OK){
					input = connection.getInputStream();
					byte[] b = new byte[BUFFER_SIZE];
					int len = 0;
					ByteArrayOutputStream out =  new ByteArrayOutputStream();
					// The body is collected whole before decoding, so a multi-byte UTF-8 character
					// split across two reads stays intact.
					while((len=input.read(b)) != -1&&!hasCanceled){
						out.write(b, 0, len);
					}
					ResponseJSONChapter resp = JSON.parseObject(new String(out.toByteArray(),ENCODING), 
							ResponseJSONChapter.class);
					if(resp == null){
						return null;
					}
					chapter = resp.getChapter();
					if(chapter == null){
						return null;
					}
					//is null
					if(chapter.isNull()){
						return null;
					}
					// The returned byte count is not used; onPostExecute reads the length from the
					// file itself.
					saveChapter(chapter);
				} else {
					responseMessage = connection.getResponseMessage();
					System.out.println(responseMessage+"["+responseCode+"]");
					return null;
				}
			} catch(UnsupportedEncodingException e){
				e.printStackTrace();
				return null;
			}catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally{
				if(input != null){
					try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}				
			}
			return chapter;
		}
	}
	
	/**
	 * 开始加载
	 * @param bookId
	 * @param chapterURL
	 */
	private void startLoad(final String bookId,String chapterURL){
		toast.showLongToast("bookId:"+bookId);
		// A book that already has a running task is ignored, so a repeated start command does not
		// begin a parallel download.
		if(!taskPool.containsKey(bookId)){		
			ChapterLoadTask task = new ChapterLoadTask(chapterURL) {
				@Override
				protected void onPostExecute(Chapter result) {
					// The pool entry is removed first so the startLoad call for the next chapter
					// below is not blocked by this finished task.
					taskPool.remove(bookId);
					if(result == null){
						return;
					}
					//获取保存文件的长度
					File file = new File(Utils.getSDcardPath()+"/alrilio/VoiceBook/netbook/"+ result.getContent_name()+".txt");
					if(!isInsideDir(new File(Utils.getSDcardPath()+"/alrilio/VoiceBook/netbook/"), file) || !file.exists()){
						return;
					}
					// The whole file length, with the header and all earlier chapters, is what
					// gets stored and broadcast.
					long len = file.length();
					updateBookLengthInDB(result,len);
					//send message
					Intent intent = new Intent(BROADCAST_LOAD_CHAPTER_LENGTH);
					intent.putExtra(BOOK_ID, bookId);
					intent.putExtra(NEW_BOOK_FILE_LENGTH, len);
					sendBroadcast(intent);
					
					// A next chapter ID of 0 ends the chain; otherwise, for example, next ID 8
					// leads to a request with chapter_id "8" using the same token.
					if(result.getNext_chapter_id() != 0){
						startLoad(bookId, getChapterURL(token.getAccess_token(), bookId, result.getNext_chapter_id()));
					}
				}
			};
			task.execute();
			// execute and onPostExecute both run on the main thread, so the task is always in the
			// pool before its callback removes it.
			taskPool.put(bookId, task);
		}
	} 
	/**
	 * 更新数据库
	 * @param chapter 用于获取章节ID和下一章的ID
	 * @param len
	 */
	private void updateBookLengthInDB(Chapter chapter,long len){
		ContentValues values = new ContentValues();
		values.put("text_length", len);
		values.put("chapter_id", chapter.getChapter_id());
		values.put("next_chapter_id", chapter.getNext_chapter_id());
		// The history row is matched by the full file path, so it must have been stored with
		// exactly this path.
		DBHelper.update("history_reading", values, "file_path=?", new String[]{Utils.getSDcardPath()+"/alrilio/VoiceBook/netbook/"+
				chapter.getContent_name()+".txt"});
	}
}
