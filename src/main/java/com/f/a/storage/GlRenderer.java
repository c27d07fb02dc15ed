package com.f.a.storage;

import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import com.f.a.anim.SpriteNode;
import com.f.a.model.Effect;
import com.f.core.Engine;
import com.f.core.Texture;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * The GLES 2 renderer, used on the GL thread only. It owns the shader programs, the texture
 * cache (textures loaded by name and counted by reference; trimMemory frees the unreferenced
 * ones), a CPU alpha mask per uploaded bitmap for pixel hit tests, and the framebuffers for
 * render-to-texture. Colours are drawn premultiplied, as GLUtils uploads bitmaps.
 */
public class GlRenderer {
    private static final String TAG = "GlRenderer";
    private static GlRenderer instance = null;

    private static final String QUAD_VS =
            "attribute vec2 a_pos;\n"
            + "attribute vec2 a_uv;\n"
            + "varying vec2 v_uv;\n"
            + "void main() {\n"
            + "  v_uv = a_uv;\n"
            + "  gl_Position = vec4(a_pos, 0.0, 1.0);\n"
            + "}\n";

    // u_maskInfo is (flip v, scale u, scale v) of the mask lookup.
    private static final String QUAD_FS =
            "precision mediump float;\n"
            + "varying vec2 v_uv;\n"
            + "uniform sampler2D u_tex;\n"
            + "uniform sampler2D u_mask;\n"
            + "uniform float u_alpha;\n"
            + "uniform float u_useMask;\n"
            + "uniform vec3 u_maskInfo;\n"
            + "void main() {\n"
            + "  vec4 c = texture2D(u_tex, v_uv) * u_alpha;\n"
            + "  if (u_useMask > 0.5) {\n"
            + "    vec2 m = v_uv;\n"
            + "    if (u_maskInfo.x > 0.5) m.y = 1.0 - m.y;\n"
            + "    c *= texture2D(u_mask, m * u_maskInfo.yz).a;\n"
            + "  }\n"
            + "  gl_FragColor = c;\n"
            + "}\n";

    // SurfaceTexture frames are stored bottom row first.
    private static final String OES_FS =
            "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 v_uv;\n"
            + "uniform samplerExternalOES u_tex;\n"
            + "uniform float u_alpha;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(u_tex, vec2(v_uv.x, 1.0 - v_uv.y)) * u_alpha;\n"
            + "}\n";

    private static final String YUV_FS =
            "precision mediump float;\n"
            + "varying vec2 v_uv;\n"
            + "uniform sampler2D u_y;\n"
            + "uniform sampler2D u_u;\n"
            + "uniform sampler2D u_v;\n"
            + "uniform float u_alpha;\n"
            + "uniform vec2 u_uvScale;\n"
            + "void main() {\n"
            + "  vec2 uv = v_uv * u_uvScale;\n"
            + "  float y = texture2D(u_y, uv).r;\n"
            + "  float u = texture2D(u_u, uv).r - 0.5;\n"
            + "  float v = texture2D(u_v, uv).r - 0.5;\n"
            + "  vec3 rgb = vec3(y + 1.402 * v, y - 0.344 * u - 0.714 * v, y + 1.772 * u);\n"
            + "  gl_FragColor = vec4(clamp(rgb, 0.0, 1.0), 1.0) * u_alpha;\n"
            + "}\n";

    private static final String TINT_FS =
            "precision mediump float;\n"
            + "varying vec2 v_uv;\n"
            + "uniform sampler2D u_tex;\n"
            + "uniform vec4 u_color;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(u_tex, v_uv) * u_color;\n"
            + "}\n";

    private static final String SOLID_FS =
            "precision mediump float;\n"
            + "uniform vec4 u_color;\n"
            + "void main() {\n"
            + "  gl_FragColor = u_color;\n"
            + "}\n";

