/*
 * Draws textured terrain blended into fog. The fog amount grows with distance from the camera and
 * with low height. Its colour shifts toward a second colour when the view lines up with a fixed
 * light direction. The vertex stage computes the fog amount and colour per vertex, and the
 * fragment stage only mixes the texel with them. The class writes all its shader code and looks up
 * every location itself instead of calling a parent setup.
 */
package org.nortavo.livewallpapewater.shaders;

import android.opengl.GLES20;

import org.nortavo.livewallpapertulips.common.BaseShader;

public class TerrainFogShader2 extends BaseShader {
	/**
	 * Each int field holds a location in the linked program, set by fillUniformsAttributes for the
	 * renderer to write each draw.
	 */
	public int fogColor_1;
	public int fogColor_2;

	public int lightDir;

	public int fogDistance;
	public int fogStartDistance;
	public int ZFOG_OFFSET;
	public int ZFOG_COEFFICIENT;
	public int n_specular;
	public int Ks;
	public int aPosition;
	public int aTextureCoord;
	public int sTexture;
	public int uMVPMatrix;
	public int view_matrix;

	@Override
	protected void fillCode() {
		// Light direction, specular exponent and Ks are constants inside the shader, not uniforms.
		// Height example using the values noted beside the uniforms, offset -700 and coefficient
		// -0.002: z 200 gives (200-700)×-0.002 = 1.0 and z 700 gives 0, so fog fades with height.
		// Depth example with start 200 and distance 1100: a clip-space length of 750 gives 0.5.
		// The two terms multiply into vFogAmount. sunAmount moves the colour from fogColor_2
		// toward fogColor_1.
		vertexShaderCode = 
				"precision mediump float;\n\n" +
						"uniform mat4 uMVPMatrix;\n" +
						"uniform mat4 view_matrix;\n" +
						"/*uniform vec4 lightDir;\n" +
						"uniform vec4 fogColor_1;\n" +
						"uniform vec4 fogColor_2;*/\n" +
						"uniform float fogDistance;// = 1100.0;\n" +
						"uniform float fogStartDistance;// = 200.0;\n" +
						"uniform float ZFOG_OFFSET;// = -700.0;\n" +
						"uniform float ZFOG_COEFFICIENT;// = -0.002;\n" +
						"/*uniform float n_specular;// = 30.8;\n" +
						"uniform float Ks;// = 5.0;*/\n" +
						"uniform vec4 fogColor_1;\n" +
						"uniform vec4 fogColor_2;\n\n" +
						"attribute vec4 aPosition;\n" +
						"attribute vec2 aTextureCoord;\n\n" +
						"varying vec2 vTextureCoord;\n" +
						"varying float vFogAmount;\n" +
						"varying vec4 vFogColor;\n\n" +
						"void main(){\n" +
						"const vec4 lightDir = vec4(-0.359010, -0.311410, 0.879850, 0.0);\n" +
						"const float n_specular = 30.8;\n" +
						"const float Ks = 5.0;\n\n" +
						"  gl_Position = uMVPMatrix * aPosition;\n" +
						"  vTextureCoord = aTextureCoord;\n\n" +
						"  float height_term = clamp((aPosition.z + ZFOG_OFFSET) * ZFOG_COEFFICIENT, 0.0, 1.0);\n" +
						"  float depth_term = clamp((length(gl_Position) - fogStartDistance) / fogDistance, 0.0, 1.0);\n" +
						"  vFogAmount = depth_term * height_term;\n" +
						" \n" +
						"  vec3 vLightVec   = -lightDir.xyz;\n" +
						"  vLightVec.z = -vLightVec.z;    // notice that we need to flip the z here to let OGL match D3D\n" +
						" \n" +
						"  // Transform vertex position into view space:\n" +
						"  vec3 Pview =  vec3(view_matrix * aPosition);\n\n" +
						"  // Compute view vector (view space):\n" +
						"  vec3 vViewVec = -normalize(Pview);\n\n" +
						"  float sunAmount = clamp(Ks * pow( max( 0.0, dot(vLightVec, vViewVec)), n_specular ), 0.0, 1.0);\n" +
						"  vFogColor  = mix(fogColor_2, fogColor_1, sunAmount);\n" +

						"}";

		// A vFogAmount of 0 shows the texel unchanged, and 1 shows only the fog colour.
		fragmentShaderCode = 
				"precision mediump float;\n\n" +
						"uniform sampler2D sTexture;\n\n" +
						"varying vec4 vFogColor;\n" +
						"varying vec2 vTextureCoord;\n" +
						"varying float vFogAmount;\n\n" +
						"void main() {\n" +               
						" vec4 base = texture2D(sTexture, vTextureCoord);\n\n" +
						" gl_FragColor = mix(base, vFogColor, vFogAmount);\n" +
						"}\n";  

	}

	@Override
	protected void fillUniformsAttributes() {

		// Attributes and the matrix and sampler uniforms are checked here and throw on -1; the fog
		// uniforms go through getUniform instead.
		aPosition = GLES20.glGetAttribLocation(programID, "aPosition");
		checkGlError("glGetAttribLocation aPosition");
		if (aPosition == -1) {
			throw new RuntimeException("Could not get attrib location for aPosition");
		}
		aTextureCoord = GLES20.glGetAttribLocation(programID, "aTextureCoord");
		checkGlError("glGetAttribLocation aTextureCoord");
		if (aTextureCoord == -1) {
			throw new RuntimeException("Could not get attrib location for aTextureCoord");
		}
		uMVPMatrix = GLES20.glGetUniformLocation(programID, "uMVPMatrix");
		checkGlError("glGetUniformLocation uMVPMatrix");
		if (uMVPMatrix == -1) {
			throw new RuntimeException("Could not get uniform location for uMVPMatrix");
		}
		sTexture = GLES20.glGetUniformLocation(programID, "sTexture");
		checkGlError("glGetUniformLocation uMVPMatrix");
		if (sTexture == -1) {
			throw new RuntimeException("Could not get uniform location for sTexture");
		}
		view_matrix = GLES20.glGetUniformLocation(programID, "view_matrix");
		checkGlError("glGetUniformLocation view_matrix");
		if (view_matrix == -1) {
			throw new RuntimeException("Could not get uniform location for view_matrix");
		}

		fogColor_1 = getUniform("fogColor_1");
		fogColor_2 = getUniform("fogColor_2");

		fogDistance = getUniform("fogDistance");
		fogStartDistance = getUniform("fogStartDistance");
		ZFOG_OFFSET = getUniform("ZFOG_OFFSET");
		ZFOG_COEFFICIENT = getUniform("ZFOG_COEFFICIENT");
	}
}
