package org.nortavo.livewallpapewater.shaders;

/**
 * Fog shader for lanterns: a light map scaled by the flicker value fTime is added to the texel.
 */
public class LanternShader extends TerrainFogShader2 {
	public int sSpecular;
	public int fTime;

	@Override
	protected void fillCode() {
		super.fillCode();

		// fTime runs from about 0 to 0.9, so 0 leaves the plain texel. The light map is added to
		// colour only, so the alpha stays that of the texel. Fog is applied after the glow.
		fragmentShaderCode = 
				"precision mediump float;\n\n" +
						"uniform sampler2D sTexture;\n" +
						"uniform sampler2D sSpecular;\n" +
						"uniform float fTime;\n\n" +
						"varying vec4 vFogColor;\n" +
						"varying vec2 vTextureCoord;\n" +
						"varying float vFogAmount;\n\n" +
						"void main() {\n" +
						" vec4 base = texture2D(sTexture, vTextureCoord);\n" +
						" vec4 lightMap = texture2D(sSpecular, vTextureCoord);\n" +
						" base.rgb += lightMap.rgb * fTime;\n\n" +
						" gl_FragColor = mix(base, vFogColor, vFogAmount);\n" +
						"}\n";
	}

	@Override
	protected void fillUniformsAttributes() {
		super.fillUniformsAttributes();
		sSpecular = getUniform("sSpecular");
		fTime = getUniform("fTime");
	}
}
