/*
 * Runs one HTTP GET or POST on background threads, retrying after errors or a connect timeout.
 * start() launches a RequestThread that performs the request and a ControlThread that polls its
 * flag every 100 ms, starting a fresh RequestThread on error or timeout until the retry budget
 * runs out. A timed-out thread is not stopped, so several attempts may race. The shared active
 * flag, rechecked under lock, lets only the first finisher hand its body to dealResultData or the
 * give-up path call requestFail, and the others drop their data. destroy() clears active to
 * cancel.
 */
package com.alrilio.net;

import android.content.Context;

import com.sinovoice.util.debug.JTAssert;
import com.sinovoice.util.debug.JTLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 请求任务. 此类代表一个请求任务. 包括错误重试, 超时处理等问题
 * 
 * 使用说明：反复尝试网络连接，如果，有一次成功了，则其他线程不进行数据处理和返回（无论完成与否）
 * 
 * 该任务在成功后自动销毁
 * 
 */
public abstract class RequestTask {
	/**
	 * getClass() makes the log tag the runtime subclass name, not RequestTask.
	 */
	private final String TAG = getClass().getName();

	public static final int REQUEST_METHOD_GET = 0; // Get请求方式
	public static final int REQUEST_METHOD_POST = 1; // Post请求方式

	/**
	 * Compared against REQUEST_METHOD_GET and REQUEST_METHOD_POST in RequestThread.run(); any
	 * other value runs no request.
	 */
	private int requestMethod;
	/**
	 * Sent unchanged as the POST body; GET does not use it.
	 */
	private byte[] postData;

	/** 默认错误重试次数 */
	private int maxRetryCount = 1;

	/** 默认最长请求时间 */
	private int maxRequestTime = 10000;

	/**
	 * The control thread reassigns this on every retry, so it refers to the newest attempt, which
	 * is the only one the control loop watches.
	 */
	protected ControlThread controlThread;
	protected RequestThread requestThread;

	// 键值对
	private DragonHttpHeader dragonHttpHeader;

	public static final int ERROR_CODE_NETWORK_ERROR = 0;
	public static final int ERROR_CODE_SERVER_ERROR = 1;
	public static final int ERROR_CODE_NETWORK_TIMEOUT = 2;
	public static final int ERROR_CODE_PARSE_ERROR = 3;

	public static final String ERROR_INFO_NETWORK_ERROR = "网络传输错误, 请确认网络连接正常！";
	public static final String ERROR_INFO_NETWORK_TIMEOUT = "网络传输超时, 请保证网络连接通畅！";
	public static final String ERROR_INFO_SERVER_ERROR = "服务器繁忙！";
	public static final String ERROR_INFO_PARSE_ERROR = "数据解析错误！";

	private int errorCode;
	private String errorInfo;

	/**
	 * Request threads and the control thread's give-up path each recheck active inside this lock,
	 * so only one of them clears active and delivers a result.
	 */
	private Object lock = new Object();

	/**
	 * True from start() until a thread delivers, the retries run out or destroy() is called; every
	 * read loop and the poll loop check it.
	 */
	private boolean active;

	private String strUrl;

	private Context context;

	/**
	 * 请求线程的状态属性. <li>Download
	 * <li>Competition
	 * <li>Error
	 */
	public static final int STATE_BEGIN = 0; // 开始
	public static final int STATE_DOWNLOAD = 1; // 正在执行下载任务
	public static final int STATE_COMPLETION = 2; // 完成
	public static final int STATE_ERROR = 3; // 线程发生错误
	public static final int STATE_DEAD = -1; // 死亡

	/**
	 * 构造函数
	 * 
	 * @param strUrl
	 *            请求的URL
	 * @param requestMethod
	 *            请求方式，Get或Post
	 */
	public RequestTask(Context context, String strUrl, int requestMethod,
			DragonHttpHeader dragonHttpHeader) {
		super();

		this.context = context;

		this.strUrl = strUrl;

		this.requestMethod = requestMethod;

		this.dragonHttpHeader = dragonHttpHeader;
	}

	/**
	 * Same as the first constructor but also stores postData; with the first one postData stays
	 * null, which suits GET.
	 */
	public RequestTask(Context context, String strUrl, byte[] postData, int requestMethod,
			DragonHttpHeader dragonHttpHeader) {
		super();

		this.context = context;

		this.strUrl = strUrl;

		this.requestMethod = requestMethod;

		this.postData = postData;

		this.dragonHttpHeader = dragonHttpHeader;
	}

