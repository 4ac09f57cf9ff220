package app.beauty2;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Ref;

import android.graphics.Bitmap;
import android.opengl.GLES20;


import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Iterator;

import org.webrtc.GlRectDrawer;
import org.webrtc.YuvConverter;

/**
 * 美颜 GL 渲染器。
 *
 * <p>renderBeauty：passthrough → 双边滤波 H / V → 美颜合成（磨皮 / 白皙 / 红润 / 锐化）→ outFbo。
 * <p>renderBlur：缩小 blit（1/8）→ 再缩小 blit（1/32）→ 两轮高斯 H / V → 输出 blit → outFbo。
 */
public abstract class BeautyRenderer {

    public static volatile long    detectionStartedAt;
    public static volatile long    faceTransformTime;
    public static volatile int     detectQuarterTurns;
    public static volatile boolean detectionInFlight;
    public static volatile boolean faceEverSeen;
    static public String   lutName;

    public static final ArrayList<BufferEntry> entries = new ArrayList<>();
    public static final Lazy<Object> faceDetector = LazyKt.lazy(new BeautyJob(5));
    public static Bitmap bitmap;
    public static ByteBuffer pixelBuffer;
    public static volatile float[] faceTransform;
    public static final FloatBuffer fullQuadVertices = BeautyGl.floatBuffer(
            -1f, -1f,  1f, -1f,  -1f,  1f,  1f,  1f );
    public static final FloatBuffer texCoords = BeautyGl.floatBuffer(
            0f, 0f,  1f, 0f,  0f, 1f,   1f, 1f );
    public static final FloatBuffer flippedTexCoords = BeautyGl.floatBuffer(
            0f, 1f,  1f, 1f,  0f, 0f,   1f, 0f );
    public static YuvConverter yuvConverter;
    public static GlRectDrawer rectDrawer;
    public static boolean shadersFailed;
    public static int cachedWidth, cachedHeight;

    public static int halfWidth,halfHeight,smallWidth,smallHeight,tinyWidth,tinyHeight;
    public static int programBeauty, programOutput, programBilateral, programGaussian,programPassthrough;
    public static int programWarp, programLut;
    public static int texD,texE,texA,texB,texC,texF,texG,texH,texI;
    public static int fboD,fboE,fboA,fboB,fboC,fboF,fboG,fboH,fboI;
    public static int detectWidth, detectHeight;
    public static   int lutTexture;
    public static   int detectFrameCount;

    // ---- static GL helpers ----

    // Deletes every non-zero FBO / texture and resets the ids.
    public static void release() {
        // Only non-zero ids are collected, so the delete calls receive only names that were
        // actually set. When nothing is allocated, both arrays come out empty and the GL calls
        // below are skipped.
        final int[] fboIds = { fboA, fboB, fboC, fboD, fboE, fboF, fboG, fboH, fboI };
        final ArrayList<Integer> fboList = new ArrayList<>();
        for (int i = 0; i < 9; i++) {
            final int id = fboIds[i];
            if (id != 0) {
                fboList.add(Integer.valueOf(id));
            }
        }
        final int[] safeFboIds = CollectionsKt.toIntArray(fboList);
        final int[] texIds = { texA, texB, texC, texD, texE, texF, texG, texH, texI };
        final ArrayList<Integer> texList = new ArrayList<>();
        for (int i = 0; i < 9; i++) {
            final int id = texIds[i];
            if (id != 0) {
                texList.add(Integer.valueOf(id));
            }
        }
        final int[] safeTexIds = CollectionsKt.toIntArray(texList);
        if (safeFboIds.length != 0) {
            GLES20.glDeleteFramebuffers(safeFboIds.length, safeFboIds, 0);
        }
        if (safeTexIds.length != 0) {
            GLES20.glDeleteTextures(safeTexIds.length, safeTexIds, 0);
        }
        // Every id is reset to 0, so calling release() a second time deletes nothing twice.
        fboA = texA = fboB = texB = fboC = texC = 0;
        fboD = texD = fboE = texE = 0;
        fboF = texF = fboG = texG = fboH = texH = fboI = texI = 0;
        // The cached size is cleared together with the ids, so it never describes buffers that no
        // longer exist.
        cachedWidth = cachedHeight = 0;
    }


