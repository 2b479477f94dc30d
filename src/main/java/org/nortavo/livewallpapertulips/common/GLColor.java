package org.nortavo.livewallpapertulips.common;

/**
 * An RGB colour held as 0..1 floats.
 */
public class GLColor {
    public float r;
    public float g;
    public float b;

    /**
     * Takes 0..255 components.
     */
    public GLColor(int r, int g, int b) {
        this(r / 255f, g / 255f, b / 255f);
    }

    public GLColor(float r, float g, float b) {
        this.r = r;
        this.g = g;
        this.b = b;
    }
}
