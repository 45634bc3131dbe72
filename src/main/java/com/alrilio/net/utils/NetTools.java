/*
 * Decodes an image file into a square thumbnail and turns color text into an Android color int.
 * The thumbnail is made in two passes: a bounds-only decode that reads the file's real height,
 * then a subsampled decode that is scaled to the requested size.
 */
package com.alrilio.net.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

public class NetTools {
    public static Bitmap getThumbBitmap(String item, int height) {
        //获得参数
        BitmapFactory.Options options = new BitmapFactory.Options();

        //设置outHeight为要显示的高度，返回参数
        options.outHeight = height;
        //使isJustDecodeBounds为true，这样decodeFile就不会返回真实的位图了，那么他就执行得很快
        options.inJustDecodeBounds = true;


        //这里根据图片路径得到相应的图片尺寸
        BitmapFactory.decodeFile(item, options);
        //让该选项为false让decode方法去做真实的事情
        options.inJustDecodeBounds = false;
        int i = 0;
        // outHeight now holds the file's own height from the bounds pass, and working in tenths
        // rounds the ratio up. For example, 250 / 100 gives beY 25, which rounds up to 35, so i =
        // 3; 50 / 100 gives beY 5, which becomes 15, so i = 1.
        int beY = options.outHeight * 10 / height;
        int beY2 = beY;
        if (beY % 10 != 0) {
            beY2 += 10;
        }
        i = beY2 / 10;
        if (i <= 0) {
            i = 1;
        }
        options.inSampleSize = i;
        Bitmap bitmap = BitmapFactory.decodeFile(item, options);
        // a missing or undecodable file gives null, as decodeFile does
        if (bitmap != null) {
            // The bitmap is forced to height × height whatever its aspect ratio, so non-square
            // images are stretched.
            bitmap = Bitmap.createScaledBitmap(bitmap, height, height, true);
        }
        return bitmap;
    }

    public static int parseColor(String color) {
        String format = color;
        // An empty string throws here from charAt, before Color.parseColor is ever reached.
        if (color.charAt(0) != '#') {
            format = "#" + color;
        }
        return Color.parseColor(format);
    }
}