    // u_type: 1 blur, 2 palpitation, 3 mosaic, 4 glitch, 5 scale, 6 hue/colour, 7 blend.
    private static final String EFFECT_FS =
            "precision mediump float;\n"
            + "varying vec2 v_uv;\n"
            + "uniform sampler2D u_tex;\n"
            + "uniform sampler2D u_mask;\n"
            + "uniform float u_useMask;\n"
            + "uniform int u_type;\n"
            + "uniform float u_alpha;\n"
            + "uniform vec2 u_texel;\n"
            + "uniform float u_strength;\n"
            + "uniform float u_progress;\n"
            + "uniform mat4 u_matrix;\n"
            + "uniform vec4 u_color;\n"
            + "uniform vec4 u_blendRect;\n"
            + "uniform float u_blendAlpha;\n"
            + "uniform int u_blendMode;\n"
            + "float lum(vec3 c) { return dot(c, vec3(0.299, 0.587, 0.114)); }\n"
            + "float sat(vec3 c) { return max(max(c.r, c.g), c.b) - min(min(c.r, c.g), c.b); }\n"
            + "vec4 unpremul(vec4 c) { return c.a > 0.0 ? vec4(c.rgb / c.a, c.a) : vec4(0.0); }\n"
            + "bool outside(vec2 p) { return p.x < 0.0 || p.y < 0.0 || p.x > 1.0 || p.y > 1.0; }\n"
            + "vec3 blend(vec3 b, vec3 l) {\n"
            + "  if (u_blendMode == 1) return b * l;\n"
            + "  if (u_blendMode == 2) return 1.0 - (1.0 - b) * (1.0 - l);\n"
            + "  if (u_blendMode == 3) return max(b, l);\n"
            + "  if (u_blendMode == 4) return max(b - l, 0.0);\n"
            + "  if (u_blendMode == 5) return clamp(l - lum(l) + lum(b), 0.0, 1.0);\n"
            + "  if (u_blendMode == 6) return clamp(lum(b) + (b - lum(b)) * sat(l) / max(sat(b), 0.001), 0.0, 1.0);\n"
            + "  return l;\n"
            + "}\n"
            + "void main() {\n"
            + "  vec2 uv = v_uv;\n"
            + "  if (u_type == 2) uv = (uv - 0.5) / (1.0 + u_strength * abs(sin(u_progress * 3.14159))) + 0.5;\n"
            + "  if (u_type == 5) uv = (uv - 0.5) / (1.0 + u_strength * clamp(u_progress, 0.0, 1.0)) + 0.5;\n"
            + "  if (u_type == 3) { vec2 cell = u_texel * max(u_strength, 1.0); uv = (floor(uv / cell) + 0.5) * cell; }\n"
            + "  vec4 c = texture2D(u_tex, uv);\n"
            + "  if (u_type == 1) {\n"
            + "    vec2 d = u_texel * max(u_strength, 1.0);\n"
            + "    c = vec4(0.0);\n"
            + "    for (int i = -2; i <= 2; i++) {\n"
            + "      for (int j = -2; j <= 2; j++) c += texture2D(u_tex, uv + vec2(float(i), float(j)) * d);\n"
            + "    }\n"
            + "    c /= 25.0;\n"
            + "  } else if (u_type == 4) {\n"
            + "    float n = fract(sin(floor(uv.y * 24.0) * 12.9898 + floor(u_progress * 12.0) * 78.233) * 43758.5453);\n"
            + "    float shift = n > 0.7 ? (n - 0.85) * 0.2 : 0.0;\n"
            + "    float split = u_texel.x * max(u_strength, 1.0);\n"
            + "    c = texture2D(u_tex, uv + vec2(shift, 0.0));\n"
            + "    c.r = texture2D(u_tex, uv + vec2(shift + split, 0.0)).r;\n"
            + "    c.b = texture2D(u_tex, uv + vec2(shift - split, 0.0)).b;\n"
            + "  } else if ((u_type == 2 || u_type == 5) && outside(uv)) {\n"
            + "    c = vec4(0.0);\n"
            + "  } else if (u_type == 6) {\n"
            + "    vec4 p = unpremul(c);\n"
            + "    vec3 rgb = (u_matrix * vec4(p.rgb, 1.0)).rgb;\n"
            + "    rgb = mix(rgb, vec3(lum(rgb)), clamp(u_color.a, 0.0, 1.0));\n"
            + "    rgb = clamp(rgb + u_color.rgb, 0.0, 1.0);\n"
            + "    c = vec4(rgb * p.a, p.a);\n"
            + "  }\n"
            + "  if (u_type == 7) {\n"
            + "    if (u_useMask > 0.5) {\n"
            + "      vec2 zoom = vec2(u_blendRect.z > 0.0 ? u_blendRect.z : 1.0, u_blendRect.w > 0.0 ? u_blendRect.w : 1.0);\n"
            + "      vec2 m = (v_uv - u_blendRect.xy) / zoom;\n"
            + "      vec4 l = outside(m) ? vec4(0.0) : unpremul(texture2D(u_mask, m));\n"
            + "      vec4 b = unpremul(c);\n"
            + "      c = vec4(mix(b.rgb, blend(b.rgb, l.rgb), l.a * u_blendAlpha) * b.a, b.a);\n"
            + "    }\n"
            + "  } else if (u_useMask > 0.5) {\n"
            + "    c *= texture2D(u_mask, v_uv).a;\n"
            + "  }\n"
            + "  gl_FragColor = c * u_alpha;\n"
            + "}\n";

