/*
 * Draws textured geometry darkened per vertex by a float attribute. The vertex stage forwards the
 * attribute and the texture coordinate. The fragment stage multiplies the sampled texel by the
 * interpolated value. Locations are stored once in fillUniformsAttributes and read through the
 * getters by the code that binds buffers and textures.
 */
package org.nortavo.livewallpapewater.shaders;

import org.nortavo.livewallpapertulips.common.BaseShader;

public class VertexVignetteTexturedShader extends BaseShader {
    private int view_proj_matrix;
    private int rm_Vertex;
    private int rm_AO;
    private int rm_TexCoord0;
    private int sTexture;
    

    @Override
    protected void fillCode() {
        vertexShaderCode =
                        "uniform mat4 view_proj_matrix;\n" +
                        "attribute vec4 rm_Vertex;\n" +
                        "attribute vec2 rm_TexCoord0;\n" +
                        "attribute highp float aAO;\n\n" +
                        "varying float vAO;\n" +
                        "varying vec2 vTexCoord0;\n" +
                        "void main() {\n" +
                        "  gl_Position = view_proj_matrix * rm_Vertex;\n" +
                        "  vAO = aAO;\n" +
                        "  vTexCoord0 = rm_TexCoord0;\n" +
                        "}";

        // Every channel, alpha included, is scaled. For example, aAO 0.5 turns a texel of (0.8,
        // 0.6, 0.4, 1.0) into (0.4, 0.3, 0.2, 0.5).
        fragmentShaderCode =
                "precision mediump float;\n" +
                        "uniform sampler2D sTexture;\n" +
                        "varying float vAO;\n" + 
                        "varying vec2 vTexCoord0;\n\n" +
                        "void main() {\n" +
                        "  gl_FragColor = texture2D(sTexture, vTexCoord0) * vAO;\n" +
                        "}";
    }

    @Override
    protected void fillUniformsAttributes() {
        view_proj_matrix = getUniform("view_proj_matrix");
        rm_Vertex = getAttrib("rm_Vertex");
        // The field rm_AO stores the location of the attribute named aAO in the shader.
        rm_AO = getAttrib("aAO");
        rm_TexCoord0 = getAttrib("rm_TexCoord0");
        sTexture = getUniform("sTexture");
    }

	public int getView_proj_matrix() {
		return view_proj_matrix;
	}

	public int getRm_Vertex() {
		return rm_Vertex;
	}

	public int getRM_AO() {
		return rm_AO;
	}

	public int getRm_TexCoord0() {
		return rm_TexCoord0;
	}

	public int getsTexture() {
		return sTexture;
	}
}
