/*
 * Draws untextured geometry whose colour is blended per vertex between two uniform colours by a
 * float attribute, then interpolated across each triangle. fillUniformsAttributes stores the
 * locations, and the getters let the caller bind the matrix, the colours and both attributes
 * before drawing.
 */
package org.nortavo.livewallpapewater.shaders;

import org.nortavo.livewallpapertulips.common.BaseShader;

public class VertexVignetteShader extends BaseShader {
    private int view_proj_matrix;
    private int rm_Vertex;
    private int rm_AO;
    private int color0;
    private int color1;

    @Override
    protected void fillCode() {
        // Worked mix: aAO 0 gives color0, aAO 1 gives color1, and aAO 0.25 gives three parts
        // color0 to one part color1.
        vertexShaderCode =
                        "uniform mat4 view_proj_matrix;\n" +
                        "attribute vec4 rm_Vertex;\n" +
                        "attribute highp float aAO;\n\n" +
                        "uniform vec4 color0;\n" +
                        "uniform vec4 color1;\n" +
                        "varying vec4 vAO;\n" +

                        "void main() {\n" +
                        "  gl_Position = view_proj_matrix * rm_Vertex;\n" +
                        "  vAO = mix(color0, color1, aAO);\n" +
                        "}";

        fragmentShaderCode =
                "precision mediump float;\n" +
                        "varying vec4 vAO;\n\n" +
                        "void main() {\n" +
                        "  gl_FragColor = vAO;\n" +
                        "}";
    }

    @Override
    protected void fillUniformsAttributes() {
        view_proj_matrix = getUniform("view_proj_matrix");
        rm_Vertex = getAttrib("rm_Vertex");
        // The field rm_AO holds the location of the shader attribute named aAO.
        rm_AO = getAttrib("aAO");
        color0 = getUniform("color0");
        color1 = getUniform("color1");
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

    public int getColor0() {
        return color0;
    }

    public int getColor1() {
        return color1;
    }
}
