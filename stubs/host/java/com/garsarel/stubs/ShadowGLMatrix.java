/*
 * Stand-in for the native half of VTM's GLMatrix (a Robolectric shadow), whose C code ships only
 * in libvtm-jni. Plain 4x4 float matrices in OpenGL's column-major order, each kept in the direct
 * 64-byte buffer that getBuffer returns; projections divide by w.
 */
package com.garsarel.stubs;

import android.opengl.Matrix;

import org.oscim.renderer.GLMatrix;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(GLMatrix.class)
public class ShadowGLMatrix {
    private static final ConcurrentHashMap<Long, ByteBuffer> MATRICES = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT = new AtomicLong(1);

    private static float[] get(long self) {
        float[] m = new float[16];
        floats(self).get(m);
        return m;
    }

    private static FloatBuffer floats(long self) {
        return MATRICES.get(self).duplicate().order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    private static void put(long self, float[] m) {
        floats(self).put(m);
    }

    @Implementation
    protected static long alloc() {
        // Handles here are keys counted up from 1 into MATRICES, unlike the native library, where
        // alloc returns the address of the matrix memory it allocates; a handle used after delete
        // finds no buffer in the map and throws a NullPointerException.
        long self = NEXT.getAndIncrement();
        MATRICES.put(self, ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder()));
        identity(self);
        return self;
    }

    @Implementation
    protected static void delete(long self) {
        MATRICES.remove(self);
    }

    @Implementation
    protected static ByteBuffer getBuffer(long self) {
        return MATRICES.get(self);
    }

    @Implementation
    protected static void set(long self, float[] m) {
        put(self, m);
    }

    @Implementation
    protected static void get(long self, float[] m) {
        floats(self).get(m);
    }

    @Implementation
    protected static void copy(long self, long other) {
        put(self, get(other));
    }

    @Implementation
    protected static void identity(long self) {
        float[] m = new float[16];
        Matrix.setIdentityM(m, 0);
        put(self, m);
    }

    private static void multiply(long self, float[] lhs, float[] rhs) {
        float[] m = new float[16];
        Matrix.multiplyMM(m, 0, lhs, 0, rhs, 0);
        put(self, m);
    }

    @Implementation
    protected static void smul(long self, long lhs, long rhs) {
        multiply(self, get(lhs), get(rhs));
    }

    @Implementation
    protected static void smulrhs(long self, long rhs) {
        multiply(self, get(self), get(rhs));
    }

    @Implementation
    protected static void smullhs(long self, long lhs) {
        multiply(self, get(lhs), get(self));
    }

    @Implementation
    protected static void strans(long self, long other) {
        float[] m = new float[16];
        Matrix.transposeM(m, 0, get(other), 0);
        put(self, m);
    }

    private static void project(float[] m, float[] v, int offset, int size, float[] dst, int dstOffset) {
        float x = v[offset], y = v[offset + 1], z = size == 3 ? v[offset + 2] : 0;
        float w = m[3] * x + m[7] * y + m[11] * z + m[15];
        dst[dstOffset] = (m[0] * x + m[4] * y + m[8] * z + m[12]) / w;
        dst[dstOffset + 1] = (m[1] * x + m[5] * y + m[9] * z + m[13]) / w;
        if (size == 3) {
            dst[dstOffset + 2] = (m[2] * x + m[6] * y + m[10] * z + m[14]) / w;
        }
    }

    @Implementation
    protected static void prj(long self, float[] vec3) {
        project(get(self), vec3, 0, 3, vec3, 0);
    }

    @Implementation
    protected static void prj3D(long self, float[] vec3, int start, int count) {
        float[] m = get(self);
        for (int i = start; i < start + count; i++) {
            project(m, vec3, i * 3, 3, vec3, i * 3);
        }
    }

    @Implementation
    protected static void prj2D(long self, float[] vec2, int start, int count) {
        float[] m = get(self);
        for (int i = start; i < start + count; i++) {
            project(m, vec2, i * 2, 2, vec2, i * 2);
        }
    }

    @Implementation
    protected static void prj2D2(long self, float[] src, int srcOffset, float[] dst, int dstOffset, int count) {
        float[] m = get(self);
        for (int i = 0; i < count; i++) {
            project(m, src, (srcOffset + i) * 2, 2, dst, (dstOffset + i) * 2);
        }
    }

    @Implementation
    protected static void setRotation(long self, float a, float x, float y, float z) {
        float[] m = new float[16];
        Matrix.setRotateM(m, 0, a, x, y, z);
        put(self, m);
    }

    @Implementation
    protected static void setScale(long self, float x, float y, float z) {
        float[] m = new float[16];
        Matrix.setIdentityM(m, 0);
        Matrix.scaleM(m, 0, x, y, z);
        put(self, m);
    }

    @Implementation
    protected static void setTranslation(long self, float x, float y, float z) {
        float[] m = new float[16];
        Matrix.setIdentityM(m, 0);
        Matrix.translateM(m, 0, x, y, z);
        put(self, m);
    }

    @Implementation
    protected static void setTransScale(long self, float tx, float ty, float scale) {
        float[] m = new float[16];
        Matrix.setIdentityM(m, 0);
        m[0] = scale;
        m[5] = scale;
        m[12] = tx;
        m[13] = ty;
        put(self, m);
    }

    @Implementation
    protected static void setValueAt(long self, int pos, float value) {
        float[] m = get(self);
        m[pos] = value;
        put(self, m);
    }

    /**
     * Pulls depth towards the viewer by delta steps of 1/65536, like a polygon offset.
     */
    @Implementation
    protected static void addDepthOffset(long self, int delta) {
        float[] m = get(self);
        m[14] += m[15] * delta / 65536f;
        put(self, m);
    }
}