	/**
	 * 解析返回的字节数组,<b>该方法运行在请求线程中</b>
	 * 
	 * @param buffData
	 *            通过网络获得的字节数组
	 * 
	 * @throws IOException
	 */
	public abstract void dealResultData(byte[] buffData) throws IOException;

	/**
	 * 请求失败的处理
	 * 
	 * @param errorCode
	 *            错误码
	 * @param errorInfo
	 *            错误信息
	 */
	public abstract void requestFail(int errorCode, String errorInfo);

	/**
	 * 是否正在下载中
	 * 
	 * @return 下载中，true，否则，false
	 */
	public synchronized boolean getActive() {
		return active;
	}

	/**
	 * 线程繁忙时，取消该任务.
	 */
	public void destroy() {
		// Clearing active makes running request threads stop reading at their next chunk and skip
		// delivery. This is done without lock, so a thread already inside its delivery block still
		// finishes.
		setActive(false);

		if (controlThread != null) {
			// The poll loop ends at its next check, so no further retries start.
			controlThread.setControlActive(false);
			controlThread = null;
		}
	}

	/**
	 * 设置请求是否正在下载
	 * 
	 * @param active
	 *            下载中，true，否则，false
	 */
	public synchronized void setActive(boolean active) {
		// Synchronized on this task, a different monitor from lock, so a getActive() check
		// followed by an action is not atomic; that is why delivery rechecks active under lock.
		this.active = active;
	}

	/**
	 * 设置错误信息
	 * 
	 * @param code
	 *            错误码
	 * @param error
	 *            错误信息
	 */
	public synchronized void setLastErrorInfo(int code, String error) {
		// The last call wins, whichever thread made it; the give-up path reports whatever is
		// stored at that moment.
		this.errorCode = code;
		this.errorInfo = error;
	}

	/**
	 * 设置请求的最长时间.
	 * 
	 * <p>
	 * 注意，默认请求的最长时间，10秒。
	 * 
	 * @param nTime
	 *            请求的最长时间, 单位：毫秒
	 */
	public void setMaxRequestTime(int nTime) {
		// Only the STATE_BEGIN phase is timed; a body that is already downloading has no limit.
		maxRequestTime = nTime;
	}

	/**
	 * 设置请求的最大错误重试次数.
	 * 
	 * @param nCount
	 *            错误重试次数
	 */
	public void setMaxRetryCount(int nCount) {
		maxRetryCount = nCount;
	}

	/**
	 * 启动请求任务.
	 * 
	 */
	public void start() {
		// 设置正在活动
		setActive(true);

		// 启动请求线程
		requestThread = new RequestThread();
		// requestThread must be assigned before the control thread starts, because the control
		// loop reads its flag on its first pass.
		requestThread.start();

		// 启动控制线程
		controlThread = new ControlThread();
		controlThread.start();
	}

	/**
	 * 请求控制线程
	 */
	class ControlThread extends Thread {
		/** 控制线程的活动状态 */
		private boolean controlActive;

		/** 下载启动的时间 */
		private long downloadStartTime;

		/** 下载线程已经重试的次数 */
		private int retryCount;

		/**
		 * 启动新的下载线程
		 */
		private void tryStartNewDownloadThread() {
			// Gives up once the retry budget is spent. It stops both loops, marks the task
			// inactive so late threads drop their data, and reports the last recorded error, under
			// the delivery lock and only if no thread has delivered (or destroy() came) meanwhile.
			// With the default of 1 there are at most two attempts. With 0 the first failure or
			// timeout is reported.
			if (retryCount >= maxRetryCount) {
				// requestThread is nulled here, so controlActive must be cleared too: the loop's
				// next condition check then ends it before any flag read on the null thread.
				requestThread = null;
				setControlActive(false);
				synchronized (lock) {
					if (RequestTask.this.getActive()) {
						RequestTask.this.setActive(false);
						requestFail(errorCode, errorInfo);
					}
				}
			} else {
				// 再生成一个处理线程
				requestThread = new RequestThread();
				requestThread.start();

				// 掐表，重新计算新的下载开始时间
				downloadStartTime = System.currentTimeMillis();

				// Counts retries, not attempts, and rises only after a new thread has been
				// started.
				retryCount++;
			}
		}

		public synchronized boolean getControlActive() {
			return controlActive;
		}

