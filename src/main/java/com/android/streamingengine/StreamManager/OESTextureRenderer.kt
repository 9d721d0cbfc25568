/*
 * Builds a second EGL context beside the caller's, plus a window surface on the given Surface and
 * a shader program. The work runs in order: initialize, any number of drawFrame calls, then
 * release. drawFrame binds that context, draws the texture on a full-screen quad through the
 * transform matrix, stamps the presentation time and swaps. The EGL handles, program and attribute
 * slots live in fields that initialize fills and release clears. Every public method snapshots the
 * calling thread's EGL binding with CurrentEgl before binding its own and puts it back at the end.
 */
package com.android.streamingengine.StreamManager

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.Matrix
import android.view.Surface
import com.android.cloudgame.utils.log.ALogUtil
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Draws an external OES texture onto the video codec's input Surface, in an EGL context that
 * shares the caller's. Each call leaves the caller's current EGL context as it found it.
 */
class OESTextureRenderer {

    // Nullable: EGL14's EGL_NO_* constants are set by native class init and may be null off-device.
    private var eglDisplay: EGLDisplay? = EGL14.EGL_NO_DISPLAY
    private var eglContext: EGLContext? = EGL14.EGL_NO_CONTEXT
    private var eglSurface: EGLSurface? = EGL14.EGL_NO_SURFACE
    /**
     * Zero until createProgram succeeds and again after release; drawFrame does nothing while it
     * is zero.
     */
    private var program = 0
    /**
     * Attribute and uniform slots are looked up once in initialize, after linking, and reused on
     * every draw.
     */
    private var positionLocation = 0
    private var texCoordLocation = 0
    private var texMatrixLocation = 0
    /**
     * Stored by initialize and used as the viewport, so every frame fills the whole codec surface.
     */
    private var surfaceWidth = 0
    private var surfaceHeight = 0

    /**
     * GLES20 client-side vertex arrays need a direct buffer in native byte order; position is
     * reset to 0 after filling so reads start at the first vertex.
     */
    private val quad: FloatBuffer = ByteBuffer.allocateDirect(QUAD.size * 4)
        .order(ByteOrder.nativeOrder()).asFloatBuffer().apply { put(QUAD).position(0) }