    // Ten floats per particle: start x,y,z, two fall speeds, brightness, sway phase, sway speed,
    // and two more of which the last is the point size.
    private static final String PARTICLE_VS =
            "attribute vec4 a_d0;\n"
            + "attribute vec4 a_d1;\n"
            + "attribute vec2 a_d2;\n"
            + "uniform float u_time;\n"
            + "uniform float u_drift;\n"
            + "uniform float u_speed;\n"
            + "varying float v_alpha;\n"
            + "void main() {\n"
            + "  float fall = u_time * u_speed * a_d0.w * 10.0;\n"
            + "  float y = 1.0 - mod(1.0 - a_d0.y + fall, 2.0);\n"
            + "  float x = a_d0.x - fall * u_drift * a_d1.x * 0.1 + 0.05 * sin(a_d1.z + u_time * a_d1.w * 50.0);\n"
            + "  x = mod(x + 1.0, 2.0) - 1.0;\n"
            + "  v_alpha = 0.5 + 0.5 * a_d1.y;\n"
            + "  gl_PointSize = a_d2.y;\n"
            + "  gl_Position = vec4(x, y, 0.0, 1.0);\n"
            + "}\n";

    private static final String PARTICLE_FS =
            "precision mediump float;\n"
            + "uniform sampler2D u_tex;\n"
            + "varying float v_alpha;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(u_tex, gl_PointCoord) * v_alpha;\n"
            + "}\n";

    /**
     * A texture loaded by name, with the number of holders.
     */
    private static class CacheEntry {
        Texture texture;
        int refCount;

        CacheEntry(Texture texture) {
            this.texture = texture;
        }
    }

    /**
     * Which texels of an uploaded bitmap have alpha above 0, row by row from the top.
     */
    private static class AlphaMask {
        int width;
        int height;
        BitSet opaque;
    }

    private final HashMap<String, CacheEntry> cache = new HashMap<>();
    private final HashMap<Integer, AlphaMask> alphaMasks = new HashMap<>();
    private int quadProgram;
    private int oesProgram;
    private int yuvProgram;
    private int tintProgram;
    private int solidProgram;
    private int effectProgram;
    private int particleProgram;

    private GlRenderer() {

    }

    public static GlRenderer getInstance() {
        if (instance == null) {
            instance = new GlRenderer();
        }

        return instance;
    }

    // ======================== life cycle ======================== //

