package org.nortavo.livewallpaperwatervr;

import org.nortavo.livewallpapertulips.common.GLColor;

/**
 * One flare: its texture, its place on the line from the sun through the screen centre (0 on the
 * sun, 1 at the centre), its size and its tint.
 */
public class LensFlare {
    private final int textureID;
    private final float offset;
    private final float size;
    private final GLColor color;

    public LensFlare(int textureID, float offset, float size, GLColor color) {
        this.textureID = textureID;
        this.offset = offset;
        this.size = size;
        this.color = color;
    }

    public int getTextureID() {
        return textureID;
    }

    public float getOffset() {
        return offset;
    }

    public float getSize() {
        return size;
    }

    public GLColor getColor() {
        return color;
    }
}
