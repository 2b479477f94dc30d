// Stand-in for the Cardboard VR SDK (a device SDK served by no registry),
// written for this project so its code runs.
package com.google.vrtoolkit.cardboard;

import android.opengl.Matrix;

/** Head pose for one frame, as a column-major 4x4 head-view matrix. */
public class HeadTransform {

    private final float[] headView = new float[16];

    public HeadTransform() {
        Matrix.setIdentityM(headView, 0);
    }

    /** The backing matrix, filled by CardboardView. */
    float[] getHeadViewArray() {
        return headView;
    }

    public void getHeadView(float[] headView, int offset) {
        System.arraycopy(this.headView, 0, headView, offset, 16);
    }

    /** Writes pitch, yaw, roll in radians. */
    public void getEulerAngles(float[] eulerAngles, int offset) {
        float[] m = headView;
        float s = Math.max(-1f, Math.min(1f, m[6]));
        eulerAngles[offset] = (float) Math.asin(s);
        eulerAngles[offset + 1] = (float) Math.atan2(-m[2], m[10]);
        eulerAngles[offset + 2] = (float) Math.atan2(-m[4], m[5]);
    }
}
