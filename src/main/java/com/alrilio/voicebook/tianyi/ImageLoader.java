/*
 * Image-loading task whose doInBackground ignores the given URLs and always returns a null Bitmap.
 */
package com.alrilio.voicebook.tianyi;

import android.graphics.Bitmap;
import android.os.AsyncTask;

/**
 * 图片加载器，目前未实现加载，始终返回null
 */
public class ImageLoader extends AsyncTask<String, Integer, Bitmap> {
	private int width,height;
	
	@Override
	protected Bitmap doInBackground(String... urls) {
		return null;
	}
	
}
