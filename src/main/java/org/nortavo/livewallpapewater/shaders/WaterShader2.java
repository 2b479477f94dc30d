/*
 * Builds a GLSL ES shader program that draws a water surface as a wavy reflection faded into fog,
 * and stores where to find each of its inputs. The vertex stage moves two bump-map coordinate sets
 * over time and projects the vertex for the reflection lookup. It also works out how much fog to
 * apply and picks a fog color that leans toward fogColor_1 when the view lines up with a fixed
 * light. The fragment stage shifts the reflection lookup using the summed normal samples, then
 * blends in the fog. fillUniformsAttributes reads locations from programID, so programID must
 * already hold a program linked from the source that fillCode writes.
 */
package org.nortavo.livewallpapewater.shaders;

import android.opengl.GLES20;

import org.nortavo.livewallpapertulips.common.BaseShader;

public class WaterShader2 extends BaseShader{
    /**
     * Locations inside programID for the shader's uniforms and attributes. The entries through
     * view_matrix are never left at -1, because lookup throws instead.
     */
    public int mWater_o2v_projection;
    public int mWater_o2v_projection_reflection;
    public int mWater_reflection_sampler;
    public int mWater_normal;
    public int mWater_vertex;
    public int mWater_aTextureCoord;
    public int mWater_time;
    public int view_matrix;
    public int fogColor_1;
    public int fogColor_2;
    public int fogDistance;
    public int fogStartDistance;
    public int ZFOG_OFFSET;
    public int ZFOG_COEFFICIENT;

