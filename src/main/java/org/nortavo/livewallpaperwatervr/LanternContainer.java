package org.nortavo.livewallpaperwatervr;

import java.util.Random;

/**
 * One type of lantern: its models, each with its own light map, the textures it may take, and the
 * planks it may float on (none for flying lanterns). randomize picks one combination, which the
 * getters then return.
 */
public class LanternContainer {
    private static final Random random = new Random();

    private final FullModel[] lanterns;
    private final FullModel[] planks;
    private final int[] lanternTextures;
    private final int[] plankTextures;
    private final int[] lanternLMs;
    private final boolean cullFace;

    private int lantern;
    private int lanternTexture;
    private int plank;
    private int plankTexture;

    public LanternContainer(FullModel[] lanterns, FullModel[] planks, int[] lanternTextures,
            int[] plankTextures, int[] lanternLMs, boolean cullFace) {
        this.lanterns = lanterns;
        this.planks = planks;
        this.lanternTextures = lanternTextures;
        this.plankTextures = plankTextures;
        this.lanternLMs = lanternLMs;
        this.cullFace = cullFace;
    }

    public void randomize() {
        lantern = random.nextInt(lanterns.length);
        lanternTexture = random.nextInt(lanternTextures.length);
        if (planks.length > 0) {
            plank = random.nextInt(planks.length);
            plankTexture = random.nextInt(plankTextures.length);
        }
    }

    public FullModel getLantern() {
        return lanterns[lantern];
    }

    public int getLanternTexture() {
        return lanternTextures[lanternTexture];
    }

    /**
     * The light map of the chosen lantern model.
     */
    public int getLanternLM() {
        return lanternLMs[lantern];
    }

    /**
     * The chosen plank, null for a type without planks.
     */
    public FullModel getPlank() {
        return planks.length > 0 ? planks[plank] : null;
    }

    /**
     * The chosen plank's texture, 0 for a type without planks.
     */
    public int getPlankTexture() {
        return plankTextures.length > 0 ? plankTextures[plankTexture] : 0;
    }

    public boolean isCullFace() {
        return cullFace;
    }
}
