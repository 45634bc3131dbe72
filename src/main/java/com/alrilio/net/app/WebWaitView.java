/*
 * Draws a ring of twelve black dots on white that fade toward the tail and rotate. A Handler
 * reposts itself every 100 ms, increments mProgress and invalidates, and onDraw places the dots by
 * mProgress. Ticking starts in either constructor and stops only when onDestroy removes the
 * pending message, which the owner must call.
 */
package com.alrilio.net.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * 
 * 异步等待View
 * 
 */
public class WebWaitView extends View {
    private int mViewWidth;

    private int mViewHeight;

    private int mProgress;
    
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            invalidate();
            if(null != this){
                // Each tick schedules the next before advancing, so the loop never ends by itself.
                mHandler.sendEmptyMessageDelayed(0, 100);
                mProgress++;
            
                Log.e("err", ".....................run");
            }
        }
    };
    
    public void onDestroy(){
        mHandler.removeMessages(0);
    }

    public WebWaitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHandler.sendEmptyMessageDelayed(0, 100);
    }

    public WebWaitView(Context context) {
        super(context);
        mHandler.sendEmptyMessageDelayed(0, 100);
    }

    // 测量View的宽
    private int measureWidth(int pWidthMeasureSpec) {
        return MeasureSpec.getSize(pWidthMeasureSpec);// 得到尺寸
    }

    // 测量View的高
    private int measureHeight(int pHeightMeasureSpec) {
        return MeasureSpec.getSize(pHeightMeasureSpec);// 得到尺寸
    }

    @Override
    protected void onMeasure(int pWidthMeasureSpec, int pHeightMeasureSpec) {
        // The spec size is taken whatever its mode, so the view fills whatever its parent offers.
        int width = measureWidth(pWidthMeasureSpec);
        int height = measureHeight(pHeightMeasureSpec);

        mViewWidth = width;
        mViewHeight = height;
        setMeasuredDimension(mViewWidth, mViewHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.WHITE);
        
        Paint paint = new Paint();
        
        // The radius is inset by 5 px so the 5-px dots stay inside the view.
        int center = mViewHeight / 2;
        int r = center - 5;
        int perDegree = 30;
        for(int k = 0;  k < 12; k++){
            // Slot = (mProgress + k) % 12, in 30° steps. With mProgress = 3, dot k = 0 sits in
            // slot 3 at 90°, directly below the centre because screen y grows downward.
            int degree = (mProgress + k)%(360 / perDegree);
            float y = (float) (Math.sin(degree * Math.PI / 6) * r + center);
            float x = (float) (Math.cos(degree * Math.PI / 6) * r + center);
            paint.setStyle(Style.FILL);
            // The alpha byte (12 - k) * 21 runs from 252 for k = 0 down to 21 for k = 11, with
            // zero RGB, giving the fading tail.
            paint.setColor((12 - k)*21 << 24);
            canvas.drawCircle(x, y, 5, paint);
        }
    }
}
