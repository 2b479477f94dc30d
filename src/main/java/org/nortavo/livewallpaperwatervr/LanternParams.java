/*
 * Holds what one lantern is drawn with: its lantern and plank models, their textures, the
 * lantern's light map and whether back faces are culled. Each field is a plain getter and setter
 * pair with no checks; WaterRenderer fills one per lantern from a randomized LanternContainer and
 * overwrites it when that lantern wraps.
 */
package org.nortavo.livewallpaperwatervr;

/**
 * What one lantern on the river or in the air is drawn with.
 */
public class LanternParams {
    private FullModel lantern;
    private int lanternTexture;
    private int lanternLM;
    /**
     * Stays null for flying lanterns, which never set a plank.
     */
    private FullModel plank;
    /**
     * Stays 0 when no plank texture is set.
     */
    private int plankTexture;
    /**
     * True turns back-face culling on for the lantern mesh; false draws both sides.
     */
    private boolean cullFace;

    public FullModel getLantern() {
        return lantern;
    }

    public void setLantern(FullModel lantern) {
        this.lantern = lantern;
    }

    public int getLanternTexture() {
        return lanternTexture;
    }

    public void setLanternTexture(int lanternTexture) {
        this.lanternTexture = lanternTexture;
    }

    public int getLanternLM() {
        return lanternLM;
    }

    public void setLanternLM(int lanternLM) {
        this.lanternLM = lanternLM;
    }

    public FullModel getPlank() {
        return plank;
    }

    public void setPlank(FullModel plank) {
        this.plank = plank;
    }

    public int getPlankTexture() {
        return plankTexture;
    }

    public void setPlankTexture(int plankTexture) {
        this.plankTexture = plankTexture;
    }

    public boolean isCullFace() {
        return cullFace;
    }

    public void setCullFace(boolean cullFace) {
        this.cullFace = cullFace;
    }
}
