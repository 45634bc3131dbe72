/*
 * Runs a two-phase animation on one view. applyRotation plays a 500 ms accelerating
 * CustomAnimation, and its end listener posts SwapViews to the view. SwapViews lets the subclass
 * change the view through changeView, then plays a 1000 ms decelerating animation from mDegreeEnd
 * back to 0. The mode string and mDegreeEnd are kept in fields so the second phase reuses what the
 * first phase was given. When a Handler was supplied, the end of the second phase is reported to
 * it as an empty message with what = 20.
 */
package com.alrilio.animation;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

public abstract class CustomViewAnimation {

    private static final String TAG = "ViewRotate3dAnimation";
    private static final int MSG_ANIMATION_END = 20;

    private float mDegreeBegin = 0.0F;
    private float mDegreeEnd = 90.0F;
    private Context mContext;
    private Animation.AnimationListener mListener = new Animation.AnimationListener() {
        public void onAnimationEnd(Animation animation) {
            // Posting, rather than swapping here, defers SwapViews to a later pass of the view's
            // message queue instead of running it inside the end callback of the animation that is
            // just finishing.
            mParentView.post(new SwapViews());
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }
    };
    private Handler mHandler;
    private View mParentView;
    private String mType;

    public CustomViewAnimation(Context context, View pView) {
        mContext = context;
        mParentView = pView;
        mHandler = null;
    }

    public CustomViewAnimation(Context context, View pView, Handler pHandler) {
        mContext = context;
        mParentView = pView;
        mHandler = pHandler;
    }

    public void applyRotation(String scrollType, float fromDegrees, float toDegrees) {
        // The center is half the current size, so the view must already be laid out; a 480 x 800
        // view gives centerX 240 and centerY 400, and with reverse true MODE_UP_DOWN moves y from
        // 0 to 800 while rotation modes push depth from 0 to 310.
        float centerX = mParentView.getWidth() / 2.0f;
        float centerY = mParentView.getHeight() / 2.0f;
        final float depthZ = 310.0f;
        mType = scrollType;
        mDegreeBegin = fromDegrees;
        mDegreeEnd = toDegrees;

        final CustomAnimation rotation = new CustomAnimation(mType, fromDegrees, toDegrees, centerX, centerY, depthZ,
                true);
        rotation.setDuration(500);
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());
        rotation.setAnimationListener(mListener);

        mParentView.startAnimation(rotation);
    }

    /**
     * Called on the view's thread between the two phases, while setFillAfter holds the first
     * animation's last frame; subclasses swap the view's content here.
     */
    public abstract void changeView(View v);

    /***
     * 设置前一个view的角度 0
     *
     * @param degreeBegin
     */
    public void setDegreeBegin(int degreeBegin) {
        mDegreeBegin = degreeBegin;
    }

    /***
     * 设置后一个view的角度 90
     *
     * @param degreeEnd
     */
    public void setDegreeEnd(int degreeEnd) {
        // applyRotation overwrites mDegreeEnd, so a value set here only becomes the second phase's
        // start angle if it is set after applyRotation and before the first phase ends.
        mDegreeEnd = degreeEnd;
    }

    private final class SwapViews implements Runnable {
        public void run() {
            float centerX = mParentView.getWidth() / 2.0f;
            float centerY = mParentView.getHeight() / 2.0f;
            float depthZ = 310.0f;

            changeView(mParentView);

            // With reverse false each offset is scaled by (1 - t), so depth falls from 310 to 0
            // and slides return to 0, leaving the view at rest at angle 0.
            CustomAnimation rotation = new CustomAnimation(mType, mDegreeEnd, 0, centerX, centerY, depthZ, false);
            rotation.setDuration(1000);
            rotation.setFillAfter(true);
            rotation.setInterpolator(new DecelerateInterpolator());
            rotation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Only the three-argument constructor sets mHandler, so with the two-argument
                    // one the end of the sequence goes unreported.
                    if (mHandler != null) {
                        mHandler.sendEmptyMessage(MSG_ANIMATION_END);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {

                }
            });

            mParentView.startAnimation(rotation);
        }
    }

}