    /**
     * Compiles the programs and sets premultiplied blending. Needs the current GL context.
     */
    public void init() {
        quadProgram = buildProgram(QUAD_VS, QUAD_FS);
        oesProgram = buildProgram(QUAD_VS, OES_FS);
        yuvProgram = buildProgram(QUAD_VS, YUV_FS);
        tintProgram = buildProgram(QUAD_VS, TINT_FS);
        solidProgram = buildProgram(QUAD_VS, SOLID_FS);
        effectProgram = buildProgram(QUAD_VS, EFFECT_FS);
        particleProgram = buildProgram(PARTICLE_VS, PARTICLE_FS);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    /**
     * Deletes every cached texture and the programs, and forgets all alpha masks.
     */
    public void release() {
        for (CacheEntry entry : cache.values()) {
            GLES20.glDeleteTextures(1, new int[]{entry.texture.textureId}, 0);
        }
        cache.clear();
        alphaMasks.clear();
        int[] programs = {quadProgram, oesProgram, yuvProgram, tintProgram, solidProgram, effectProgram, particleProgram};
        for (int program : programs) {
            if (program != 0) {
                GLES20.glDeleteProgram(program);
            }
        }
        quadProgram = oesProgram = yuvProgram = tintProgram = solidProgram = effectProgram = particleProgram = 0;
    }

    /**
     * Frees the cached textures that nobody holds any more.
     */
    public void trimMemory() {
        Iterator<CacheEntry> it = cache.values().iterator();
        while (it.hasNext()) {
            CacheEntry entry = it.next();
            if (entry.refCount <= 0) {
                deleteTexture(entry.texture.textureId);
                it.remove();
            }
        }
    }

    // ======================== textures ======================== //

    /**
     * A new 2D texture name with linear filtering and clamped edges, left bound.
     */
    public int generateTextureId() {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
        setTextureParams(GLES20.GL_TEXTURE_2D);
        return ids[0];
    }

    /**
     * The external texture that a SurfaceTexture copies video frames into.
     */
    public int prepareCopyTexture() {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, ids[0]);
        setTextureParams(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        return ids[0];
    }

    /**
     * Uploads the bitmap into a new texture and keeps its alpha mask. The caller recycles it.
     */
    public int loadBitmapTexture(Bitmap bitmap) {
        int id = generateTextureId();
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        AlphaMask mask = new AlphaMask();
        mask.width = width;
        mask.height = height;
        mask.opaque = new BitSet(pixels.length);
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] >>> 24) != 0) {
                mask.opaque.set(i);
            }
        }
        alphaMasks.put(id, mask);
        return id;
    }

    /**
     * Returns the texture for name and counts one more holder. It is loaded on first use through
     * FileCache; null for an empty name or a file that gives no bitmap.
     */
    public Texture acquireTexture(String name) {
        if (name == null || name.length() <= 0) {
            return null;
        }
        CacheEntry entry = cache.get(name);
        if (entry == null) {
            Texture texture = Texture.fromBitmap(FileCache.getInstance().loadBitmap(name));
            if (texture == null) {
                return null;
            }
            entry = new CacheEntry(texture);
            cache.put(name, entry);
        }
        entry.refCount++;
        return entry.texture;
    }

    /**
     * The cached texture for name, without counting a holder.
     */
    public Texture getTexture(String name) {
        CacheEntry entry = name == null ? null : cache.get(name);
        return entry == null ? null : entry.texture;
    }

    /**
     * Drops one holder of a cached texture. A texture that did not come from the cache belongs to
     * its caller alone and is deleted at once. Null is ignored.
     */
    public void releaseTexture(Texture texture) {
        if (texture == null) {
            return;
        }
        for (CacheEntry entry : cache.values()) {
            if (entry.texture == texture) {
                if (entry.refCount > 0) {
                    entry.refCount--;
                }
                return;
            }
        }
        deleteTexture(texture.textureId);
    }

    public void releaseTextureByName(String name) {
        CacheEntry entry = name == null ? null : cache.get(name);
        if (entry != null && entry.refCount > 0) {
            entry.refCount--;
        }
    }

    public void releaseTextures(List<String> names) {
        for (String name : names) {
            releaseTextureByName(name);
        }
    }

    public void deleteTexture(int id) {
        GLES20.glDeleteTextures(1, new int[]{id}, 0);
        alphaMasks.remove(id);
    }

    /**
     * Gives texture id storage of width x height and attaches it to a new framebuffer, whose id
     * is returned.
     */
    public int createRenderTexture(int textureId, int width, int height) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        int[] ids = new int[1];
        GLES20.glGenFramebuffers(1, ids, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, ids[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, textureId, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return ids[0];
    }

    public void deleteFramebuffer(int id) {
        GLES20.glDeleteFramebuffers(1, new int[]{id}, 0);
    }

    /**
     * True when the texel at (x,y), counted from the top-left, is not fully transparent. Outside
     * the texture it is false. A texture with no mask (not uploaded from a bitmap) counts as hit.
     */
    public boolean isOpaqueAt(int textureId, int x, int y) {
        AlphaMask mask = alphaMasks.get(textureId);
        if (mask == null) {
            return true;
        }
        if (x < 0 || y < 0 || x >= mask.width || y >= mask.height) {
            return false;
        }
        return mask.opaque.get(y * mask.width + x);
    }

    public boolean hasAlphaAt(int textureId, int x, int y) {
        return isOpaqueAt(textureId, x, y);
    }

    // ======================== buffers and scissor ======================== //

    /**
     * Uploads the whole buffer (elementSize bytes per value) into a new GL buffer.
     */
    public int createVertexBuffer(FloatBuffer data, int elementSize) {
        int[] ids = new int[1];
        GLES20.glGenBuffers(1, ids, 0);
        data.position(0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, ids[0]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, data.capacity() * elementSize, data, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        return ids[0];
    }

    public void deleteBuffer(int id) {
        if (id > 0) {
            GLES20.glDeleteBuffers(1, new int[]{id}, 0);
        }
    }

    /**
     * rect is x, y, width, height in window pixels from the bottom edge.
     */
    public void enableScissor(int[] rect) {
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        GLES20.glScissor(rect[0], rect[1], rect[2], rect[3]);
    }

    public void disableScissor() {
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
    }

    // ======================== drawing ======================== //

    /**
     * Draws texture with the given alpha. indices, when given, are the 54 of a nine-patch grid;
     * otherwise the vertices are a 4 vertex strip TL, TR, BL, BR. mask multiplies by its alpha;
     * maskParams are (flip, scale u, scale v, flip), where one flip alone turns the mask upside
     * down and two cancel.
     */
    public void drawTexturedQuad(Texture texture, FloatBuffer vertices, FloatBuffer texCoords, float alpha,
                                 Texture mask, ShortBuffer indices, float[] maskParams) {
        if (texture == null) {
            return;
        }
        GLES20.glUseProgram(quadProgram);
        bindTexture(quadProgram, "u_tex", 0, GLES20.GL_TEXTURE_2D, texture.textureId);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(quadProgram, "u_alpha"), alpha);
        boolean useMask = mask != null && maskParams != null;
        GLES20.glUniform1f(GLES20.glGetUniformLocation(quadProgram, "u_useMask"), useMask ? 1 : 0);
        if (useMask) {
            bindTexture(quadProgram, "u_mask", 1, GLES20.GL_TEXTURE_2D, mask.textureId);
            float flip = (maskParams[0] + maskParams[3] == 1) ? 1 : 0;
            GLES20.glUniform3f(GLES20.glGetUniformLocation(quadProgram, "u_maskInfo"), flip, maskParams[1], maskParams[2]);
        }
        int pos = attrib(quadProgram, "a_pos", 2, vertices);
        int uv = attrib(quadProgram, "a_uv", 2, texCoords);
        if (indices != null) {
            indices.position(0);
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, 54, GLES20.GL_UNSIGNED_SHORT, indices);
        } else {
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        }
        detach(pos, uv);
    }

    /**
     * Draws a video frame from the external texture that a SurfaceTexture fills.
     */
    public void drawTexturedQuad(int oesTextureId, FloatBuffer vertices, FloatBuffer texCoords, float alpha) {
        GLES20.glUseProgram(oesProgram);
        bindTexture(oesProgram, "u_tex", 0, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTextureId);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(oesProgram, "u_alpha"), alpha);
        drawStrip(oesProgram, vertices, texCoords);
    }

    /**
     * Uploads the three planes of a decoded frame (chroma at half size) and draws them converted
     * to RGB. The planes may be padded: their row length is worked out from the Y plane size and
     * the height rounded to 16 rows, and only the video part is shown.
     */
    public void drawYuvFrame(int[] textureIds, FloatBuffer vertices, FloatBuffer texCoords, float alpha,
                             byte[] y, byte[] u, byte[] v, int width, int height) {
        int rows = ((height + 8) / 16) * 16;
        int stride = y.length / rows;
        GLES20.glUseProgram(yuvProgram);
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        uploadPlane(yuvProgram, "u_y", 0, textureIds[0], y, stride, rows);
        uploadPlane(yuvProgram, "u_u", 1, textureIds[1], u, stride / 2, rows / 2);
        uploadPlane(yuvProgram, "u_v", 2, textureIds[2], v, stride / 2, rows / 2);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(yuvProgram, "u_alpha"), alpha);
        GLES20.glUniform2f(GLES20.glGetUniformLocation(yuvProgram, "u_uvScale"),
                (float) width / stride, (float) height / rows);
        drawStrip(yuvProgram, vertices, texCoords);
    }

    /**
     * Draws indexed glyph quads of texture tinted by the ARGB colour.
     */
    public void drawTintedQuad(int textureId, FloatBuffer vertices, FloatBuffer texCoords, int argb,
                               ShortBuffer indices, int indexCount) {
        GLES20.glUseProgram(tintProgram);
        bindTexture(tintProgram, "u_tex", 0, GLES20.GL_TEXTURE_2D, textureId);
        setColor(tintProgram, argb, 1.0f);
        int pos = attrib(tintProgram, "a_pos", 2, vertices);
        int uv = attrib(tintProgram, "a_uv", 2, texCoords);
        indices.position(0);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_SHORT, indices);
        detach(pos, uv);
    }

    /**
     * Draws vertexCount NDC vertices in one colour: as a triangle list, or with lines 1 as line
     * segments (each pair of vertices is one streak, as the particle layers store them), one
     * canvas pixel wide.
     */
    public void drawSolidRect(int lines, FloatBuffer vertices, int argb, float alpha, int vertexCount) {
        if (vertices == null || vertexCount <= 0) {
            return;
        }
        GLES20.glUseProgram(solidProgram);
        setColor(solidProgram, argb, alpha);
        int pos = attrib(solidProgram, "a_pos", 2, vertices);
        if (lines == 1) {
            GLES20.glLineWidth(Math.max(1.0f, Engine.scale));
        }
        GLES20.glDrawArrays(lines == 1 ? GLES20.GL_LINES : GLES20.GL_TRIANGLES, 0, vertexCount);
        detach(pos);
    }

    /**
     * Draws texture through the shader of the effect's type. elapsed over the effect's duration
     * drives the animated ones, and strength sets how strong they are. mask is the blend layer for
     * BLEND and an alpha mask for the others.
     */
    public void drawEffect(Texture texture, Effect effect, FloatBuffer vertices, FloatBuffer texCoords,
                           Texture mask, float alpha, float elapsed) {
        if (texture == null) {
            return;
        }
        int p = effectProgram;
        GLES20.glUseProgram(p);
        bindTexture(p, "u_tex", 0, GLES20.GL_TEXTURE_2D, texture.textureId);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(p, "u_useMask"), mask != null ? 1 : 0);
        if (mask != null) {
            bindTexture(p, "u_mask", 1, GLES20.GL_TEXTURE_2D, mask.textureId);
        }
        GLES20.glUniform1i(GLES20.glGetUniformLocation(p, "u_type"), effectCode(effect.type));
        GLES20.glUniform1f(GLES20.glGetUniformLocation(p, "u_alpha"), alpha);
        GLES20.glUniform2f(GLES20.glGetUniformLocation(p, "u_texel"),
                1.0f / Math.max(1, texture.width), 1.0f / Math.max(1, texture.height));
        GLES20.glUniform1f(GLES20.glGetUniformLocation(p, "u_strength"), effect.strength);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(p, "u_progress"),
                effect.duration > 0 ? elapsed / effect.duration : elapsed);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(p, "u_matrix"), 1, false, effect.matrix, 0);
        GLES20.glUniform4fv(GLES20.glGetUniformLocation(p, "u_color"), 1, effect.color, 0);
        GLES20.glUniform4fv(GLES20.glGetUniformLocation(p, "u_blendRect"), 1, effect.blendParams, 0);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(p, "u_blendAlpha"), effect.blendParams[4]);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(p, "u_blendMode"),
                effect.blendMode == null ? 0 : effect.blendMode.ordinal());
        drawStrip(p, vertices, texCoords);
    }

    /**
     * Draws count particles from the buffer made by createVertexBuffer (ten floats each) as
     * points of the texture, moved on by time.
     */
    public void drawParticles(int textureId, float time, float drift, float speed, int buffer, int count) {
        if (buffer <= 0) {
            return;
        }
        int p = particleProgram;
        GLES20.glUseProgram(p);
        bindTexture(p, "u_tex", 0, GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(p, "u_time"), time);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(p, "u_drift"), drift);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(p, "u_speed"), speed);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer);
        int stride = 10 * 4;
        String[] names = {"a_d0", "a_d1", "a_d2"};
        int[] sizes = {4, 4, 2};
        int[] locs = new int[3];
        for (int i = 0; i < 3; i++) {
            locs[i] = GLES20.glGetAttribLocation(p, names[i]);
            if (locs[i] >= 0) {
                GLES20.glEnableVertexAttribArray(locs[i]);
                GLES20.glVertexAttribPointer(locs[i], sizes[i], GLES20.GL_FLOAT, false, stride, i * 16);
            }
        }
        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, count);
        detach(locs);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /**
     * Draws the nodes into a width x height framebuffer and reads it back as a bitmap. The whole
     * scaled screen maps onto the bitmap.
     */
    public Bitmap renderToBitmap(List<SpriteNode> nodes, int width, int height) {
        int textureId = generateTextureId();
        int framebuffer = createRenderTexture(textureId, width, height);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        for (SpriteNode node : nodes) {
            // A node drawing into a texture of its own rebinds the screen afterwards.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
            GLES20.glViewport(0, 0, width, height);
            node.draw();
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        ByteBuffer data = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, data);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(Engine.offsetX, Engine.offsetY,
                (int) (Engine.scaledWidth * Engine.scale), (int) (Engine.scaledHeight * Engine.scale));
        deleteFramebuffer(framebuffer);
        deleteTexture(textureId);

        // GL rows run from the bottom and hold premultiplied RGBA.
        int[] pixels = new int[width * height];
        for (int row = 0; row < height; row++) {
            int src = (height - 1 - row) * width * 4;
            for (int col = 0; col < width; col++) {
                int i = src + col * 4;
                int a = data.get(i + 3) & 0xff;
                int r = data.get(i) & 0xff;
                int g = data.get(i + 1) & 0xff;
                int b = data.get(i + 2) & 0xff;
                if (a > 0 && a < 255) {
                    r = Math.min(255, r * 255 / a);
                    g = Math.min(255, g * 255 / a);
                    b = Math.min(255, b * 255 / a);
                }
                pixels[row * width + col] = (a << 24) | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    // ======================== helpers ======================== //

    private static int effectCode(Engine.EffectType type) {
        if (type == null) {
            return 0;
        }
        switch (type) {
            case BLUR: return 1;
            case PALPITATION: return 2;
            case MOSAIC: return 3;
            case GLITCH: return 4;
            case SCALE: return 5;
            case HUE:
            case COLOR:
            case GRAY: return 6;
            case BLEND: return 7;
            default: return 0;
        }
    }

    private void setTextureParams(int target) {
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    private void bindTexture(int program, String uniform, int unit, int target, int textureId) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(target, textureId);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, uniform), unit);
    }

    private void uploadPlane(int program, String uniform, int unit, int textureId, byte[] plane, int width, int height) {
        bindTexture(program, uniform, unit, GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(plane));
    }

    /**
     * Sets u_color from ARGB, with alpha multiplied in and the colour premultiplied.
     */
    private void setColor(int program, int argb, float alpha) {
        float a = ((argb >>> 24) / 255f) * alpha;
        GLES20.glUniform4f(GLES20.glGetUniformLocation(program, "u_color"),
                ((argb >> 16) & 0xff) / 255f * a, ((argb >> 8) & 0xff) / 255f * a, (argb & 0xff) / 255f * a, a);
    }

    private void drawStrip(int program, FloatBuffer vertices, FloatBuffer texCoords) {
        int pos = attrib(program, "a_pos", 2, vertices);
        int uv = attrib(program, "a_uv", 2, texCoords);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        detach(pos, uv);
    }

    /**
     * Points the named attribute at data from its start; returns the location, -1 if unused.
     */
    private int attrib(int program, String name, int size, Buffer data) {
        int loc = GLES20.glGetAttribLocation(program, name);
        if (loc >= 0) {
            data.position(0);
            GLES20.glEnableVertexAttribArray(loc);
            GLES20.glVertexAttribPointer(loc, size, GLES20.GL_FLOAT, false, 0, data);
        }
        return loc;
    }

    private void detach(int... locs) {
        for (int loc : locs) {
            if (loc >= 0) {
                GLES20.glDisableVertexAttribArray(loc);
            }
        }
    }

    private int buildProgram(String vertexSource, String fragmentSource) {
        int vertex = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragment = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e(TAG, "link failed: " + GLES20.glGetProgramInfoLog(program));
        }
        // The program keeps the shaders until it is deleted itself.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        return program;
    }

    private int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e(TAG, "compile failed: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }
}
