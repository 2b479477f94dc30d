/*
 * Builds one linked GL program from a vertex and fragment source and looks up its variable
 * locations by name. The constructor ties three steps together in a fixed order: fillCode sets the
 * two source fields, createProgram compiles them through loadShader and links them into programID,
 * then fillUniformsAttributes reads locations from that programID. Compile and link failures are
 * only logged, so a broken program still yields a handle. Callers bind it with use before drawing
 * and free it with delete.
 */
package org.nortavo.livewallpapertulips.common;

import android.opengl.GLES20;
import android.util.Log;

/**
 * A GLSL program. The constructor must run on the GL thread: it takes the sources from fillCode,
 * compiles and links them, then looks up the locations in fillUniformsAttributes.
 */
public abstract class BaseShader {
    /**
     * Static and fixed, so every subclass logs under this one tag.
     */
    protected static final String TAG = "BaseShader";

    protected int programID;
    /**
     * Read only once, by the constructor, so setting it after construction has no effect.
     */
    protected String vertexShaderCode;
    protected String fragmentShaderCode;

    /**
     * fillCode and fillUniformsAttributes run before a subclass's field initializers, so any field
     * they assign must have no initializer, or the initializer would overwrite it once this
     * constructor returns.
     */
    public BaseShader() {
        fillCode();
        programID = createProgram(vertexShaderCode, fragmentShaderCode);
        fillUniformsAttributes();
    }

    protected abstract void fillCode();

    protected abstract void fillUniformsAttributes();

    /**
     * The handle is returned even when compiling failed; the failure then shows up again as a link
     * error in createProgram.
     */
    private int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Log.e(TAG, "Could not compile shader " + type + ": " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    /**
     * Both stages are compiled before the program object is made, and each attach is checked
     * separately so a log line names the failing step.
     */
    private int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        checkGlError("glAttachShader");
        GLES20.glAttachShader(program, fragmentShader);
        checkGlError("glAttachShader");
        GLES20.glLinkProgram(program);
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        // The handle is still returned on failure, so later use and location lookups act on an
        // unlinked program.
        if (linkStatus[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "Could not link program: " + GLES20.glGetProgramInfoLog(program));
        }
        // The program keeps the compiled stages; the shader objects go once it is deleted.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        return program;
    }

    /**
     * Returns the uniform's location, -1 when the program has no such active uniform.
     */
    protected int getUniform(String name) {
        int location = GLES20.glGetUniformLocation(programID, name);
        checkGlError("glGetUniformLocation " + name);
        return location;
    }

    protected int getAttrib(String name) {
        // Like getUniform, gives -1 for a name that is not an active attribute, for example one
        // the compiler removed as unused.
        int location = GLES20.glGetAttribLocation(programID, name);
        checkGlError("glGetAttribLocation " + name);
        return location;
    }

    protected void checkGlError(String op) {
        int error;
        // glGetError returns one recorded error per call, so it is read until GL_NO_ERROR to clear
        // them all.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e(TAG, op + ": glError " + error);
        }
    }

    public void use() {
        // Must come before setting uniforms, since glUniform calls act on the program in use.
        GLES20.glUseProgram(programID);
    }

    public void delete() {
        GLES20.glDeleteProgram(programID);
    }
}