    @Override
    protected void fillCode() {

        // Both coordinate sets scroll at a fixed rate per unit of time. Set 0 moves by
        // (0.16,0.14)*-0.15 = (-0.024,-0.021) and set 1 by (-0.05,-0.06), so the two layers drift
        // apart. Fog is the product of a height term and a depth term. With the values noted in
        // the source comments, a vertex at z=500 gives (500-700)*-0.002 = 0.4. A point 750 away
        // gives (750-200)/1100 = 0.5, so the fog amount is 0.2. lightDir has unit length.
        // sunAmount is 5*dot^30.8, so a dot of 0.9 gives about 0.195, and a dot of 0.95 already
        // clamps to 1.
        vertexShaderCode = "attribute vec4 vertex;\r\n" +
                "attribute vec2 aTextureCoord;\r\n" +
                "\r\n" +
                "uniform mat4 o2v_projection;\r\n" +
                "uniform float time;\r\n" +
                "uniform mat4 o2v_projection_reflection;\r\n" +
                "uniform mat4 view_matrix;\r\n" +
                "uniform float fogDistance;// = 1100.0;\n" +
                "uniform float fogStartDistance;// = 200.0;\n" +
                "uniform float ZFOG_OFFSET;// = -700.0;\n" +
                "uniform float ZFOG_COEFFICIENT;// = -0.002;\n"+
                "\r\n" +
                "varying vec2 vTextureCoord0;\r\n" +
                "varying vec2 vTextureCoord1;\r\n" +
                "varying float vFogAmount;\r\n" +
                "varying vec4 vClipReflection;\r\n" +
                "varying vec4 vFogColor;\r\n" +
                "uniform vec4 fogColor_1;\n" +
                "uniform vec4 fogColor_2;\n"+
                "\r\n" +
                "void main()\r\n" +
                "{\r\n" +
                "const vec4 lightDir = vec4(-0.359010, -0.311410, 0.879850, 0.0);\r\n" +
                "const float n_specular = 30.8;\r\n" +
                "const float Ks = 5.0;\r\n" +
                "\r\n" +
                "  const vec2 BUMP_SCALE0 = vec2(50.0, 50.0);\n" +
                "  const vec2 BUMP_SCALE1 = vec2(15.75, 15.75);\n" +
                "  const vec2 BUMP_VELOCITY0 = vec2(0.16, 0.14) * -0.15;\n" +
                "  const vec2 BUMP_VELOCITY1 = vec2(0.25, 0.3) * -0.2;\n" +
                "\r\n" +
                "  gl_Position = o2v_projection * vertex;\r\n" +
                "\r\n" +
                "  vTextureCoord0 = aTextureCoord * BUMP_SCALE0;\r\n" +
                "  vTextureCoord0 += time * BUMP_VELOCITY0;\r\n" +
                "  vTextureCoord1 = aTextureCoord * BUMP_SCALE1;\r\n" +
                "  vTextureCoord1 += time * BUMP_VELOCITY1;\r\n" +
                "\r\n" +
                "  vClipReflection = o2v_projection_reflection * vec4(vertex.xy, 0.0 , 1.0);\r\n" +
                "\r\n" +
                "  float height_term = clamp((vertex.z + ZFOG_OFFSET) * ZFOG_COEFFICIENT, 0.0, 1.0);\r\n" +
                "  float depth_term = clamp((length(gl_Position) - fogStartDistance) / fogDistance, 0.0, 1.0);\r\n" +
                "  vFogAmount = depth_term * height_term;\r\n" +
                "\r\n" +
                "  vec3 vLightVec   = -lightDir.xyz;\r\n" +
                "  vLightVec.z = -vLightVec.z;    // notice that we need to flip the z here to let OGL match D3D\r\n" +
                " \r\n" +
                "  // Transform vertex position into view space:\r\n" +
                "  vec3 Pview =  vec3(view_matrix * vertex);\r\n" +
                "\r\n" +
                "  // Compute view vector (view space):\r\n" +
                "  vec3 vViewVec = -normalize(Pview);\r\n" +
                "\r\n" +
                "  float sunAmount = clamp(Ks * pow( max( 0.0, dot(vLightVec, vViewVec)), n_specular ), 0.0, 1.0);\r\n" +
                "  vFogColor  = mix(fogColor_2, fogColor_1, sunAmount);\r\n" +
                "}";

        // Dividing vClipReflection by its w component (q) gives device coordinates from -1 to 1,
        // which are mapped to texture space from 0 to 1. For example, (-1,1) becomes (0,1). Each
        // normal sample lies between 0 and 1, so after subtracting 0.5 the sum lies between -0.5
        // and 1.5. The largest lookup shift is then 1.5*0.2*0.04 = 0.012 across and 1.5*0.04 =
        // 0.06 up. A fog amount of 0 leaves the reflection color unchanged, and 1 gives the fog
        // color alone.
        fragmentShaderCode = "precision mediump float;\r\n" +
                "uniform sampler2D reflection_sampler;\r\n" +
                "uniform sampler2D normal;\r\n" +
                "\r\n" +
                "varying vec2 vTextureCoord0;\r\n" +
                "varying vec2 vTextureCoord1;\r\n" +
                "varying float vFogAmount;\r\n" +
                "varying vec4 vClipReflection;\r\n" +
                "varying vec4 vFogColor;\r\n" +
                "\r\n" +
                "void main()\r\n" +
                "{\r\n" +
                "  const float WAVE_DISTORTION = 0.04;\r\n" +
                "  const float CLAMP_MIN = 1.0 / 128.0;\r\n" +
                "  const float CLAMP_MAX = 1.0 - CLAMP_MIN;\r\n" +
                "\r\n" +
                "  vec2 vDeviceReflection = vClipReflection.st / vClipReflection.q;\r\n" +
                "  vec2 vTextureReflection = vec2(0.5, 0.5) + 0.5 * vDeviceReflection;\r\n" +
                "\r\n" +
                "  lowp vec3 vAccumulatedNormal = texture2D(normal, vTextureCoord0).rgb;\r\n" +
                "  vAccumulatedNormal += texture2D(normal, vTextureCoord1).rgb;\r\n" +
                "  //vAccumulatedNormal -= 1.0; // Same as * 2.0 - 2.0\r\n" +
                "  vAccumulatedNormal -= 0.5; // Same as * 2.0 - 2.0\r\n" +
                "\r\n" +
                "  lowp vec2 vTmp = vAccumulatedNormal.xz;\r\n" +
                "  vTmp.x *= 0.2;\r\n" +
                "  //vec2 vTextureReflection = varTextureReflection;\r\n" +
                "  vTextureReflection.xy -= vTmp * WAVE_DISTORTION;\r\n" +
                "\r\n" +
                "  vec4 reflectionTextureColor = texture2D (reflection_sampler, vTextureReflection);\r\n" +
                "\r\n" +
                "  gl_FragColor = mix(reflectionTextureColor, vFogColor, vFogAmount);\r\n" +
                "  //gl_FragColor = vec4(vAccumulatedNormal, 1.0);\r\n" +
                "}";
    }

