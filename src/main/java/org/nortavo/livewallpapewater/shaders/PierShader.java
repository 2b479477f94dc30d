package org.nortavo.livewallpapewater.shaders;

/**
 * Fog shader for the pier. Its wood brightness shimmers slightly with fTime.
 */
public class PierShader extends TerrainFogShader2 {
	public int fTime;

	@Override
	protected void fillCode() {
		super.fillCode();

		// fTime follows a slow sine in -1..1, so the brightness varies by at most 5% either way.
		fragmentShaderCode = 
				"precision mediump float;\n\n" +
						"uniform sampler2D sTexture;\n" +
						"uniform float fTime;\n\n" +
						"varying vec4 vFogColor;\n" +
						"varying vec2 vTextureCoord;\n" +
						"varying float vFogAmount;\n\n" +
						"void main() {\n" +
						" vec4 base = texture2D(sTexture, vTextureCoord);\n" +
						" base.rgb *= 1.0 + 0.05 * fTime;\n\n" +
						" gl_FragColor = mix(base, vFogColor, vFogAmount);\n" +
						"}\n";
	}

	@Override
	protected void fillUniformsAttributes() {
		super.fillUniformsAttributes();
		fTime = getUniform("fTime");
	}
}
