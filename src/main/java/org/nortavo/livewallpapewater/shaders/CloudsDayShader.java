/*
 * Draws one texture whose horizontal coordinate is shifted by the fOffset uniform, so changing the
 * offset each frame scrolls the image sideways. It keeps the parent's setup, replaces both shader
 * sources, and adds the fOffset location to the ones the parent looks up.
 */
package org.nortavo.livewallpapewater.shaders;

import android.opengl.GLES20;

import org.nortavo.livewallpapertulips.common.DummyShader;

public class CloudsDayShader extends DummyShader {
    public int fOffset;

	@Override
	protected void fillCode() {
		super.fillCode();
        // For example, with fOffset 0.25 a vertex at u 0.5 samples u 0.75; v is unchanged.
        vertexShaderCode = 
        "uniform highp mat4 uMVPMatrix;\n" +
                "attribute highp vec4 aPosition;\n" +
                "attribute highp vec2 aTextureCoord;\n" +
                "varying highp vec2 vTextureCoordMoving;\n" +
                "uniform float fOffset;\n" +
                "void main() {\n" +
                "  gl_Position = uMVPMatrix * aPosition;\n" +
                "  vTextureCoordMoving = vec2(aTextureCoord.x + fOffset, aTextureCoord.y);\n" +
                "}\n";

        fragmentShaderCode = 
                "precision mediump float;\n" +
                        "varying highp vec2 vTextureCoordMoving;\n" +
                        "uniform sampler2D sTexture;\n" +
                        "void main() {\n" +
                        " vec4 base = texture2D(sTexture, vTextureCoordMoving);\n" +
                        " gl_FragColor = base;\n" +
                        "}";            
    }

	@Override
	protected void fillUniformsAttributes() {
		super.fillUniformsAttributes();
		// GL returns -1 when the uniform is absent from the linked program, including when it was
		// optimized out; that case is turned into an exception here.
		fOffset = GLES20.glGetUniformLocation(programID, "fOffset");
        checkGlError("glGetUniformLocation fOffset");
        if (fOffset == -1) {
            throw new RuntimeException("Could not get uniform location for fOffset");
        }
	}
}
