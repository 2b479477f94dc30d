/*
 * Combines a static base texture with a scrolling cloud texture and adds star light where the base
 * is transparent and the clouds are thin. The vertex stage passes both the plain coordinate and
 * one shifted by fOffset. The fragment stage samples sTexture with the plain coordinate and
 * sClouds with the shifted one. Locations for the three extra uniforms are looked up after the
 * parent's.
 */
package org.nortavo.livewallpapewater.shaders;

import android.opengl.GLES20;

import org.nortavo.livewallpapertulips.common.DummyShader;

public class CloudsShader extends DummyShader {
    public int sClouds;
    public int fOffset;
    public int starsCoeff;

	@Override
	protected void fillCode() {
		super.fillCode();
        vertexShaderCode = 
        		"uniform highp mat4 uMVPMatrix;\n" +
                        "attribute highp vec4 aPosition;\n" +
            	        "attribute highp vec2 aTextureCoord;\n" +
            	        "varying mediump vec2 vTextureCoord;\n" +
                        "varying highp vec2 vTextureCoordMoving;\n" +
                        "uniform float fOffset;\n" +
                        "void main() {\n" +
                        "  gl_Position = uMVPMatrix * aPosition;\n" +
                        "  vTextureCoord = aTextureCoord;\n" +
                        "  vTextureCoordMoving = vec2(aTextureCoord.x + fOffset, aTextureCoord.y);\n" +
                        "}\n";

        // The star term comes from base alpha. With base.a 0.2 and starsCoeff 1.0 it is 0.8. A
        // clouds.r of 0.25 scales it by 0.5 to 0.4, which is added to every channel. The result is
        // then brightened by base times clouds. Cloud red at 0.75 or above hides the stars
        // completely.
        fragmentShaderCode = 
                "precision mediump float;\n" +
                        "varying mediump vec2 vTextureCoord;\n" +
                        "varying highp vec2 vTextureCoordMoving;\n" +
                        "uniform sampler2D sTexture;\n" +
                        "uniform sampler2D sClouds;\n" +
                        "uniform float starsCoeff;\n" +
                        "void main() {\n" +
                        " const float CLOUDS_COVERAGE = 12.0;\n" +
                        " vec4 base = texture2D(sTexture, vTextureCoord);\n" +
                        " vec4 clouds = texture2D(sClouds, vTextureCoordMoving);\n" +
                        " float stars = (1.0 - base.a) * starsCoeff;\n" +
                        " stars *= clamp(0.75 - clouds.r, 0.0, 1.0);\n" +
                        " base = base + stars;\n" +
                        " gl_FragColor = base + base * clouds;\n" +
                        "}";
    }

	@Override
	protected void fillUniformsAttributes() {
		super.fillUniformsAttributes();
		sClouds = GLES20.glGetUniformLocation(programID, "sClouds");
		fOffset = GLES20.glGetUniformLocation(programID, "fOffset");
        checkGlError("glGetUniformLocation fOffset");
        if (fOffset == -1) {
            throw new RuntimeException("Could not get uniform location for fOffset");
        }
        // A starsCoeff of 0 removes the star term, leaving base plus base times clouds.
        starsCoeff = GLES20.glGetUniformLocation(programID, "starsCoeff");
        checkGlError("glGetUniformLocation starsCoeff");
        if (starsCoeff == -1) {
            throw new RuntimeException("Could not get uniform location for starsCoeff");
        }
	}
}
