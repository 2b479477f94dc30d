/*
 * Tints a textured draw by a colour uniform. It keeps the vertex code set by the parent and swaps
 * in a fragment stage that multiplies each texel by uBlendColor, component by component.
 */
package org.nortavo.livewallpapewater.shaders;

import android.opengl.GLES20;

import org.nortavo.livewallpapertulips.common.DummyShader;

public class DummyColoredShader extends DummyShader {
    public int uBlendColor;

	@Override
	protected void fillCode() {
		super.fillCode();
        // For example, uBlendColor (1, 1, 1, 0.5) keeps the colour and halves alpha, while (0, 0,
        // 0, 1) draws the texture's alpha shape in black.
        fragmentShaderCode = 
                "precision mediump float;\n" +
                        "varying mediump vec2 vTextureCoord;\n" +
                        "uniform sampler2D sTexture;\n" +
                        "uniform vec4 uBlendColor;\n" +
                        "void main() {\n" +                
                        "  vec4 base = texture2D(sTexture, vTextureCoord);\n" +
                        "  gl_FragColor = base;\n" +
                        "  gl_FragColor *= uBlendColor;\n" +
                        "}\n";
    }

	@Override
	protected void fillUniformsAttributes() {
		super.fillUniformsAttributes();
		// Throws when the uniform is absent from the linked program, so the renderer never writes
		// the tint to location -1.
		uBlendColor = GLES20.glGetUniformLocation(programID, "uBlendColor");
    	checkGlError("glGetUniformLocation uBlendColor");
    	if (uBlendColor == -1) {
    		throw new RuntimeException("Could not get attrib location for uBlendColor");
    	}
	}


}
