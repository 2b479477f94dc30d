package org.nortavo.livewallpapewater.shaders;

/**
 * Alpha-tested variant of TerrainFogShader2: texels with alpha below 0.5 are discarded.
 */
public class TerrainFogShaderAT2 extends TerrainFogShader2 {

	@Override
	protected void fillCode() {
		super.fillCode();

		// The vertex shader is kept. Texels that pass the test get the usual fog mix.
		fragmentShaderCode = 
				"precision mediump float;\n\n" +
						"uniform sampler2D sTexture;\n\n" +
						"varying vec4 vFogColor;\n" +
						"varying vec2 vTextureCoord;\n" +
						"varying float vFogAmount;\n\n" +
						"void main() {\n" +
						" vec4 base = texture2D(sTexture, vTextureCoord);\n" +
						" if (base.a < 0.5) {\n" +
						"  discard;\n" +
						" }\n\n" +
						" gl_FragColor = mix(base, vFogColor, vFogAmount);\n" +
						"}\n";
	}
}
