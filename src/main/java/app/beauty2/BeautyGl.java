/*
 * Static GL helpers for the beauty filter: building shader programs, creating render targets,
 * decoding LUT assets, filling vertex buffers, and setting the warp shader's uniforms. Every GL
 * call here needs a current context on the calling thread. createProgram either returns a linked
 * program or throws after deleting every shader and program it made, so callers have nothing to
 * clean up when it fails.
 */
package app.beauty2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/** The beauty filter's GL and asset helpers. */
public final class BeautyGl {
    /**
     * Passes aUv through as vUv and uses aPos directly as the clip-space position, so a quad with
     * corners at ±1 covers the whole target. Every fragment program given to createProgram is
     * paired with this shader.
     */
    private static final String VERTEX_SHADER =
            "attribute vec2 aPos; attribute vec2 aUv; varying vec2 vUv;"
            + " void main(){ vUv=aUv; gl_Position=vec4(aPos,0.,1.); }";

    private BeautyGl() {
    }

    /** Builds a program of the full-quad vertex shader and fragSrc; throws with the log on failure. */
    public static int createProgram(String fragSrc) {
        int vs = compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fs;
        try {
            fs = compile(GLES20.GL_FRAGMENT_SHADER, fragSrc);
        } catch (RuntimeException e) {
            // Without this delete, the already compiled vertex shader would leak whenever the
            // fragment source fails to compile.
            GLES20.glDeleteShader(vs);
            throw e;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vs);
        GLES20.glAttachShader(program, fs);
        GLES20.glLinkProgram(program);
        // Deleting after linking is allowed. GL only flags attached shaders and frees them
        // together with the program, so no shader handles are kept around.
        GLES20.glDeleteShader(vs);
        GLES20.glDeleteShader(fs);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // program 0 means glCreateProgram failed. In either failure case the info log is read
        // before the delete, because it is lost afterwards.
        if (program == 0 || status[0] != GLES20.GL_TRUE) {
            String info = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new RuntimeException("link failed: " + info);
        }
        return program;
    }

    private static int compile(int type, String src) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, src);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // Same rule as for linking: a shader of 0 or a failed compile is reported with its log,
        // and the shader is deleted first.
        if (shader == 0 || status[0] != GLES20.GL_TRUE) {
            String info = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("compile failed: " + info);
        }
        return shader;
    }

    /** A w×h RGBA texture (linear, clamped) attached to a new framebuffer: {fbo, tex}. */
    public static int[] createTarget(int w, int h) {
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex[0]);
        // Passing null data allocates w×h storage with undefined contents. Whatever renders into
        // the framebuffer fills it later.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, w, h, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        int[] fbo = new int[1];
        GLES20.glGenFramebuffers(1, fbo, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, tex[0], 0);
        // Both bindings are reset to 0, so the caller's later draws go to the default framebuffer
        // and not into this new target.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return new int[] { fbo[0], tex[0] };
    }

    /** Decodes the asset at assetPath as ARGB_8888; null (logged under key) when it cannot. */
    public static Bitmap decodeAsset(Context ctx, String key, String assetPath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // try-with-resources closes the asset stream whether decoding succeeds, returns null, or
        // throws.
        try (InputStream in = ctx.getAssets().open(assetPath)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            if (bitmap == null) Log.w("WebRtcBeauty", "LUT '" + key + "' did not decode: " + assetPath);
            return bitmap;
        } catch (IOException e) {
            Log.w("WebRtcBeauty", "LUT '" + key + "' not found: " + assetPath, e);
            return null;
        }
    }

    /** A direct native-order buffer holding v, positioned at 0. */
    public static FloatBuffer floatBuffer(float... v) {
        // Uses 4 bytes per float, in native order because GL reads the buffer in the device's byte
        // order. For example, a quad of 4 vec2 positions, 8 floats, takes 32 bytes.
        FloatBuffer buffer = ByteBuffer.allocateDirect(v.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // The position is reset to 0 so glVertexAttribPointer reads starting from the first value.
        buffer.put(v).position(0);
        return buffer;
    }

    /**
     * Sets the warp program's uniforms from the face transform ft (float[23], see FaceFoundAction)
     * and the 0..100 strengths. The strength scales are this app's choice: eyes magnify by up to
     * 0.25 (must stay below 1), nose and chin move by up to 0.25 and 0.2 of their radius, the face
     * narrows by up to 8 % of its half width, lips tint up to 60 %. 0 turns an effect off.
     */
    public static void setWarpUniforms(int prog, float[] ft, float aspect, int eyeK, int noseK, int chinK, int lipK, int slimK) {
        // Every location is looked up by name on each call. prog must already be in use through
        // glUseProgram, because glUniform applies only to the current program.
        GLES20.glUniform1f(GLES20.glGetUniformLocation(prog, "uAspect"), aspect);
        GLES20.glUniform2f(GLES20.glGetUniformLocation(prog, "uEyeL"), ft[0], ft[1]);
        GLES20.glUniform2f(GLES20.glGetUniformLocation(prog, "uEyeR"), ft[2], ft[3]);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(prog, "uEyeRad"), ft[4]);
        // Eye strength is an absolute factor. eyeK 50 gives 50/100·0.25 = 0.125, and 100 gives the
        // maximum of 0.25.
        GLES20.glUniform1f(GLES20.glGetUniformLocation(prog, "uEyeK"), eyeK / 100f * 0.25f);
        GLES20.glUniform2f(GLES20.glGetUniformLocation(prog, "uNose"), ft[5], ft[6]);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(prog, "uNoseRad"), ft[7]);
        // Nose and chin amounts are multiplied by their radius, so they follow the size of the
        // face. noseK 100 with a nose radius of 0.05 gives 1·0.25·0.05 = 0.0125.
        GLES20.glUniform1f(GLES20.glGetUniformLocation(prog, "uNoseK"), noseK / 100f * 0.25f * ft[7]);
        GLES20.glUniform2f(GLES20.glGetUniformLocation(prog, "uChin"), ft[8], ft[9]);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(prog, "uChinRad"), ft[10]);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(prog, "uChinK"), chinK / 100f * 0.2f * ft[10]);
        GLES20.glUniform2f(GLES20.glGetUniformLocation(prog, "uDown"), ft[11], ft[12]);
        GLES20.glUniform2f(GLES20.glGetUniformLocation(prog, "uPerp"), ft[13], ft[14]);
        GLES20.glUniform2f(GLES20.glGetUniformLocation(prog, "uFaceC"), ft[15], ft[16]);
        GLES20.glUniform2f(GLES20.glGetUniformLocation(prog, "uFaceHalf"), ft[17], ft[18]);
        // Slim scales with the face half width ft[17]. slimK 50 with a half width of 0.2 gives
        // 0.5·0.08·0.2 = 0.008 in shader units.
        GLES20.glUniform1f(GLES20.glGetUniformLocation(prog, "uSlimK"), slimK / 100f * 0.08f * ft[17]);
        GLES20.glUniform2f(GLES20.glGetUniformLocation(prog, "uMouthC"), ft[19], ft[20]);
        GLES20.glUniform2f(GLES20.glGetUniformLocation(prog, "uMouthRad"), ft[21], ft[22]);
        // Lip tint is a plain fraction with no face scale: lipK 100 gives 0.6 and 0 gives none.
        GLES20.glUniform1f(GLES20.glGetUniformLocation(prog, "uLipK"), lipK / 100f * 0.6f);
    }
}
