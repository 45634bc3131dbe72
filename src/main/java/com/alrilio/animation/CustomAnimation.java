package com.alrilio.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Moves the view in 3D through a Camera, with the movement chosen by the mode string. With reverse
 * set, the offset grows from 0 at the start to its full size at the end. Without it, the offset
 * shrinks from full size to 0.
 */
public class CustomAnimation extends Animation {
    public static String MODE_UP_DOWN = "MODE_UP_DOWN";
    public static String MODE_DOWN_UP = "MODE_DOWN_UP";
    public static String MODE_LEFT_RIGHT = "MODE_LEFT_RIGHT";
    public static String MODE_RIGHT_LEFT = "MODE_RIGHT_LEFT";
    public static String MODE_PUSH_PULL = "MODE_PUSH_PULL";
    public static String MODE_ROTATION_Y = "MODE_ROTATION_Y";
    public static String MODE_ROTATION_X = "MODE_ROTATION_X";
    public static String MODE_ROTATION_Z = "MODE_ROTATION_Z";
    public static String MODE_LEFT_LEFT = "MODE_LEFT_LEFT";
    public static String MODE_RIGHT_RIGHT = "MODE_RIGHT_RIGHT";

    private final float mFromDegrees;
    private final float mToDegrees;
    private final float mCenterX;
    private final float mCenterY;
    private final float mDepthZ;
    private final boolean mReverse;
    private Camera mCamera;
    private final String mType;

    /**
     * Creates a new animation whose movement is chosen by the mode string
     * (rotation around the X, Y or Z axis, or a slide / push-pull
     * translation). Both angles are in degrees. The transformation is
     * performed around a center point on the 2D space, defined by a pair of
     * X and Y coordinates, called centerX and centerY. Rotation modes also
     * translate on the Z axis (depth) by up to depthZ, and whether the
     * translation should be reversed in time can be specified.
     *
     * @param type one of the MODE_ constants
     * @param fromDegrees the start angle of the rotation
     * @param toDegrees the end angle of the rotation
     * @param centerX the X center of the transformation
     * @param centerY the Y center of the transformation
     * @param depthZ the length of the translation on the Z axis
     * @param reverse true if the translation should be reversed, false
     *            otherwise
     */
    public CustomAnimation(String type, float fromDegrees, float toDegrees, float centerX, float centerY, float depthZ,
            boolean reverse) {
        mType = type;
        mFromDegrees = fromDegrees;
        mToDegrees = toDegrees;
        mCenterX = centerX;
        mCenterY = centerY;
        mDepthZ = depthZ;
        mReverse = reverse;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        final float fromDegrees = this.mFromDegrees;
        // Linear blend of the two angles: from 0 to 90 at time 0.5 gives 45.
        float degrees = fromDegrees + (mToDegrees - fromDegrees) * interpolatedTime;

        final float centerX = mCenterX;
        final float centerY = mCenterY;
        // Created only in initialize, so initialize must run before the first frame is applied.
        final Camera camera = mCamera;

        final Matrix matrix = t.getMatrix();

        // Saving here and restoring below means each frame starts from an untouched camera rather
        // than adding onto the previous frame's moves.
        camera.save();

        // Modes are matched with contains and tested in this order, so a type holding several mode
        // names takes the first branch. A type matching none adds no camera movement, and the two
        // translations at the end cancel out.
        if (mType.contains(MODE_ROTATION_Y)) {
            if (mReverse) {
                camera.translate(0.0f, 0.0f, mDepthZ * interpolatedTime);
            } else {
                camera.translate(0.0f, 0.0f, mDepthZ * (1.0f - interpolatedTime));
            }
            camera.rotateY(degrees);
        } else if (mType.contains(MODE_ROTATION_X)) {
            if (mReverse) {
                camera.translate(0.0f, 0.0f, mDepthZ * interpolatedTime);
            } else {
                camera.translate(0.0f, 0.0f, mDepthZ * (1.0f - interpolatedTime));
            }
            camera.rotateX(degrees);
        } else if (mType.contains(MODE_ROTATION_Z)) {
            if (mReverse) {
                camera.translate(0.0f, 0.0f, mDepthZ * interpolatedTime);
            } else {
                camera.translate(0.0f, 0.0f, mDepthZ * (1.0f - interpolatedTime));
            }
            camera.rotateZ(degrees);
        } else if (mType.contains(MODE_UP_DOWN)) {
            if (mReverse) {
                // The slide distance is twice the center, which is the full height. For centerY
                // 400, a reversed slide at time 0.5 is 400.
                camera.translate(0.0f, centerY * 2.0f * interpolatedTime, 0.0f);
            } else {
                camera.translate(0.0f, centerY * 2.0f * (1.0f - interpolatedTime), 0.0f);
            }
        } else if (mType.contains(MODE_DOWN_UP)) {
            if (mReverse) {
                camera.translate(0.0f, -centerY * 2.0f * interpolatedTime, 0.0f);
            } else {
                camera.translate(0.0f, -centerY * 2.0f * (1.0f - interpolatedTime), 0.0f);
            }
        } else if (mType.contains(MODE_RIGHT_LEFT)) {
            if (mReverse) {
                camera.translate(centerX * 2.0f * interpolatedTime, 0.0f, 0.0f);
            } else {
                camera.translate(centerX * 2.0f * (1.0f - interpolatedTime), 0.0f, 0.0f);
            }
        } else if (mType.contains(MODE_RIGHT_RIGHT)) {
            if (mReverse) {
                camera.translate(-centerX * 2.0f * interpolatedTime, 0.0f, 0.0f);
            } else {
                camera.translate(centerX * 2.0f * (1.0f - interpolatedTime), 0.0f, 0.0f);
            }
        } else if (mType.contains(MODE_LEFT_RIGHT)) {
            if (mReverse) {
                camera.translate(-centerX * 2.0f * interpolatedTime, 0.0f, 0.0f);
            } else {
                camera.translate(-centerX * 2.0f * (1.0f - interpolatedTime), 0.0f, 0.0f);
            }
        } else if (mType.contains(MODE_LEFT_LEFT)) {
            if (mReverse) {
                camera.translate(centerX * 2.0f * interpolatedTime, 0.0f, 0.0f);
            } else {
                camera.translate(-centerX * 2.0f * (1.0f - interpolatedTime), 0.0f, 0.0f);
            }

        } else if (mType.contains(MODE_PUSH_PULL)) {
            if (mReverse) {
                camera.translate(0.0f, centerY * 2.0f * interpolatedTime, mDepthZ * interpolatedTime);
            } else {
                camera.translate(0.0f, centerY * 2.0f * (1.0f - interpolatedTime), mDepthZ * (1.0f - interpolatedTime));
            }
            camera.rotateX(degrees);
        }

        // Copy the camera moves into this frame's matrix before restore discards them.
        camera.getMatrix(matrix);
        camera.restore();

        // Shift to the center before and back after, so rotations turn around (centerX, centerY)
        // rather than the top-left corner.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // Each initialize makes a fresh camera, which every later frame uses.
        mCamera = new Camera();
    }
}
