/*
 * Shared constants for the download feature: download modes, the result codes of a download
 * attempt, the per-task states read from the download service, and values for parsing HTTP
 * replies. Result codes and state codes are separate number sets with overlapping values, so a
 * number only has meaning alongside the set it came from. DownloadControlActivity implements this
 * interface and compares task states against these values to choose row text.
 */
package com.alrilio.download;

/**
 * Both DOWNLOAD_NO_SPACE and DOWNLOAD_STATE_NO_SPACE equal 5, yet they belong to different sets,
 * so they must not be compared with each other.
 */
public interface DownloadConsts {

	/** 空字符串 */
	String EMPTY_STRING = "";

	/** DOWNLOAD_ID「key」 */
	String KEY_DOWNLOAD_ID = "download_id";

	/** 下载模式「一次」 */
	int DOWNLOAD_MODE_ONCE = 1;

	/** 下载模式「重试」 */
	int DOWNLOAD_MODE_RETRY = 0;

	/***************************************************************************
	 * 下载操作结果
	 **************************************************************************/

	/** 下载操作成功 */
	int DOWNLOAD_RESULT_OK = 0;

	/** 无网络 */
	int DOWNLOAD_RESULT_NO_NETWORK = 1;

	/** 无此资源 */
	int DOWNLOAD_RESULT_NO_SOURCE = 2;

	/** 无此路径 */
	int DOWNLOAD_RESULT_NO_DIR = 3;

	/** 无法创建文件 */
	int DOWNLOAD_RESULT_FILE_CANNOT_CREATE = 4;

	/** 无存储空间 */
	int DOWNLOAD_NO_SPACE = 5;

	/***************************************************************************
	 * 下载状态
	 **************************************************************************/

	/** 下载状态「连接中」 */
	int DOWNLOAD_STATE_CONNECTING = 0;

	/** 下载状态「下载中」 */
	int DOWNLOAD_STATE_DOWNLOADING = 1;

	/** 下载状态「暂停中」 */
	int DOWNLOAD_STATE_PAUSE = 2;

	/** 下载状态「完成」 */
	int DOWNLOAD_STATE_COMPLETION = 3;

	/** 下载状态「重试」 */
	int DOWNLOAD_STATE_RETRY = 4;

	/** 下载状态「空间不足」 */
	int DOWNLOAD_STATE_NO_SPACE = 5;

	/** 下载状态「无法创建文件」 */
	int DOWNLOAD_STATE_FILE_CANNOT_CREATE = 6;

	/** 下载状态「资源连接问题」 */
	int DOWNLOAD_STATE_CONNECT_FAIL = 7;

	/** http请求之后返回的codestring */
	String SUCCESS_CODE = "200";

	/** http请求返回内容的分隔符 */
	String HTTP_RESPONSE_SPLIT = ";";

}
