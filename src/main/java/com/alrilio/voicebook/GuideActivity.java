/*
 * Shows a full-window sequence of guide images, chosen by the int extra GUIDE_STEP, and moves on
 * one image per back-key release or touch release. After the last image, the next press records in
 * "VoiceBookSharedData" that the guide was seen and finishes with RESULT_OK. An extra outside the
 * table's range finishes the activity through a handler message without showing any image.
 */
package com.alrilio.voicebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.alrilio.widget.TextToast;

public class GuideActivity extends Activity {
    /**
     * One row of images per guide kind, indexed by GUIDE_STEP; GUIDE_READING is row 0.
     */
    private static final int[][] guideImage = new int[][] {
            // reading guide
            new int[] {
                    R.drawable.guide_reading0,
                    R.drawable.guide_reading1,
                    R.drawable.guide_reading2
            } };

    public static final int GUIDE_READING = 0;
    public static final String GUIDE_STEP = "guide_step";

    private static final int FINISH = 0;
    private View guideView;
    private TextToast toast;
    private int guideStep;
    /**
     * Index of the next image to show. It is one past the image on screen because each display
     * post-increments it.
     */
    private int stepIndex;
    private int stepCount;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == FINISH) {
                finish();
            }
        }
    };

    private void saveGuideInfo() {
        SharedPreferences preference = getSharedPreferences("VoiceBookSharedData",
                Context.MODE_PRIVATE);
        Editor editor = preference.edit();
        // Only GUIDE_READING writes a flag; any other step value saves nothing.
        switch (guideStep) {
            case GUIDE_READING:
                editor.putBoolean("key_have_guided_reading", true).commit();
                break;

        }
    }

    @Override
    public void finish() {
        // Set first: finishing takes the result as it stands.
        setResult(RESULT_OK);

        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        setContentView(R.layout.guide);
        toast = new TextToast(this);

        Intent intent = getIntent();
        guideStep = intent.getIntExtra(GUIDE_STEP, -1);
        // Guards the row lookup; the default of -1 for a missing extra lands in the else branch.
        if (guideStep >= 0 && guideStep <= guideImage.length - 1) {
            stepCount = guideImage[guideStep].length;
            stepIndex = 0;
            guideView = findViewById(R.id.guide);
            guideView.setBackgroundResource(guideImage[guideStep][stepIndex++]);
        } else {
            // Posted to the handler, so finish runs after onCreate returns.
            handler.sendEmptyMessage(FINISH);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes every key press on the down event; the back key is acted on only at release, in
        // onKeyUp.
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // With three images, onCreate shows image 0 and sets stepIndex to 1. Two releases then
            // show images 1 and 2, and the third saves the flag and finishes.
            if (stepIndex < stepCount) {
                guideView.setBackgroundResource(guideImage[guideStep][stepIndex++]);
            } else {
                saveGuideInfo();
                finish();
            }
            result = true;
        } else {
            result = super.onKeyUp(keyCode, event);
        }

        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        // Takes the same advance-or-finish step as the back key, here on touch release.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (stepIndex < stepCount) {
                guideView.setBackgroundResource(guideImage[guideStep][stepIndex++]);
            } else {
                saveGuideInfo();
                finish();
            }

            result = true;
        } else {
            result = super.onTouchEvent(event);
        }

        return result;
    };
}
