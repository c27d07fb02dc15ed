package com.f.a.storage;

import com.f.core.Engine;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Geometry maths for the renderer, no GL state. Pixel coordinates run from the top-left corner
 * with y down; NDC runs from -1 to 1 with y up. Shapes for BufferedSprite are triangle lists of
 * x,y pairs in pixels.
 */
public class GlUtil {
    private static GlUtil instance = null;
    // Arcs are split into slices of at most this many degrees.
    private static final int ARC_STEP = 5;

    private GlUtil() {

    }

    public static GlUtil getInstance() {
        if (instance == null) {
            instance = new GlUtil();
        }

        return instance;
    }

    public static GlUtil getUtil() {
        return getInstance();
    }

    // ======================== rotation ======================== //

    /**
     * Rotates (x,y) about (cx,cy) by deg degrees, clockwise on screen because y points down.
     */
    public float rotateX(float x, float y, float cx, float cy, float deg) {
        double rad = Math.toRadians(deg);
        return (float) (cx + (x - cx) * Math.cos(rad) - (y - cy) * Math.sin(rad));
    }

    public float rotateY(float x, float y, float cx, float cy, float deg) {
        double rad = Math.toRadians(deg);
        return (float) (cy + (x - cx) * Math.sin(rad) + (y - cy) * Math.cos(rad));
    }

    public float rotatePointX(float x, float y, float cx, float cy, float deg) {
        return rotateX(x, y, cx, cy, deg);
    }

    public float rotatePointY(float x, float y, float cx, float cy, float deg) {
        return rotateY(x, y, cx, cy, deg);
    }

    // ======================== NDC ======================== //

    /**
     * Example: 0 on a 960 wide target gives -1, 480 gives 0 and 960 gives 1.
     */
    public float toNdcX(float v, int width) {
        return v * 2.0f / width - 1.0f;
    }

    /**
     * Y is flipped: 0 gives 1 (the top) and the full height gives -1.
     */
    public float toNdcY(float v, int height) {
        return 1.0f - v * 2.0f / height;
    }

    public float normalizeX(float px) {
        return toNdcX(px, Engine.scaledWidth);
    }

    public float normalizeY(float px) {
        return toNdcY(px, Engine.scaledHeight);
    }

    public float normalizeXInTarget(float px, int width) {
        return toNdcX(px, width);
    }

    public float normalizeYInTarget(float px, int height) {
        return toNdcY(px, height);
    }

    public float screenToNdcX(int px) {
        return normalizeX(px);
    }

    public float screenToNdcY(int px) {
        return normalizeY(px);
    }

    // ======================== buffers ======================== //

    /**
     * Writes the rect {left, right, top, bottom} as four NDC vertices from float index offset, in
     * strip order top-left, top-right, bottom-left, bottom-right.
     */
    public void putQuad(FloatBuffer buffer, int offset, float[] rect, int width, int height) {
        float l = toNdcX(rect[0], width);
        float r = toNdcX(rect[1], width);
        float t = toNdcY(rect[2], height);
        float b = toNdcY(rect[3], height);
        buffer.put(offset, l).put(offset + 1, t);
        buffer.put(offset + 2, r).put(offset + 3, t);
        buffer.put(offset + 4, l).put(offset + 5, b);
        buffer.put(offset + 6, r).put(offset + 7, b);
    }

    public void setQuad(FloatBuffer buffer, int offset, float[] rect, int width, int height) {
        putQuad(buffer, offset, rect, width, height);
    }

    public void writeQuad(FloatBuffer buffer, int offset, float[] rect, int width, int height) {
        putQuad(buffer, offset, rect, width, height);
    }

    /**
     * Copies the indices to the start of the buffer and rewinds it.
     */
    public void putIndices(ShortBuffer buffer, short[] indices) {
        buffer.position(0);
        buffer.put(indices);
        buffer.position(0);
    }

    public void fillBuffer(FloatBuffer buffer, float[] values) {
        buffer.position(0);
        buffer.put(values);
        buffer.position(0);
    }

    /**
     * Next power of two not below size, e.g. 540 gives 1024 and 512 stays 512.
     */
    public int toTextureSize(int size) {
        int result = 1;
        while (result < size) {
            result <<= 1;
        }
        return result;
    }

    public int getSize(int size) {
        return toTextureSize(size);
    }

    // ======================== shapes ======================== //

    /**
     * Splits a convex polygon given as x,y pairs into a fan of triangles around its first point.
     */
    public float[] buildPolygon(int[] coords) {
        int count = coords.length / 2;
        if (count < 3) {
            return new float[0];
        }
        float[] result = new float[(count - 2) * 6];
        int n = 0;
        for (int i = 1; i < count - 1; i++) {
            result[n++] = coords[0];
            result[n++] = coords[1];
            result[n++] = coords[i * 2];
            result[n++] = coords[i * 2 + 1];
            result[n++] = coords[i * 2 + 2];
            result[n++] = coords[i * 2 + 3];
        }
        return result;
    }

    /**
     * A pie slice of radius r around (cx,cy) from startDeg to endDeg. Angle 0 points up and angles
     * grow clockwise, so 0 to 90 is the top-right quarter and 180 to 270 the bottom-left.
     */
    public float[] buildArc(int cx, int cy, int r, int startDeg, int endDeg) {
        int sweep = endDeg - startDeg;
        int slices = Math.max(1, (Math.abs(sweep) + ARC_STEP - 1) / ARC_STEP);
        float[] result = new float[slices * 6];
        double prev = Math.toRadians(startDeg);
        for (int i = 0; i < slices; i++) {
            double next = Math.toRadians(startDeg + (double) sweep * (i + 1) / slices);
            result[i * 6] = cx;
            result[i * 6 + 1] = cy;
            result[i * 6 + 2] = (float) (cx + r * Math.sin(prev));
            result[i * 6 + 3] = (float) (cy - r * Math.cos(prev));
            result[i * 6 + 4] = (float) (cx + r * Math.sin(next));
            result[i * 6 + 5] = (float) (cy - r * Math.cos(next));
            prev = next;
        }
        return result;
    }

    /**
     * Two triangles covering x..x+w and y..y+h.
     */
    public float[] buildRect(int x, int y, int w, int h) {
        return new float[]{
            x, y, x + w, y, x, y + h,
            x, y + h, x + w, y, x + w, y + h
        };
    }

    /**
     * Fills m (column-major 4x4) with a hue rotation by deg degrees about the grey axis, keeping
     * luminance. 0 gives the identity.
     */
    public void updateMatrix(float[] m, int deg) {
        double rad = Math.toRadians(deg);
        float c = (float) Math.cos(rad);
        float s = (float) Math.sin(rad);
        float[] rows = {
            0.213f + c * 0.787f - s * 0.213f, 0.715f - c * 0.715f - s * 0.715f, 0.072f - c * 0.072f + s * 0.928f,
            0.213f - c * 0.213f + s * 0.143f, 0.715f + c * 0.285f + s * 0.140f, 0.072f - c * 0.072f - s * 0.283f,
            0.213f - c * 0.213f - s * 0.787f, 0.715f - c * 0.715f + s * 0.715f, 0.072f + c * 0.928f + s * 0.072f
        };
        for (int i = 0; i < 16; i++) {
            m[i] = 0;
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                m[col * 4 + row] = rows[row * 3 + col];
            }
        }
        m[15] = 1;
    }
}
