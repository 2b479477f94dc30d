package org.nortavo.livewallpapewater.shaders;

/** Water shader; the same as WaterShader2. */
public class WaterShader extends WaterShader2 {}
