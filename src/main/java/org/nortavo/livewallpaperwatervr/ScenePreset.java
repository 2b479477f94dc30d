/*
 * Carries the values one scene feeds the renderer: texture name parts, the fog matrix and colours,
 * fog distances and the sun position. All fields are final, but the getters return the stored
 * arrays themselves, so a caller that changes one changes that scene for every later draw.
 */
package org.nortavo.livewallpaperwatervr;

/**
 * One scene's look: its sky and terrain textures, fog and sun.
 */
public class ScenePreset {
    /**
     * Appended to "textures/sky", so "1" gives textures/sky1.png and textures/sky1_clouds.png.
     */
    private final String sky;
    private final String terrain;
    /**
     * Sixteen floats in column-major order, sent as each shader's view_matrix with transpose
     * false.
     */
    private final float[] fogMatrix;
    private final float[] fogColor1;
    private final float[] fogColor2;
    /**
     * Night selects the star-and-cloud shader and night textures; Day selects the day variants.
     */
    private final SkyType skyType;
    private final float fogDistance;
    private final float fogStartDistance;
    private final float zFogOffset;
    private final float zFogCoefficient;
    /**
     * World position that is tested against the camera direction and then projected for the lens
     * flare.
     */
    private final float[] sunLocation;

    public ScenePreset(String sky, String terrain, float[] fogMatrix, float[] fogColor1,
            float[] fogColor2, SkyType skyType, float fogDistance, float fogStartDistance,
            float zFogOffset, float zFogCoefficient, float[] sunLocation) {
        this.sky = sky;
        this.terrain = terrain;
        this.fogMatrix = fogMatrix;
        this.fogColor1 = fogColor1;
        this.fogColor2 = fogColor2;
        this.skyType = skyType;
        this.fogDistance = fogDistance;
        this.fogStartDistance = fogStartDistance;
        this.zFogOffset = zFogOffset;
        this.zFogCoefficient = zFogCoefficient;
        this.sunLocation = sunLocation;
    }

    public String getSky() {
        return sky;
    }

    public String getTerrain() {
        return terrain;
    }

    public float[] getFogMatrix() {
        return fogMatrix;
    }

    public float[] getFogColor1() {
        return fogColor1;
    }

    public float[] getFogColor2() {
        return fogColor2;
    }

    public SkyType getSkyType() {
        return skyType;
    }

    public float getFogDistance() {
        return fogDistance;
    }

    public float getFogStartDistance() {
        return fogStartDistance;
    }

    public float getZFOG_OFFSET() {
        return zFogOffset;
    }

    public float getZFOG_COEFFICIENT() {
        return zFogCoefficient;
    }

    public float[] getSunLocation() {
        return sunLocation;
    }
}