		@Override
		public void run() {
			this.setControlActive(true);

			// 尝试请求的次数
			retryCount = 0;

			// 计算请求的开始时间
			downloadStartTime = System.currentTimeMillis();

			// Ends on completion, give-up or destroy() through controlActive, or when a delivering
			// thread clears active.
			while (getControlActive() && RequestTask.this.getActive()) {
				// Only STATE_BEGIN is timed. STATE_DOWNLOAD may take any time, and STATE_DEAD
				// (thread not yet running, or a cancelled GET) is left alone.
				if (requestThread.getFlag() == STATE_BEGIN) {
					// 连接中
					long nowTime = System.currentTimeMillis();
					// Example: with the default 10000 ms, a thread still connecting 10100 ms after
					// downloadStartTime is abandoned but keeps running and may still deliver; the
					// new thread restarts the clock.
					if (nowTime - downloadStartTime > maxRequestTime) {
						// 超过一定时间...
						setLastErrorInfo(ERROR_CODE_NETWORK_TIMEOUT, ERROR_INFO_NETWORK_TIMEOUT);
						tryStartNewDownloadThread();
					}
				} else if (requestThread.getFlag() == STATE_COMPLETION) {
					// 提交已经完成
					setControlActive(false);
				} else if (requestThread.getFlag() == STATE_ERROR) {
					// 网络访问失败，尝试重试
					tryStartNewDownloadThread();
				}

				// The 100 ms sleep sets the polling step, so a timeout or error is acted on up to
				// about 100 ms late.
				try {
					sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		public synchronized void setControlActive(boolean active) {
			this.controlActive = active;
		}
	}

	/**
	 * 请求线程类
	 */
	public class RequestThread extends Thread {
		/**
		 * 每次从网络读取的数据长度，以字节为单位
		 */
		private final int DOWNLOAD_BUFFER_SIZE = 1024;

		/** 请求得到的所有数据 */
		private byte[] buffDownloadData;

		/**
		 * Read by the control thread to choose between timeout, retry and stop. It starts as
		 * STATE_DEAD until getRequest or postRequest sets STATE_BEGIN.
		 */
		private int flag;

		/**
		 * Only changes the log text built by getDirtyDescription.
		 */
		private boolean isDirty;

		public RequestThread() {
			super();
			flag = STATE_DEAD;
		}

		private void dealDirtyDataDebugInfo(boolean isDirty) {
			this.isDirty = isDirty;
			JTLog.d(TAG, getDirtyDescription());
		}

		private String getDirtyDescription() {
			return isDirty ? "（多余的垃圾网络连接）" + strUrl : "（有效的网络连接）";
		}

		/**
		 * Http Get
		 */
		private void getRequest() {
			InputStream is = null;

			long startTime = System.currentTimeMillis();

			JTLog.d(TAG, "Http Get访问开始。" + strUrl);

			// 设置开始状态
			flag = STATE_BEGIN;

			try {
				HttpURLConnection conn = NetProxy.openHttpConnection(context, strUrl);

				conn.setRequestMethod("GET");
				conn.setAllowUserInteraction(true);

				// Headers are added, not replaced, so repeated names are all sent.
				if (dragonHttpHeader != null) {
					List<Header> headers = dragonHttpHeader.getHeader();
					int len = headers.size();
					for (int i = 0; i < len; i++) {
						Header h = headers.get(i);
						conn.addRequestProperty(h.getName(), h.getValue());
					}
				}

				conn.connect();

				// Checked after connect so that an attempt whose task was already delivered or
				// destroyed reads nothing. STATE_DEAD is a flag the control loop ignores.
				if (!RequestTask.this.getActive()) {
					// 取消通信
					flag = STATE_DEAD;

					// 取消后，任务已经无用
					dealDirtyDataDebugInfo(true);
					return;
				}

				// A missing length (-1, a chunked or compressed reply) is fine: the body is read to
				// its end.
				int len = conn.getContentLength();
				JTLog.i(TAG, "contentLen:" + len);

				int responseCode = conn.getResponseCode();
				JTLog.i(TAG, "responseCode: " + responseCode);

				is = conn.getInputStream();

				long connTime = System.currentTimeMillis();

				JTLog.d(TAG, "Http Get访问，连接已建立成功。");

				// For statuses of 400 and above getInputStream throws, so those reach the catch as
				// a network error. Other non-200 codes land in the server-error branch below.
				if (responseCode == 200 && is != null) {
					// 从网络接收数据
					// 状态改为正在下载
					flag = STATE_DOWNLOAD;

					// 数据缓冲区
					buffDownloadData = null;

					// 从网络上读取数据的缓冲区
					byte[] buffServerData = new byte[DOWNLOAD_BUFFER_SIZE];

					int readCount = 0;
					// Rechecking active per chunk lets a losing thread stop soon after another
					// thread delivers.
					while (RequestTask.this.getActive()) {
						readCount = is.read(buffServerData);
						if (readCount == -1) {
							// 客户端已经读取完毕（服务端以经关闭了连接）
							break;
						}

						// 添入用于最终解析的数据
						writeData(buffServerData, readCount);
					}

					// The outer check skips the lock when this thread has already lost. The inner
					// check under lock is the one that decides, because another thread or the
					// give-up path may clear active between the two.
					if (RequestTask.this.getActive()) {
						// 若当前请求任务没死亡，则尝试去处理
						synchronized (lock) {
							if (RequestTask.this.getActive()) {
								// 设置下载完毕，等待子线程退出
								setFlag(STATE_COMPLETION);

								// 停止线程的生存周期
								RequestTask.this.setActive(false);

								dealDirtyDataDebugInfo(false);

								// 处理数据
								try {
									dealResultData(buffDownloadData);
								} catch (Exception e) {
									// active is already false, so the control thread will not
									// report it
									e.printStackTrace();
									requestFail(ERROR_CODE_PARSE_ERROR, ERROR_INFO_PARSE_ERROR);
								}
							} else {
								// 自动放弃
								dealDirtyDataDebugInfo(true);
							}
						}
					} else {
						// 取消后，任务已经无用
						dealDirtyDataDebugInfo(true);
					}
				} else {
					// 通信错误
					dealDirtyDataDebugInfo(true);

					// STATE_ERROR makes the control loop retry, or give up and report this server
					// error.
					flag = STATE_ERROR;

					setLastErrorInfo(ERROR_CODE_SERVER_ERROR, ERROR_INFO_SERVER_ERROR);
				}

				// 打印请求耗费的时间
				printRequestTime(startTime, connTime, System.currentTimeMillis());

			}
			catch (Exception e) {
				// Any exception lands here, including one thrown while reading the body after
				// STATE_DOWNLOAD was set; STATE_ERROR then triggers a retry.
				flag = STATE_ERROR;
				setLastErrorInfo(ERROR_CODE_NETWORK_ERROR, ERROR_INFO_NETWORK_ERROR);
				e.printStackTrace();
			}

			finally {
				// Runs on every path, including the early cancel return, where is is still null.
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		/**
		 * Http Post
		 */
		private void postRequest() {
			InputStream is = null;

			long startTime = System.currentTimeMillis();

			JTLog.d(TAG, "Http Post访问。" + strUrl);

			// 设置开始状态
			flag = STATE_BEGIN;

			try {
				HttpPost httppost = new HttpPost(strUrl);

				ByteArrayEntity bae = new ByteArrayEntity(postData);

				httppost.setEntity(bae);

				// A new client is built for each attempt, so nothing is shared between retries.
				HttpClient client = new DefaultHttpClient();

				HttpHost proxy = NetProxy.getProxy(context);

				if (proxy != null) {
					client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
				}

				if (dragonHttpHeader != null) {
					List<Header> headers = dragonHttpHeader.getHeader();
					for (int i = 0, len = headers.size(); i < len; i++) {
						// Header objects are passed through as they are, whereas GET copies each
						// name and value.
						httppost.addHeader(headers.get(i));
					}
				}

				// The thread stays in STATE_BEGIN for the whole execute call, so maxRequestTime
				// covers sending the body and waiting for the response.
				HttpResponse response = client.execute(httppost);

				HttpEntity entity = response.getEntity();

				int responseCode = response.getStatusLine().getStatusCode();

				JTLog.i(TAG, "responseCode:" + responseCode);

				is = entity.getContent();

				long connTime = System.currentTimeMillis();

				JTLog.d(TAG, "Http Post访问，连接已建立成功。");

				// This check comes after execute, so the request has already been sent. Unlike
				// GET, a cancelled POST sets STATE_COMPLETION, which also ends the control loop.
				if (!RequestTask.this.getActive()) {
					// 取消通信
					flag = STATE_COMPLETION;

					// 取消后，任务已经无用
					dealDirtyDataDebugInfo(true);
					return;
				}

				// Non-200 codes are recorded as a server error and retried.
				if (responseCode == 200 && is != null) {
					// 从网络接收数据
					// 状态改为正在下载
					flag = STATE_DOWNLOAD;

					// 数据缓冲区
					buffDownloadData = null;

					// 从网络上读取数据的缓冲区
					byte[] buffServerData = new byte[DOWNLOAD_BUFFER_SIZE];

					int readCount = 0;
					while (RequestTask.this.getActive()) {
						readCount = is.read(buffServerData);
						if (readCount == -1) {
							// 客户端已经读取完毕（服务端以经关闭了连接）
							break;
						}

						// 添入用于最终解析的数据
						writeData(buffServerData, readCount);
					}

					if (RequestTask.this.getActive()) {
						// 若当前请求任务没死亡，则尝试去处理
						synchronized (lock) {
							if (RequestTask.this.getActive()) {
								// 设置下载完毕，等待子线程退出
								setFlag(STATE_COMPLETION);

								// 停止线程的生存周期
								RequestTask.this.setActive(false);

								dealDirtyDataDebugInfo(false);

								// 处理数据
								try {
									dealResultData(buffDownloadData);
								} catch (Exception e) {
									// active is already false, so the control thread will not
									// report it
									e.printStackTrace();
									requestFail(ERROR_CODE_PARSE_ERROR, ERROR_INFO_PARSE_ERROR);
								}
							} else {
								// 自动放弃
								dealDirtyDataDebugInfo(true);
							}
						}
					} else {
						// 取消后，任务已经无用
						dealDirtyDataDebugInfo(true);
					}
				} else {
					// 通信错误
					dealDirtyDataDebugInfo(true);

					flag = STATE_ERROR;

					setLastErrorInfo(ERROR_CODE_SERVER_ERROR, ERROR_INFO_SERVER_ERROR);
				}

				// 打印请求耗费的时间
				printRequestTime(startTime, connTime, System.currentTimeMillis());
			}
			catch (Exception e) {
				flag = STATE_ERROR;
				setLastErrorInfo(ERROR_CODE_NETWORK_ERROR, ERROR_INFO_NETWORK_ERROR);
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		/**
		 * 打印请求耗费的时间.
		 * 
		 * @param startTime
		 *            访问开始的时间
		 * @param connTime
		 *            连接建立完成的时刻
		 * @param endTime
		 *            当前时间
		 */
		private void printRequestTime(long startTime, long connTime, long endTime) {
			// Logs the total time, the time until the response was obtained (connTime), and the
			// reading-plus-handling time, which includes dealResultData when this thread
			// delivered.
			JTLog.d(TAG, "Http访问结束。" + strUrl + getDirtyDescription() + "（"
					+ ((endTime - startTime)) + "ms）" + "（建立连接时间：" + ((connTime - startTime))
					+ "ms, 读取和处理时间为：" + (endTime - connTime) + "ms)");
		}

		/**
		 * 将网络获得的数据写入缓冲区，以便于构造成字符串.
		 * 
		 * @param src
		 *            从网络上下载的数据流
		 * @param count
		 *            需要写入的数据的长度
		 */
		private void writeData(byte[] src, int count) {
			// Each chunk reallocates and copies all earlier bytes. Example: reads of 1024, 1024
			// and 300 bytes give arrays of 1024, 2048, then 2348 bytes.
			if (buffDownloadData != null) {
				byte[] temp = new byte[buffDownloadData.length + count];
				// 将合并前的数组拷贝至新数组
				System.arraycopy(buffDownloadData, 0, temp, 0, buffDownloadData.length);
				// 将新读取的数组拷贝至新数组
				System.arraycopy(src, 0, temp, buffDownloadData.length, count);
				buffDownloadData = temp;
			} else {
				// Reached on the first chunk. With an empty body writeData is never called, so
				// dealResultData receives null.
				buffDownloadData = new byte[count];
				// 将新读取的数组拷贝至新数组
				System.arraycopy(src, 0, buffDownloadData, 0, count);
			}
		}

		public int getFlag() {
			return flag;
		}

		@Override
		public void run() {
			// Runs the request on this thread. An unknown method triggers JTAssert and leaves flag
			// at STATE_DEAD.
			if (requestMethod == REQUEST_METHOD_GET) {
				getRequest();
			} else if (requestMethod == REQUEST_METHOD_POST) {
				postRequest();
			} else {
				JTAssert.assertTrue("requestMethod需要设置", false);
			}
		}

		public void setFlag(int flag) {
			this.flag = flag;
		}
	}
}
