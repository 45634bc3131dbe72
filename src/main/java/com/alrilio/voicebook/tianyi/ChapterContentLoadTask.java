/*
 * Turns a fetched chapter response into a cache file. When the inherited network load finishes,
 * onLoadOver parses the JSON into jsonObj. When that object holds a chapter that is non-null and
 * whose isNull() is false, saveChapter writes the chapter to chapterCacheFilePath. The getters all
 * read jsonObj, so they return null until onLoadOver has run or when parsing yields nothing.
 */
package com.alrilio.voicebook.tianyi;

import com.alibaba.fastjson.JSON;
import com.alrilio.utils.FileEncodingUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

// 从天翼通第三方网站获取的一章小说的内容。
public class ChapterContentLoadTask extends TYNetTask {
	
	private static final String ENCODING = "UTF-8";

	private ResponseJSONChapter jsonObj;
	private String chapterCacheFilePath;
	
	/**
	 * @param chapterCacheFilePath 将该章内容保存到缓存的文件路径。
	 */
	public ChapterContentLoadTask(String url, String chapterCacheFilePath) {
		super(url);
		this.chapterCacheFilePath = chapterCacheFilePath;
	}
	
	
	/* 初始化文件 内容 */
	private void saveChapter(Chapter chapter) {
		// The file is written in two passes: first it is recreated holding only the UTF-8 header
		// bytes, then it is reopened in append mode for the parsed text, so the header comes
		// before the content.
		File file = new File(chapterCacheFilePath);
		if(file.exists())
			file.delete();
		FileOutputStream fos = null;
		try {
			file.createNewFile();
			fos = new FileOutputStream(file);
			fos.write(FileEncodingUtils.UTF8_HEADER);
			fos.flush();
		} catch (IOException e) {
			e.printStackTrace();
			if(file.exists())
				file.delete();
		}finally {
			if(fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		try {
			fos = new FileOutputStream(file, true);
			String content = chapter.getContent();
			// The raw content goes through ChapterParser before encoding, so the cache holds the
			// parsed text, not the server's original string.
			String parsedContent = ChapterParser.parserContent(content);
			fos.write(parsedContent.getBytes(ENCODING));
			fos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}finally {
			if(fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	// 获取到的章节
	public Chapter getChapter() {
		return jsonObj == null ? null : jsonObj.getChapter();
	}
	
	//获取章节内容失败时的错误代码
	public String getErrorCode() {
		return jsonObj == null ? null : jsonObj.getErrorCode();
	}
	public String getErrorMsg() {
		return jsonObj == null ? null : jsonObj.getErrorMsg();
	}
	
	// 接着处理数据
	@Override
	protected void onLoadOver(String resultMsg) {
		super.onLoadOver(resultMsg);
		// jsonObj is assigned before the chapter checks, so a response without a usable chapter
		// still lets getErrorCode and getErrorMsg report what the server sent.
		jsonObj = JSON.parseObject(resultMsg, ResponseJSONChapter.class);
		if(jsonObj != null) {
			Chapter chapter = jsonObj.getChapter();
			if(chapter == null || chapter.isNull()) return;
			saveChapter(chapter);
		}
	}
}
