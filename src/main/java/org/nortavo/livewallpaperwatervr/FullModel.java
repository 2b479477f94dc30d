package org.nortavo.livewallpaperwatervr;

/**
 * A model's GL buffers and textures. numIndeces counts triangles.
 */
public class FullModel {
    public int textureID;
    public int lightMapID;
    public int bufferCoordsID;
    public int bufferIndecesID;
    public int numIndeces;
}
