package org.nortavo.livewallpapewater.shaders;

/** Alpha-tested textured shader with fog; the same as TerrainFogShaderAT2. */
public class AlphaTestShader extends TerrainFogShaderAT2 {}