    // Returns the {fbo, tex} pair to draw into: the entry's pair once the counter reaches passCount, else C or B.
    public static final int[] pickBuffers(
           Ref.IntRef passIndex,int passCount,
            BufferEntry imageBuffer, Ref.IntRef inputTexture ) {
        // The pre-increment runs on every call, before any branch. The entry's pair is returned
        // only on the call where the count equals passCount exactly. Once the count has moved
        // past that value, this branch is never taken again unless the count is reset.
        if (++passIndex.element == passCount) {
            return new int[]{ imageBuffer.fboId, imageBuffer.texId };
        } else if (inputTexture.element == texB) {
            return new int[]{ fboC, texC };
        } else {
            return new int[]{ fboB, texB };
        }
    }

    /**
     * Runs the bilateral smoothing passes at halfWidth×halfHeight through D and E, then composites into
     * outFbo at the output size. It needs a current GL context, compiled programs, and D/E
     * allocated at halfWidth×halfHeight.
     */
    public static void renderBeauty(  int inTex,  int outFbo,
            int outWidth, int outHeight) {
        // Pass 1: passthrough inTex → dFbo (blur source)
        final float smoothT = BeautyConfig.smooth / 100f;
        // With smooth at 0 or below, the three blur passes are skipped entirely and uSmooth
        // reaches the shader as 0.
        if (smoothT > 0f) {
            // passthrough blit
            {
                final int passProg = programPassthrough;
                final int target = fboD; final int dstW = halfWidth; final int dstH = halfHeight;
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, target);
                GLES20.glViewport(0, 0, dstW, dstH);
                GLES20.glUseProgram(passProg);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inTex);
                GLES20.glUniform1i(GLES20.glGetUniformLocation(passProg, "uTex"), 0);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                final int aPos = GLES20.glGetAttribLocation(passProg, "aPos");
                final int aUv = GLES20.glGetAttribLocation(passProg, "aUv");
                // The Buffer overload of glVertexAttribPointer reads from the buffer's current
                // position, and these buffers are shared by every pass. Rewinding keeps each draw
                // starting at the first vertex.
                fullQuadVertices.rewind(); texCoords.rewind();
                GLES20.glEnableVertexAttribArray(aPos); GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, 0, fullQuadVertices);
                GLES20.glEnableVertexAttribArray(aUv); GLES20.glVertexAttribPointer(aUv, 2, GLES20.GL_FLOAT, false, 0, texCoords);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                GLES20.glDisableVertexAttribArray(aPos); GLES20.glDisableVertexAttribArray(aUv);
            }

            // bilateral params (step and sigmaRange scale with smoothT)
            final float sigmaSpacePx = 1f + smoothT * 1.5f;
            // Example at smooth 100: smoothT is 1, so sigmaSpacePx is 2.5 and sigmaRange is 0.14.
            // At smooth 50 the values are 1.75 and 0.10.
            final float sigmaRange = 0.06f + smoothT * 0.08f;
            // Precomputed here so the shader can multiply instead of divide. Example: sigmaRange
            // 0.10 gives 1/(2·0.01) = 50, and 0.14 gives about 25.5.
            final float invTwoSigmaR2 = 1f / (2f * sigmaRange * sigmaRange);

            // Pass 2: bilateral H — dFbo → eFbo
            {
                final int bilatProg = programBilateral;
                // The horizontal pass reads D and writes E because a texture cannot be sampled
                // while it is the attached render target. Hence the ping-pong through E.
                final int sampleTex = texD; final int target = fboE; final int dstW = halfWidth; final int dstH = halfHeight;
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, target);
                GLES20.glViewport(0, 0, dstW, dstH);
                GLES20.glUseProgram(bilatProg);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, sampleTex);
                GLES20.glUniform1i(GLES20.glGetUniformLocation(bilatProg, "uTex"), 0);
                // The step is given in texture coordinates, one axis at a time. Example: 2.5 px at
                // width 720 is about 0.00347 in u, with v fixed at 0.
                GLES20.glUniform2f(GLES20.glGetUniformLocation(bilatProg, "uStep"), sigmaSpacePx / (float) halfWidth, 0f);
                GLES20.glUniform1f(GLES20.glGetUniformLocation(bilatProg, "uInvTwoSigmaR2"), invTwoSigmaR2);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                final int aPos = GLES20.glGetAttribLocation(bilatProg, "aPos");
                final int aUv = GLES20.glGetAttribLocation(bilatProg, "aUv");
                fullQuadVertices.rewind(); texCoords.rewind();
                GLES20.glEnableVertexAttribArray(aPos); GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, 0, fullQuadVertices);
                GLES20.glEnableVertexAttribArray(aUv); GLES20.glVertexAttribPointer(aUv, 2, GLES20.GL_FLOAT, false, 0, texCoords);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                GLES20.glDisableVertexAttribArray(aPos); GLES20.glDisableVertexAttribArray(aUv);
            }
            // Pass 3: bilateral V — eFbo → dFbo
            {
                final int bilatProg = programBilateral;
                // The vertical pass writes back into D, overwriting the passthrough copy. After
                // this pass D holds the separable bilateral result that pass 4 reads as uBlur.
                final int sampleTex = texE; final int target = fboD; final int dstW = halfWidth; final int dstH = halfHeight;
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, target);
                GLES20.glViewport(0, 0, dstW, dstH);
                GLES20.glUseProgram(bilatProg);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, sampleTex);
                GLES20.glUniform1i(GLES20.glGetUniformLocation(bilatProg, "uTex"), 0);
                GLES20.glUniform2f(GLES20.glGetUniformLocation(bilatProg, "uStep"), 0f, sigmaSpacePx / (float) halfHeight);
                GLES20.glUniform1f(GLES20.glGetUniformLocation(bilatProg, "uInvTwoSigmaR2"), invTwoSigmaR2);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                final int aPos = GLES20.glGetAttribLocation(bilatProg, "aPos");
                final int aUv = GLES20.glGetAttribLocation(bilatProg, "aUv");
                fullQuadVertices.rewind(); texCoords.rewind();
                GLES20.glEnableVertexAttribArray(aPos); GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, 0, fullQuadVertices);
                GLES20.glEnableVertexAttribArray(aUv); GLES20.glVertexAttribPointer(aUv, 2, GLES20.GL_FLOAT, false, 0, texCoords);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                GLES20.glDisableVertexAttribArray(aPos); GLES20.glDisableVertexAttribArray(aUv);
            }
        }

        // Pass 4: beauty fs — sample inTex (base) + dFbo (bilateral blur) → outFbo
        {
            final int prog = programBeauty;
            // The composite targets the output size, which can differ from halfWidth×halfHeight used by
            // the blur passes. The sampler coordinates stay normalized, so the two sizes need not
            // match.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, outFbo);
            GLES20.glViewport(0, 0, outWidth, outHeight);
            GLES20.glUseProgram(prog);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inTex);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(prog, "uTex"), 0);
            // Unit 1: blur from dFbo (bilateral blur output)
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            // D is bound to unit 1 even when the blur passes were skipped. In that case it holds
            // whatever D last contained, and uSmooth is 0.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texD);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(prog, "uBlur"), 1);
            // The texel size comes from the output dimensions, not from halfWidth/halfHeight.
            GLES20.glUniform2f(GLES20.glGetUniformLocation(prog, "uTexel"), 1f / (float) outWidth, 1f / (float) outHeight);
            GLES20.glUniform1f(GLES20.glGetUniformLocation(prog, "uSmooth"), smoothT);
            GLES20.glUniform1f(GLES20.glGetUniformLocation(prog, "uWhiten"), BeautyConfig.whiten / 100f);
            // Rosy is capped at 0.6 and sharpen (next line) at 0.8. Example: rosy 100 sends 0.6,
            // and rosy 50 sends 0.3.
            GLES20.glUniform1f(GLES20.glGetUniformLocation(prog, "uRosy"), BeautyConfig.rosy / 100f * 0.6f);
            GLES20.glUniform1f(GLES20.glGetUniformLocation(prog, "uSharpen"), BeautyConfig.sharpen / 100f * 0.8f);
            // Unit 0 is made active again so later texture binds do not land on unit 1.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            final int aPos = GLES20.glGetAttribLocation(prog, "aPos");
            final int aUv = GLES20.glGetAttribLocation(prog, "aUv");
            fullQuadVertices.rewind(); texCoords.rewind();
            GLES20.glEnableVertexAttribArray(aPos); GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, 0, fullQuadVertices);
            GLES20.glEnableVertexAttribArray(aUv); GLES20.glVertexAttribPointer(aUv, 2, GLES20.GL_FLOAT, false, 0, texCoords);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisableVertexAttribArray(aPos); GLES20.glDisableVertexAttribArray(aUv);
        }
    }

    /**
     * Downsamples the frame to smallWidth×smallHeight (1/8), then to tinyWidth×tinyHeight (1/32),
     * then blurs it with two rounds of separable Gaussian before drawing into outFbo at the output
     * size.
     */
    public static void renderBlur(   int inTex,
            int outFbo, int outWidth, int outHeight) {
        // Pass A: blit inTex → fboI at small size
        {
            final int prog = programPassthrough;
            // The small blit reduces the frame's detail before the Gaussian runs. The blur passes
            // themselves all run at the tiny tinyWidth×tinyHeight size.
            final int target = fboI; final int dstW = smallWidth; final int dstH = smallHeight;
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, target);
            GLES20.glViewport(0, 0, dstW, dstH);
            GLES20.glUseProgram(prog);
            // Unit 0: source frame texture
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inTex);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(prog, "uTex"), 0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            final int aPos = GLES20.glGetAttribLocation(prog, "aPos");
            final int aUv = GLES20.glGetAttribLocation(prog, "aUv");
            fullQuadVertices.rewind(); texCoords.rewind();
            GLES20.glEnableVertexAttribArray(aPos); GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, 0, fullQuadVertices);
            GLES20.glEnableVertexAttribArray(aUv); GLES20.glVertexAttribPointer(aUv, 2, GLES20.GL_FLOAT, false, 0, texCoords);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisableVertexAttribArray(aPos); GLES20.glDisableVertexAttribArray(aUv);
        }
        // Pass A': blit texI → fboG at tiny size (tinyWidth×tinyHeight, 1/32)
        {
            final int prog = programPassthrough;
            final int target = fboG; final int dstW = tinyWidth; final int dstH = tinyHeight;
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, target);
            GLES20.glViewport(0, 0, dstW, dstH);
            GLES20.glUseProgram(prog);
            // Unit 0: small texture (I) — upscaled on blit
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texI);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(prog, "uTex"), 0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            final int aPos = GLES20.glGetAttribLocation(prog, "aPos");
            final int aUv = GLES20.glGetAttribLocation(prog, "aUv");
            fullQuadVertices.rewind(); texCoords.rewind();
            GLES20.glEnableVertexAttribArray(aPos); GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, 0, fullQuadVertices);
            GLES20.glEnableVertexAttribArray(aUv); GLES20.glVertexAttribPointer(aUv, 2, GLES20.GL_FLOAT, false, 0, texCoords);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisableVertexAttribArray(aPos); GLES20.glDisableVertexAttribArray(aUv);
        }
        // Pass B: gaussian H+V on texG (tiny size, ping-pong between G and H FBOs)
        for (int i = 0; i < 2; i++) {
            // H pass: texG (tiny) → fboH (tiny)
            {
                // Each iteration runs H into H and then V back into G. G therefore holds the
                // result after every iteration, which is what both the next iteration and pass C
                // read. Two iterations make four 1-D passes.
                final int prog = programGaussian;
                final int sampleTex = texG; final int target = fboH; final int dstW = tinyWidth; final int dstH = tinyHeight;
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, target);
                GLES20.glViewport(0, 0, dstW, dstH);
                GLES20.glUseProgram(prog);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, sampleTex);
                GLES20.glUniform1i(GLES20.glGetUniformLocation(prog, "uTex"), 0);
                // uDir is one texel along a single axis, for example 1/40 in u for the 40-wide
                // tiny buffer of a 1280-wide frame.
                GLES20.glUniform2f(GLES20.glGetUniformLocation(prog, "uDir"), 1f / (float) tinyWidth, 0f);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                final int aPos = GLES20.glGetAttribLocation(prog, "aPos");
                final int aUv = GLES20.glGetAttribLocation(prog, "aUv");
                fullQuadVertices.rewind(); texCoords.rewind();
                GLES20.glEnableVertexAttribArray(aPos); GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, 0, fullQuadVertices);
                GLES20.glEnableVertexAttribArray(aUv); GLES20.glVertexAttribPointer(aUv, 2, GLES20.GL_FLOAT, false, 0, texCoords);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                GLES20.glDisableVertexAttribArray(aPos); GLES20.glDisableVertexAttribArray(aUv);
            }
            // V pass: fboH (tiny) → fboG (tiny)
            {
                final int prog = programGaussian;
                final int sampleTex = texH; final int target = fboG; final int dstW = tinyWidth; final int dstH = tinyHeight;
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, target);
                GLES20.glViewport(0, 0, dstW, dstH);
                GLES20.glUseProgram(prog);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, sampleTex);
                GLES20.glUniform1i(GLES20.glGetUniformLocation(prog, "uTex"), 0);
                GLES20.glUniform2f(GLES20.glGetUniformLocation(prog, "uDir"), 0f, 1f / (float) tinyHeight);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                final int aPos = GLES20.glGetAttribLocation(prog, "aPos");
                final int aUv = GLES20.glGetAttribLocation(prog, "aUv");
                fullQuadVertices.rewind(); texCoords.rewind();
                GLES20.glEnableVertexAttribArray(aPos); GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, 0, fullQuadVertices);
                GLES20.glEnableVertexAttribArray(aUv); GLES20.glVertexAttribPointer(aUv, 2, GLES20.GL_FLOAT, false, 0, texCoords);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                GLES20.glDisableVertexAttribArray(aPos); GLES20.glDisableVertexAttribArray(aUv);
            }
        }
        // Pass C: output blit texG → outFbo (final)
        {
            final int prog = programOutput;
            // The final blur lands in G because every Gaussian iteration ends with its V pass
            // writing G.
            final int finalTex = texG;
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, outFbo);
            GLES20.glViewport(0, 0, outWidth, outHeight);
            GLES20.glUseProgram(prog);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, finalTex);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(prog, "uTex"), 0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            final int aPos = GLES20.glGetAttribLocation(prog, "aPos");
            final int aUv = GLES20.glGetAttribLocation(prog, "aUv");
            fullQuadVertices.rewind(); texCoords.rewind();
            GLES20.glEnableVertexAttribArray(aPos); GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, 0, fullQuadVertices);
            GLES20.glEnableVertexAttribArray(aUv); GLES20.glVertexAttribPointer(aUv, 2, GLES20.GL_FLOAT, false, 0, texCoords);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisableVertexAttribArray(aPos); GLES20.glDisableVertexAttribArray(aUv);
        }
    }

    // Frees GL objects of stale entries that are no longer in use.
    public static void recycleUnused() {
        // Removal goes through the iterator; calling entries.remove inside this loop would throw
        // ConcurrentModificationException.
        Iterator<BufferEntry> it = entries.iterator();
        while (it.hasNext()) {
            BufferEntry e = it.next();
            // An entry is freed only when it is both stale and not in use. A stale entry still
            // in use stays in the list and is checked again on the next call. The GL deletes need
            // the context that created these objects to be current.
            if (e.stale && !e.inUse.get()) {
                GLES20.glDeleteFramebuffers(1, new int[] { e.fboId }, 0);
                GLES20.glDeleteTextures(1, new int[] { e.texId }, 0);
                it.remove();
            }
        }
    }

}
