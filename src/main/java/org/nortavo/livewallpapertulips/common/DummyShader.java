/*
 * Gives BaseShader the sources of a textured pass-through program with no lighting or colour
 * change, and exposes its four locations as public fields. A renderer calls use, then binds its
 * vertex buffers to the two attribute handles and its matrix and texture unit to the two uniform
 * handles.
 */
package org.nortavo.livewallpapertulips.common;

/**
 * Plain textured shader: the texel of sTexture at each vertex's uv, positioned by uMVPMatrix.
 */
public class DummyShader extends BaseShader {
    /**
     * Set during BaseShader's constructor by fillUniformsAttributes; they keep those values only
     * because they have no initializers.
     */
    public int maPositionHandle;
    public int maTextureHandle;
    public int muMVPMatrixHandle;
    public int msTextureHandle;

    @Override
    protected void fillCode() {
        // Position and matrix are highp, while the texture coordinate passed on only needs
        // mediump.
        vertexShaderCode =
                "uniform highp mat4 uMVPMatrix;\n" +
                        "attribute highp vec4 aPosition;\n" +
                        "attribute highp vec2 aTextureCoord;\n" +
                        "varying mediump vec2 vTextureCoord;\n" +
                        "void main() {\n" +
                        "  gl_Position = uMVPMatrix * aPosition;\n" +
                        "  vTextureCoord = aTextureCoord;\n" +
                        "}\n";

        // The fragment stage must declare a default float precision; mediump is used throughout.
        fragmentShaderCode =
                "precision mediump float;\n" +
                        "varying mediump vec2 vTextureCoord;\n" +
                        "uniform sampler2D sTexture;\n" +
                        "void main() {\n" +
                        "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
                        "}\n";
    }

    @Override
    protected void fillUniformsAttributes() {
        maPositionHandle = getAttrib("aPosition");
        maTextureHandle = getAttrib("aTextureCoord");
        muMVPMatrixHandle = getUniform("uMVPMatrix");
        msTextureHandle = getUniform("sTexture");
    }
}