    /**
     * Returns true only when every step succeeds. At the first failing step it logs and returns
     * false, keeping any EGL objects already made in the fields for release to free. The caller's
     * binding is captured before anything else is made current.
     */
    fun initialize(surface: Surface, sharedContext: EGLContext, width: Int, height: Int): Boolean {
        surfaceWidth = width
        surfaceHeight = height
        val caller = CurrentEgl()
        try {
            eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
            val version = IntArray(2)
            // eglInitialize writes the major version into index 0 and the minor into index 1 of
            // the same array.
            if (eglDisplay == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
                return failed("eglGetDisplay/eglInitialize")
            }
            // RGBA 8888 for ES 2, with EGL_RECORDABLE_ANDROID so the surface can feed a video
            // encoder.
            val configAttribs = intArrayOf(
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGLExt.EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
            )
            val configs = arrayOfNulls<EGLConfig>(1)
            val numConfigs = IntArray(1)
            // Asks for at most one matching config; zero matches counts as failure.
            if (!EGL14.eglChooseConfig(eglDisplay, configAttribs, 0, configs, 0, 1, numConfigs, 0) || numConfigs[0] <= 0) {
                return failed("eglChooseConfig")
            }
            val contextAttribs = intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE)
            // Sharing with sharedContext lets this context sample the texture IDs the caller
            // creates in its own context.
            eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], sharedContext, contextAttribs, 0)
            if (eglContext == EGL14.EGL_NO_CONTEXT) {
                return failed("eglCreateContext")
            }
            // The window surface wraps the codec's input Surface; each swap queues one frame to
            // it.
            eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], surface, intArrayOf(EGL14.EGL_NONE), 0)
            if (eglSurface == EGL14.EGL_NO_SURFACE) {
                return failed("eglCreateWindowSurface")
            }
            // The program and its locations must be created while this context is current, so they
            // belong to it.
            if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
                return failed("eglMakeCurrent")
            }
            program = createProgram()
            if (program == 0) {
                return failed("createProgram")
            }
            positionLocation = GLES20.glGetAttribLocation(program, "aPosition")
            texCoordLocation = GLES20.glGetAttribLocation(program, "aTexCoord")
            texMatrixLocation = GLES20.glGetUniformLocation(program, "uTexMatrix")
            // A GL error left by the setup calls fails initialization even when every EGL call
            // succeeded.
            return GLES20.glGetError() == GLES20.GL_NO_ERROR || failed("glGetError")
        } finally {
            // Runs on every return path, failures included.
            caller.restore(eglDisplay)
        }
    }

    /**
     * Does nothing until initialize has made both the surface and the program. timestampNs becomes
     * the recorded frame's presentation time.
     */
    fun drawFrame(textureId: Int, width: Int, height: Int, transformMatrix: FloatArray?, timestampNs: Long) {
        if (eglSurface == EGL14.EGL_NO_SURFACE || program == 0) {
            return
        }
        val caller = CurrentEgl()
        try {
            EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)
            GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight)
            GLES20.glClearColor(0f, 0f, 0f, 1f)
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
            GLES20.glUseProgram(program)
            // The sampler uniform is never set and so reads texture unit 0, which is why the
            // texture is bound on GL_TEXTURE0.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
            // A null matrix falls back to IDENTITY, so texture coordinates pass through unchanged.
            GLES20.glUniformMatrix4fv(texMatrixLocation, 1, false, transformMatrix ?: IDENTITY, 0)
            // Each vertex is x, y, s, t.
            quad.position(0)
            // A stride of 16 bytes is one vertex of four floats; position 0 yields x, y and
            // position 2 below yields s, t from the same buffer.
            GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 16, quad)
            GLES20.glEnableVertexAttribArray(positionLocation)
            quad.position(2)
            GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 16, quad)
            GLES20.glEnableVertexAttribArray(texCoordLocation)
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
            GLES20.glDisableVertexAttribArray(positionLocation)
            GLES20.glDisableVertexAttribArray(texCoordLocation)
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0)
            // The presentation time has to be set before eglSwapBuffers, which queues the frame
            // carrying it.
            EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, timestampNs)
            EGL14.eglSwapBuffers(eglDisplay, eglSurface)
        } finally {
            caller.restore(eglDisplay)
        }
    }

    /**
     * Frees the program, surface and context. The display is shared with the caller, so it is not
     * terminated.
     */
    fun release() {
        // Nothing was ever set up, or release already ran, so a repeat call is a no-op.
        if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
            return
        }
        val caller = CurrentEgl()
        // The program can only be deleted with its own context current; the caller's binding is
        // put back before the surface and context are destroyed.
        if (program != 0 && eglContext != EGL14.EGL_NO_CONTEXT) {
            EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)
            GLES20.glDeleteProgram(program)
        }
        caller.restore(eglDisplay)
        if (eglSurface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroySurface(eglDisplay, eglSurface)
        }
        if (eglContext != EGL14.EGL_NO_CONTEXT) {
            EGL14.eglDestroyContext(eglDisplay, eglContext)
        }
        // Resetting the fields makes drawFrame return early and a later release do nothing.
        program = 0
        eglSurface = EGL14.EGL_NO_SURFACE
        eglContext = EGL14.EGL_NO_CONTEXT
        eglDisplay = EGL14.EGL_NO_DISPLAY
    }

    /**
     * Returns false so setup steps can write return failed(...); the logged code is eglGetError,
     * in hex.
     */
    private fun failed(step: String): Boolean {
        ALogUtil.e(TAG, "$step failed, EGL error 0x${Integer.toHexString(EGL14.eglGetError())}")
        return false
    }

    /**
     * Returns 0 when either shader fails to compile, no program can be created or linking fails;
     * otherwise the linked program.
     */
    private fun createProgram(): Int {
        val vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER)
        val fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER)
        if (vertexShader == 0 || fragmentShader == 0) {
            return 0
        }
        val newProgram = GLES20.glCreateProgram()
        if (newProgram == 0) {
            return 0
        }
        GLES20.glAttachShader(newProgram, vertexShader)
        GLES20.glAttachShader(newProgram, fragmentShader)
        GLES20.glLinkProgram(newProgram)
        // Deleting attached shaders only flags them; they stay alive until the program itself is
        // deleted.
        GLES20.glDeleteShader(vertexShader)
        GLES20.glDeleteShader(fragmentShader)
        val status = IntArray(1)
        GLES20.glGetProgramiv(newProgram, GLES20.GL_LINK_STATUS, status, 0)
        if (status[0] != GLES20.GL_TRUE) {
            ALogUtil.e(TAG, "link failed: ${GLES20.glGetProgramInfoLog(newProgram)}")
            GLES20.glDeleteProgram(newProgram)
            return 0
        }
        return newProgram
    }

    /**
     * Returns the compiled shader, or 0 after logging the compiler's info log and deleting it.
     */
    private fun loadShader(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        if (shader == 0) {
            return 0
        }
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        val status = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
        if (status[0] != GLES20.GL_TRUE) {
            ALogUtil.e(TAG, "compile failed: ${GLES20.glGetShaderInfoLog(shader)}")
            GLES20.glDeleteShader(shader)
            return 0
        }
        return shader
    }

    /**
     * The caller's current EGL display, surfaces and context, put back by restore.
     */
    private class CurrentEgl {
        /**
         * Captured at construction, so each method creates it before binding its own context.
         */
        private val display: EGLDisplay? = EGL14.eglGetCurrentDisplay()
        private val draw: EGLSurface? = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW)
        private val read: EGLSurface? = EGL14.eglGetCurrentSurface(EGL14.EGL_READ)
        private val context: EGLContext? = EGL14.eglGetCurrentContext()

        /**
         * If the caller had no context bound, this only unbinds the renderer's context from the
         * thread, using its own display, and skips that when there is none. Otherwise the caller's
         * display, surfaces and context are bound again exactly.
         */
        fun restore(ownDisplay: EGLDisplay?) {
            if (context == null || context == EGL14.EGL_NO_CONTEXT) {
                if (ownDisplay != EGL14.EGL_NO_DISPLAY) {
                    EGL14.eglMakeCurrent(ownDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
                }
            } else {
                EGL14.eglMakeCurrent(display, draw, read, context)
            }
        }
    }

    companion object {
        private const val TAG = "OESTextureRenderer"

        /**
         * Four vertices of x, y, s, t in triangle-strip order: bottom-left, bottom-right,
         * top-left, top-right, covering all of clip space with t = 0 at the bottom.
         */
        private val QUAD = floatArrayOf(
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f
        )

        private val IDENTITY = FloatArray(16).also { Matrix.setIdentityM(it, 0) }

        /**
         * aTexCoord gets two floats per vertex, so GL fills z = 0 and w = 1, which lets the 4x4
         * texture matrix apply its translation too.
         */
        private const val VERTEX_SHADER = """
            attribute vec4 aPosition;
            attribute vec4 aTexCoord;
            uniform mat4 uTexMatrix;
            varying vec2 vTexCoord;
            void main() {
                gl_Position = aPosition;
                vTexCoord = (uTexMatrix * aTexCoord).xy;
            }
        """

        /**
         * The #extension line precedes every other token, as GLSL ES requires; samplerExternalOES
         * is the sampler type for GL_TEXTURE_EXTERNAL_OES textures.
         */
        private const val FRAGMENT_SHADER = """#extension GL_OES_EGL_image_external : require
            precision mediump float;
            varying vec2 vTexCoord;
            uniform samplerExternalOES sTexture;
            void main() {
                gl_FragColor = texture2D(sTexture, vTexCoord);
            }
        """
    }
}
