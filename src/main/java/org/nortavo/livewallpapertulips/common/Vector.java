package org.nortavo.livewallpapertulips.common;

public class Vector {
    /**
     * Dot product of two 3-component vectors.
     */
    public static float dot(float[] a, float[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }
}