    /**
     * Must run after the program is linked. The GLSL compiler may drop a uniform or attribute the
     * shader never uses, and GL then reports -1. So removing a use from the shader source makes
     * the matching check below throw.
     */
    @Override
    protected void fillUniformsAttributes() {
        // The two matrices map object space to clip space: one for the drawn position and one for
        // the reflection lookup.
        mWater_o2v_projection = GLES20.glGetUniformLocation(programID, "o2v_projection");
        checkGlError("glGetAttribLocation o2v_projection");
        if (mWater_o2v_projection == -1) {
            throw new RuntimeException("Could not get attrib location for o2v_projection");
        }

        mWater_o2v_projection_reflection = GLES20.glGetUniformLocation(programID, "o2v_projection_reflection");
        checkGlError("glGetAttribLocation o2v_projection_reflection");
        if (mWater_o2v_projection_reflection == -1) {
            throw new RuntimeException("Could not get attrib location for o2v_projection_reflection");
        }

        // These locations refer to the two sampler uniforms; the caller binds texture units to
        // them.
        mWater_reflection_sampler = GLES20.glGetUniformLocation(programID, "reflection_sampler");
        checkGlError("glGetAttribLocation reflection_sampler");
        if (mWater_reflection_sampler == -1) {
            throw new RuntimeException("Could not get attrib location for reflection_sampler");
        }

        mWater_normal = GLES20.glGetUniformLocation(programID, "normal");
        checkGlError("glGetAttribLocation normal");
        if (mWater_normal == -1) {
            throw new RuntimeException("Could not get attrib location for normal");
        }

        // Vertex inputs are looked up with the attribute query, not the uniform query.
        mWater_vertex = GLES20.glGetAttribLocation(programID, "vertex");
        checkGlError("glGetAttribLocation Vertex");
        if (mWater_vertex == -1) {
            throw new RuntimeException("Could not get attrib location for Vertex");
        }

        mWater_aTextureCoord = GLES20.glGetAttribLocation(programID, "aTextureCoord");
        checkGlError("glGetAttribLocation aTextureCoord");
        if (mWater_aTextureCoord == -1) {
            throw new RuntimeException("Could not get attrib location for aTextureCoord");
        }

        // The shader multiplies time by the scroll velocities, so the value passed in controls how
        // fast the waves move.
        mWater_time = GLES20.glGetUniformLocation(programID, "time");
        checkGlError("glGetAttribLocation time");
        if (mWater_time == -1) {
            throw new RuntimeException("Could not get attrib location for time");
        }

        // view_matrix is used only for the view vector that tints the fog. It is separate from
        // o2v_projection, which positions the vertex.
        view_matrix = GLES20.glGetUniformLocation(programID, "view_matrix");
        checkGlError("glGetUniformLocation view_matrix");
        if (view_matrix == -1) {
            throw new RuntimeException("Could not get uniform location for view_matrix");
        }

        // These six fog parameters are looked up through the base class helper rather than the
        // explicit -1 checks above. The shader needs them set before drawing, because it has no
        // built-in defaults for them.
        fogColor_1 = getUniform("fogColor_1");
        fogColor_2 = getUniform("fogColor_2");
        fogDistance = getUniform("fogDistance");
        fogStartDistance = getUniform("fogStartDistance");
        ZFOG_OFFSET = getUniform("ZFOG_OFFSET");
        ZFOG_COEFFICIENT = getUniform("ZFOG_COEFFICIENT");

    }
}
