package org.nortavo.livewallpapewater.shaders;

/** Terrain fog shader; the same as TerrainFogShader2. */
public class TerrainFogShader extends TerrainFogShader2 {}
