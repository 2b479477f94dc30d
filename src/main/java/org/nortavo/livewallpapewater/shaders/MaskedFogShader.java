package org.nortavo.livewallpapewater.shaders;

/**
 * Fog shader with an alpha test driven by a separate mask texture: texels whose mask is below
 * 0.5 are discarded.
 */
public class MaskedFogShader extends TerrainFogShader2 {
	public int sMask;

	@Override
	protected void fillCode() {
		super.fillCode();

		// The vertex shader is kept. Only the red channel of the mask is read.
		fragmentShaderCode = 
				"precision mediump float;\n\n" +
						"uniform sampler2D sTexture;\n" +
						"uniform sampler2D sMask;\n\n" +
						"varying vec4 vFogColor;\n" +
						"varying vec2 vTextureCoord;\n" +
						"varying float vFogAmount;\n\n" +
						"void main() {\n" +
						" vec4 mask = texture2D(sMask, vTextureCoord);\n" +
						" if (mask.r < 0.5) {\n" +
						"  discard;\n" +
						" }\n" +
						" vec4 base = texture2D(sTexture, vTextureCoord);\n\n" +
						" gl_FragColor = mix(base, vFogColor, vFogAmount);\n" +
						"}\n";
	}

	@Override
	protected void fillUniformsAttributes() {
		super.fillUniformsAttributes();
		sMask = getUniform("sMask");
	}
}
