package org.nortavo.livewallpapewater.shaders;

/** Alpha-tested terrain fog shader; the same as TerrainFogShaderAT2. */
public class TerrainATShader extends TerrainFogShaderAT2 {}
