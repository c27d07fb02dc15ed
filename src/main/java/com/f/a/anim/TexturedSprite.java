package com.f.a.anim;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import org.json.JSONObject;

import com.f.core.Engine;
import com.f.core.JsonListener;
import com.f.core.Texture;
import com.f.a.font.Resource;
import com.f.a.model.Bounds;
import com.f.a.model.Sprite;
import com.f.a.storage.FileCache;
import com.f.a.storage.GlRenderer;
import com.f.a.storage.GlUtil;

public class TexturedSprite
extends SpriteNode {
    public Texture loadedTexture = null;
    public Texture texture = null;
    private FloatBuffer vertices;
    private FloatBuffer texCoords;
    protected int orientation;
    protected int heightOverride;
    protected int widthOverride;
    protected int[] padding;
    private ShortBuffer indices;
    private Texture renderTarget;
    private float[] bounds;
    private int[] scissor;
    private boolean inView;
    private boolean interactive;
    protected boolean released;
    private String texturePath;
    private boolean flipped;
    private float elapsed;
    private Sprite effect;
    private int regionX;
    private int regionY;
    private int regionWidth;
    private int regionHeight;

    public TexturedSprite() {
        this.setInteractive(true);
        this.vertices = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
        this.texCoords = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
        this.orientation = 0;
        this.heightOverride = 0;
        this.widthOverride = 0;
        this.padding = null;
        this.indices = null;
        this.resetRegion();
        this.renderTarget = null;
        this.bounds = new float[4];
        this.scissor = new int[]{-1, -1, -1, -1};
        this.inView = false;
        // This flag only controls pixel-level hit tests and starts off.
        this.interactive = false;
        this.released = false;
        this.texturePath = "";
        this.flipped = false;
        this.elapsed = 0.0f;
    }

    private void loadTexture(String string) {
        // The previous loaded texture is released before a new one is acquired, so only one
        // reference is held at a time.
        this.releaseLoadedTexture();
        this.loadedTexture = GlRenderer.getInstance().acquireTexture(string);
    }

    private void resetRegion() {
        this.regionHeight = 0;
        this.regionWidth = 0;
        this.regionY = 0;
        this.regionX = 0;
    }

    private void updateTexCoordsPadded(int orientation) {
        float f3 = 0.0f;
        float f2 = 1.0f;
        this.orientation = orientation;
        if (this.width <= 0 || this.height <= 0 || this.texture == null) return;
        // The buffer starts at 8 floats, enough for one quad. The nine-patch grid needs 16
        // vertices times 2 floats, so it is replaced with 128 bytes, which is 32 floats.
        if (this.texCoords.capacity() < 32) {
            this.texCoords = ByteBuffer.allocateDirect(128).order(ByteOrder.nativeOrder()).asFloatBuffer();
        }
        float f4 = 0.0f;
        float f5 = 1.0f;
        if (!(this.regionWidth > 0 || this.regionHeight > 0)) {
            f4 = 1.0f;
            f5 = 0.0f;
        } else {
            f3 = this.regionX * 1.0f / this.texture.width;
            f2 = (this.regionX + this.regionWidth) * 1.0f / this.texture.width;
            f5 = this.regionY * 1.0f / this.texture.height;
            f4 = (this.regionY + this.regionHeight) * 1.0f / this.texture.height;
            this.width = this.regionWidth;
            this.height = this.regionHeight;
        }
        // These are the inner grid lines, inset by padding in source pixels. Padding order is
        // left, right, top, bottom. Example: width 64 on a 64-wide texture with padding 8 and 8
        // gives u 0.125 and 0.875.
        float f6 = (float)(this.regionX + this.padding[0]) * 1.0f / (float)this.texture.width;
        float f7 = (float)(this.regionX + this.width - this.padding[1]) * 1.0f / (float)this.texture.width;
        float f8 = (float)(this.regionY + this.padding[2]) * 1.0f / (float)this.texture.height;
        float f9 = (float)(this.regionY + this.height - this.padding[3]) * 1.0f / (float)this.texture.height;
        int n2 = 0;
        while (n2 < 16) {
            int n3 = n2 % 4;
            int n4 = n2 / 4;
            // Orientation 1 or 3 reverses the column order of u values and 2 or 3 reverses the row
            // order of v values. This mirrors the patch while keeping the corner cells at their
            // sizes.
            float f10 = this.orientation == 1 || this.orientation == 3 ? ((n3 == 0) ? f2 : ((n3 == 1) ? f7 : ((n3 == 2) ? f6 : f3))) : ((n3 == 0) ? f3 : ((n3 == 1) ? f6 : ((n3 == 2) ? f7 : f2)));
            float f11 = this.orientation == 2 || this.orientation == 3 ? ((n4 == 0) ? f4 : ((n4 == 1) ? f9 : ((n4 == 2) ? f8 : f5))) : ((n4 == 0) ? f5 : ((n4 == 1) ? f8 : ((n4 == 2) ? f9 : f4)));
            this.texCoords.put(n2 * 2, f10);
            this.texCoords.put(n2 * 2 + 1, f11);
            ++n2;
        }
    }

    private void updateVerticesTransformed() {
        Bounds bounds = this.getBounds();
        float f2 = bounds.left;
        float f3 = bounds.top;
        float f4 = bounds.scaleX;
        float f5 = bounds.scaleY;
        Texture texture = null;
        if (this.parent != null) {
            texture = this.parent.getTexture();
        }
        if (this.anchorX != 0.0f || this.anchorY != 0.0f) {
            f2 -= this.anchorX * (float)this.width * f4;
            f3 -= this.anchorY * (float)this.height * f5;
        }
        // Scaled size is truncated to an int, so width 100 at scale 1.5 gives 150. An anchor of
        // 0.5 has already moved the left edge by 75.
        float f6 = (float)((int)((float)this.width * f4)) + f2;
        float f7 = f3 + (float)((int)((float)this.height * f5));
        // Rotation pivot defaults to the centre of the quad
        float f8 = (f2 + f6) / 2.0f;
        float f9 = (f3 + f7) / 2.0f;
        // The pivot is a fraction of the scaled quad. A negative value on both axes keeps the
        // centre.
        if (this.pivotX >= 0.0f || this.pivotY >= 0.0f) {
            f8 = (float)((int)(this.pivotX * (float)this.width * f4)) + f2;
            f9 = (float)((int)(this.pivotY * (float)this.height * f5)) + f3;
        }
        float f10 = this.getDisplayRotation();
        float f11 = GlUtil.getInstance().rotateX(f2, f3, f8, f9, f10);
        float f12 = GlUtil.getInstance().rotateY(f2, f3, f8, f9, f10);
        float f13 = GlUtil.getInstance().rotateX(f6, f3, f8, f9, f10);
        float f14 = GlUtil.getInstance().rotateY(f6, f3, f8, f9, f10);
        float f15 = GlUtil.getInstance().rotateX(f2, f7, f8, f9, f10);
        float f16 = GlUtil.getInstance().rotateY(f2, f7, f8, f9, f10);
        float f17 = GlUtil.getInstance().rotateX(f6, f7, f8, f9, f10);
        float f18 = GlUtil.getInstance().rotateY(f6, f7, f8, f9, f10);
        this.vertices.position(0);
        // Inside a parent with a texture, coordinates are normalized to that target's size instead
        // of the screen.
        if (texture != null) {
            this.vertices.put(GlUtil.getInstance().normalizeXInTarget(f11, texture.width));
            this.vertices.put(GlUtil.getInstance().normalizeYInTarget(f12, texture.height));
            this.vertices.put(GlUtil.getInstance().normalizeXInTarget(f13, texture.width));
            this.vertices.put(GlUtil.getInstance().normalizeYInTarget(f14, texture.height));
            this.vertices.put(GlUtil.getInstance().normalizeXInTarget(f15, texture.width));
            this.vertices.put(GlUtil.getInstance().normalizeYInTarget(f16, texture.height));
            this.vertices.put(GlUtil.getInstance().normalizeXInTarget(f17, texture.width));
            this.vertices.put(GlUtil.getInstance().normalizeYInTarget(f18, texture.height));
        } else {
            this.vertices.put(GlUtil.getInstance().normalizeX(f11));
            this.vertices.put(GlUtil.getInstance().normalizeY(f12));
            this.vertices.put(GlUtil.getInstance().normalizeX(f13));
            this.vertices.put(GlUtil.getInstance().normalizeY(f14));
            this.vertices.put(GlUtil.getInstance().normalizeX(f15));
            this.vertices.put(GlUtil.getInstance().normalizeY(f16));
            this.vertices.put(GlUtil.getInstance().normalizeX(f17));
            this.vertices.put(GlUtil.getInstance().normalizeY(f18));
        }
        this.vertices.position(0);
        this.dirty = false;
    }

    private void updateVerticesSimple() {
        Bounds bounds = this.getBounds();
        float f2 = bounds.left;
        float f3 = bounds.top;
        float f4 = bounds.scaleX;
        float f5 = bounds.scaleY;
        Texture texture = null;
        if (this.parent != null) {
            texture = this.parent.getTexture();
        }
        if (this.anchorX != 0.0f || this.anchorY != 0.0f) {
            f2 -= this.anchorX * (float)this.width * f4;
            f3 -= this.anchorY * (float)this.height * f5;
        }
        int n2 = Engine.scaledWidth;
        int n3 = Engine.scaledHeight;
        this.bounds[0] = f2;
        this.bounds[1] = f2 + (float)this.width * f4;
        this.bounds[2] = f3;
        this.bounds[3] = f3 + (float)this.height * f5;
        if (texture != null) {
            n2 = texture.width;
            n3 = texture.height;
        }
        GlUtil.getInstance().putQuad(this.vertices, 0, this.bounds, n2, n3);
        this.vertices.position(0);
        this.dirty = false;
    }

    private void updateVertexPositions() {
        if (this.vertices.capacity() < 32) {
            this.vertices = ByteBuffer.allocateDirect(128).order(ByteOrder.nativeOrder()).asFloatBuffer();
        }
        Bounds bounds = this.getBounds();
        float f2 = bounds.left;
        float f3 = bounds.top;
        float f4 = bounds.scaleX;
        float f5 = bounds.scaleY;
        Texture texture = null;
        if (this.parent != null) {
            texture = this.parent.getTexture();
        }
        if (this.anchorX != 0.0f || this.anchorY != 0.0f) {
            // In nine-patch mode the anchor is applied to the override size, not to width or
            // height.
            f2 -= this.anchorX * (float)this.widthOverride * f4;
            f3 -= this.anchorY * (float)this.heightOverride * f5;
        }
        // A rotated grid turns about the same pivot as the plain quad, by default its centre.
        boolean pivoted = this.pivotX >= 0.0f || this.pivotY >= 0.0f;
        float f9 = f2 + (pivoted ? this.pivotX : 0.5f) * (float)this.widthOverride * f4;
        float f10 = f3 + (pivoted ? this.pivotY : 0.5f) * (float)this.heightOverride * f5;
        float f11 = this.getDisplayRotation();
        // 4x4 vertex grid of the nine-patch
        int n2 = 0;
        while (n2 < 16) {
            int n3 = n2 % 4;
            int n4 = n2 / 4;
            float f7;
            if (n3 == 0) {
                f7 = f2;
            } else {
                // Corners keep their padded size and only the middle stretches. With widthOverride
                // 200, padding 10 and 10 and scale 1, the columns sit at left, +10, +190 and +200.
                // Each offset is truncated to whole pixels.
                f7 = (float)((int)((float)(n3 == 1 ? this.padding[0] : (n3 == 2 ? this.widthOverride - this.padding[1] : this.widthOverride)) * f4)) + f2;
            }
            float f8;
            if (n4 == 0) {
                f8 = f3;
            } else {
                f8 = (float)((int)((float)(n4 == 1 ? this.padding[2] : (n4 == 2 ? this.heightOverride - this.padding[3] : this.heightOverride)) * f5)) + f3;
            }
            if (this.transformMode != 0) {
                float f12 = GlUtil.getInstance().rotateX(f7, f8, f9, f10, f11);
                f8 = GlUtil.getInstance().rotateY(f7, f8, f9, f10, f11);
                f7 = f12;
            }
            FloatBuffer floatBuffer = this.vertices;
            int n5 = n2 * 2;
            if (texture != null) {
                floatBuffer.put(n5, GlUtil.getInstance().normalizeXInTarget(f7, texture.width));
                this.vertices.put(n5 + 1, GlUtil.getInstance().normalizeYInTarget(f8, texture.height));
            } else {
                floatBuffer.put(n5, GlUtil.getInstance().normalizeX(f7));
                this.vertices.put(n5 + 1, GlUtil.getInstance().normalizeY(f8));
            }
            ++n2;
        }
        this.vertices.position(0);
    }

    private void updateVisibility() {
        this.inView = true;
        float f2 = Engine.scaledWidth;
        float f3 = Engine.scaledHeight;
        Bounds bounds = this.getBounds();
        float f4 = bounds.left;
        float f5 = bounds.top;
        float f6 = bounds.scaleX;
        float f7 = bounds.scaleY;
        int n2 = this.getWidth();
        int n3 = this.getHeight();
        Texture texture = null;
        if (this.parent != null) {
            texture = this.parent.getTexture();
        }
        float f8;
        float f9;
        if (this.parent instanceof CachedGroup) {
            f2 = texture.width;
            f3 = texture.height;
            // A scissor[0] of -1 means no scissor is applied when drawing.
            this.scissor[0] = -1;
            f8 = 0.0f;
            f9 = 0.0f;
        } else if (this.parent instanceof SizedGroup && ((SizedGroup)this.parent).hasFixedSize()) {
            int[] clip = ((SizedGroup)this.parent).getBounds2();
            f8 = clip[0];
            f2 = clip[0] + clip[2];
            f9 = clip[1];
            f3 = clip[1] + clip[3];
            if (clip[2] <= 0 || clip[3] <= 0) {
                this.inView = false;
            }
            // Scissor rectangles are measured from the bottom edge
            if (texture == null) {
                // The clip rect is converted in place. Example: screen height 480, clip y 40 and
                // height 100 give 340.
                clip[1] = Engine.scaledHeight - clip[1] - clip[3];
                this.scissor[0] = Math.round(Engine.offsetX + (float)clip[0] * Engine.scale);
                this.scissor[1] = Math.round(Engine.offsetY + (float)clip[1] * Engine.scale);
                this.scissor[2] = Math.round((float)clip[2] * Engine.scale);
                this.scissor[3] = Math.round((float)clip[3] * Engine.scale);
            } else {
                clip[1] = texture.height - clip[1] - clip[3];
                System.arraycopy(clip, 0, this.scissor, 0, 4);
            }
        } else {
            this.scissor[0] = -1;
            f8 = 0.0f;
            f9 = 0.0f;
        }
        if (this.anchorX != 0.0f || this.anchorY != 0.0f) {
            f4 -= this.anchorX * (float)n2 * f6;
            f5 -= this.anchorY * (float)n3 * f7;
        }
        // A right edge touching the clip's left edge counts as out of view. A left edge exactly on
        // the right bound still counts as in view.
        if ((float)n2 * f6 + f4 <= f8 || f4 > f2) {
            this.inView = false;
        }
        if ((float)n3 * f7 + f5 <= f9 || f5 > f3) {
            this.inView = false;
        }
    }

    private void createIndexBuffer() {
        if (this.indices != null) {
            return;
        }
        // Two triangles for each of the nine cells of the 4x4 vertex grid
        this.indices = ByteBuffer.allocateDirect(108).order(ByteOrder.nativeOrder()).asShortBuffer().put(new short[]{0, 1, 4, 5, 4, 1, 1, 2, 5, 6, 5, 2, 2, 3, 6, 7, 6, 3, 4, 5, 8, 9, 8, 5, 5, 6, 9, 10, 9, 6, 6, 7, 10, 11, 10, 7, 8, 9, 12, 13, 12, 9, 9, 10, 13, 14, 13, 10, 10, 11, 14, 15, 14, 11});
        this.indices.position(0);
    }

    private void drawTexture() {
        if (this.effect != null && this.effect.material != Engine.EffectType.NONE) {
            // Elapsed grows by the effect's originY on every draw. The effect resets once elapsed
            // divided by originX reaches a positive index.
            this.elapsed+=this.effect.originY;
            GlRenderer.getInstance().drawEffect(this.texture, this.effect, this.vertices, this.texCoords, this.loadedTexture, this.alpha, this.elapsed);
            if (this.effect.index > 0 && this.elapsed / this.effect.originX >= this.effect.index) {
                this.effect.resetOrigin();
            }
        } else {
            float[] arrf = null;
            if (this.loadedTexture != null) {
                arrf = new float[]{0.0f, 1.0f, 1.0f, 0.0f};
                int n2 = this.width;
                int n3 = this.height;
                if (this.renderTarget != null) {
                    arrf[3] = 1.0f;
                    n2 = this.texture.width;
                    n3 = this.texture.height;
                }
                int n4 = this.width;
                int n5 = this.height;
                if (this.flipped) {
                    arrf[0] = 1.0f;
                    n4 = this.loadedTexture.width;
                    n5 = this.loadedTexture.height;
                }
                // When both the render-target flag and the flip flag are set, both are cleared to
                // zero.
                if (arrf[0] * arrf[3] != 0.0f) {
                    arrf[0] = 0.0f;
                    arrf[3] = 0.0f;
                }
                // These ratios compare the drawn size with the loaded texture's size, for example
                // 128 / 64 = 2.
                arrf[1] = 1.0f * (float)n2 / (float)n4;
                arrf[2] = 1.0f * (float)n3 / (float)n5;
            }
            GlRenderer.getInstance().drawTexturedQuad(this.texture, this.vertices, this.texCoords, this.alpha, this.loadedTexture, this.padding != null ? this.indices : null, arrf);
        }
    }

    public void clearPadding() {
        if (this.padding != null) {
            this.padding = null;
            this.markDirty();
        }
    }

    public FloatBuffer getTexCoords() {
        return this.texCoords;
    }

    public Texture getRenderTarget() {
        return this.renderTarget;
    }

    public FloatBuffer getVertices() {
        return this.vertices;
    }

    public Texture getTexture() {
        if (this.renderTarget != null) {
            return this.renderTarget;
        }
        if (this.parent != null) {
            return this.parent.getTexture();
        }
        return null;
    }

    public boolean isPixelHitTest() {
        return this.interactive;
    }

    protected boolean isInView() {
        return this.inView;
    }

    protected void releaseScissor() {
        if (this.scissor != null && this.scissor[0] >= 0) {
            GlRenderer.getInstance().enableScissor(this.scissor);
        }
    }

    /**
     * Dropping the region restores the full texture size before the coordinates are rebuilt.
     */
    public void reset() {
        this.resetRegion();
        if (this.texture != null) {
            this.width = this.texture.width;
            this.height = this.texture.height;
            this.updateTexCoords(this.orientation);
        }
        this.markDirty();
    }

    public void setTextureRegion(int n2, int n3, int n4, int n5) {
        this.regionX = n2;
        this.regionY = n3;
        this.regionWidth = n4;
        this.regionHeight = n5;
        this.updateTexCoords(this.orientation);
        this.markDirty();
    }

    public void setPixelHitTest(boolean bl2) {
        this.interactive = bl2;
    }

    public void markVisible() {
        this.inView = true;
    }

    public void setTexturePath(String string) {
        // An unchanged path does nothing. This keeps the current loaded texture and its flip
        // state.
        if (this.texturePath.equals(string)) {
            return;
        }
        this.texturePath = string;
        this.flipped = false;
        if (string.length() > 0 && !FileCache.getInstance().isCached(this.texturePath)) {
            Engine.queueTextureLoad(new String[]{string}, new JsonListener(){

                @Override
                public void onJsonReady(JSONObject jSONObject) {
                    // The load finishes later. A destroyed sprite must not take a new texture
                    // reference.
                    if (TexturedSprite.this.released) {
                        return;
                    }
                    // This reads the current path rather than the requested one, so a path changed
                    // during loading loads the latest value.
                    TexturedSprite.this.loadTexture(TexturedSprite.this.texturePath);
                }
            }, 1);
        } else {
            this.loadTexture(this.texturePath);
        }
    }

    public void setEffect(Sprite sprite) {
        this.effect = sprite;
        this.elapsed = 0;
        this.invalidate();
    }

    public void updateTexCoords(int orientation) {
        this.orientation = orientation;
        // Zero width or height still writes coordinates; only negative sizes skip.
        if (this.width < 0 || this.height < 0) return;
        float f2 = 0.0f;
        float f3 = 1.0f;
        float f4;
        float f5;
        // A region on a 128x128 texture at (32,0) sized 64x64 gives u 0.25 to 0.75 and v 0 to 0.5.
        // The sprite size also becomes the region size.
        if ((this.regionWidth > 0 || this.regionHeight > 0) && this.texture != null) {
            f4 = ((float)this.regionY * 1.0f) / (float)this.texture.height;
            this.width = this.regionWidth;
            this.height = this.regionHeight;
            f5 = ((float)(this.regionY + this.regionHeight) * 1.0f) / (float)this.texture.height;
            f3 = ((float)(this.regionX + this.regionWidth) * 1.0f) / (float)this.texture.width;
            f2 = ((float)this.regionX * 1.0f) / (float)this.texture.width;
        } else {
            f5 = 1.0f;
            f4 = 0.0f;
        }
        // f2/f3 are the horizontal, f4/f5 the vertical texture bounds
        float f6;
        // Orientations 0 and 1 swap the vertical bounds, 1 and 3 swap the horizontal ones, and 2
        // swaps neither. Any other value behaves like 0.
        if (orientation == 1) {
            f6 = f4;
            f4 = f5;
            f5 = f6;
            f6 = f3;
            f3 = f2;
            f2 = f6;
        } else if (orientation != 2) {
            if (orientation == 3) {
                f6 = f3;
                f3 = f2;
                f2 = f6;
            } else {
                f6 = f4;
                f4 = f5;
                f5 = f6;
            }
        }
        int n2 = 0;
        // This writes 4 vertices in the order top-left, top-right, bottom-left, bottom-right.
        // Indices 0 and 4 take the left u, 2 and 6 the right u, 1 and 3 the first-row v, and 5 and
        // 7 the second-row v.
        while (n2 < 8) {
            int n3 = n2 % 4;
            if (n3 == 0) {
                this.texCoords.put(n2, f2);
            } else if (n3 == 2) {
                this.texCoords.put(n2, f3);
            } else if (n2 < 4) {
                this.texCoords.put(n2, f5);
            } else {
                this.texCoords.put(n2, f4);
            }
            ++n2;
        }
    }

    public void setPadding(int[] arrn, int n2, int n3) {
        // Arrays that are not exactly 4 long are ignored and the previous padding stays.
        if (arrn.length != 4) {
            return;
        }
        // Padding is compared by reference. Editing the current array in place does not mark the
        // sprite dirty, so pass a new array to force a rebuild.
        if (this.padding != arrn || n2 != this.widthOverride || this.heightOverride != n3) {
            this.padding = arrn;
            this.widthOverride = n2;
            this.heightOverride = n3;
            this.markDirty();
        }
    }

    public void setTexture(Texture texture) {
        this.texture = texture;
    }

    public void setListener(Resource resource) {
    }

    protected void updatePaddedGeometry() {
        if (this.texture == null || this.padding == null) return;
        this.createIndexBuffer();
        this.updateTexCoordsPadded(this.orientation);
        // The indexed draw reads all 16 grid vertices, so the grid is built in both modes.
        this.updateVertexPositions();
        this.dirty = false;
    }

    protected void updateGeometry() {
        if (this.texture == null) {
            return;
        }
        if (this.transformMode != 0) {
            this.updateVerticesTransformed();
        } else {
            this.updateVerticesSimple();
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        if (this.padding != null) {
            this.padding = null;
        }
        if (this.indices != null) {
            this.indices = null;
        }
        this.releaseTextures();
        this.bounds = null;
        this.scissor = null;
        this.vertices = null;
        this.texCoords = null;
        // The pending load callback reads this flag and stops.
        this.released = true;
    }

    @Override
    public void onTick() {
        if (!this.isVisible()) return;
        if (this.alpha <= 0.0f) return;
        if (this.texture == null) return;
        if (!this.isInView()) return;
        float f2 = this.alpha;
        // The world alpha is used only for this draw. The local alpha is restored at the end so it
        // does not compound over frames.
        this.alpha = this.getWorldAlpha();
        Texture texture = null;
        if (this.parent != null) {
            texture = this.parent.getTexture();
        }
        if (texture != null) {
            if (texture.textureId != -1) {
                // 36160 is GL_FRAMEBUFFER. The parent's target is bound only while this sprite
                // draws.
                GLES20.glBindFramebuffer(36160, texture.textureId);
            }
            // The viewport is inset by pivotX and pivotY on each side, so a 256-wide target with
            // pivotX 8 draws into 240 pixels.
            GLES20.glViewport(texture.pivotX, texture.pivotY, texture.width - (texture.pivotX << 1), texture.height - (texture.pivotY << 1));
        }
        if (this.scissor[0] >= 0) {
            this.releaseScissor();
        }
        this.drawTexture();
        // The scissor is disabled right after this draw so it does not clip later sprites.
        if (this.scissor[0] >= 0) {
            this.flushBatch();
        }
        if (texture != null) {
            // Rebinding 0 and resetting the viewport to the scaled screen area restores screen
            // drawing for the next sprite.
            GLES20.glBindFramebuffer(36160, 0);
            GLES20.glViewport(Engine.offsetX, Engine.offsetY, (int)((float)Engine.scaledWidth * Engine.scale), (int)((float)Engine.scaledHeight * Engine.scale));
        }
        this.alpha = f2;
    }

    @Override
    public void update() {
        super.update();
        // Both geometry paths clear dirty only after they rebuild the vertices. Visibility is
        // recomputed only then, so a sprite without a texture keeps its old inView value.
        if (!this.dirty) return;
        if (this.padding != null) {
            this.updatePaddedGeometry();
        } else {
            this.updateGeometry();
        }
        if (this.dirty) return;
        this.updateVisibility();
    }

    @Override
    public int getHeight() {
        int n2 = super.getHeight();
        // An override above 0 replaces the base size. Zero or negative keeps it.
        if (this.heightOverride > 0) {
            n2 = this.heightOverride;
        }
        return n2;
    }

    public void releaseTextures() {
        GlRenderer.getInstance().releaseTexture(this.texture);
        this.texture = null;
        if (this.renderTarget != null) {
            // The render target owns a framebuffer, so it is deleted here rather than released
            // like the other textures.
            GlRenderer.getInstance().deleteFramebuffer(this.renderTarget.textureId);
            this.renderTarget = null;
        }
        this.releaseLoadedTexture();
    }

    @Override
    public int getWidth() {
        int n2 = super.getWidth();
        if (this.widthOverride > 0) {
            n2 = this.widthOverride;
        }
        return n2;
    }

    protected void flushBatch() {
        GlRenderer.getInstance().disableScissor();
    }

    public void createRenderTarget(int n2, int n3, int n4) {
        // An id of -1 skips creating a GL render texture, and the target is built with -1 as its
        // id.
        if (n2 != -1) {
            n2 = GlRenderer.getInstance().createRenderTexture(n2, n3, n4);
        }
        this.renderTarget = Texture.create(n2, n3, n4);
    }

    public void releaseLoadedTexture() {
        if (this.loadedTexture == null) {
            return;
        }
        GlRenderer.getInstance().releaseTexture(this.loadedTexture);
        this.loadedTexture = null;
    }

    @Override
    public boolean hitTest(int n2, int n3) {
        boolean bl2 = super.hitTest(n2, n3);
        if (!bl2) return bl2;
        if (!this.interactive) return bl2;
        // With pixel testing on, a sprite without a texture never reports a hit.
        if (this.texture == null) return false;
        float f2 = this.getWorldX();
        float f3 = this.getWorldY();
        // This maps a screen point to a texel. A 64-wide texture drawn 32 wide at scale 2 gives a
        // factor of 1, so 10 pixels right of world x reads texel 10.
        float f4 = (float)this.texture.width / (this.getWorldScaleX() * (float)this.width);
        float f5 = (float)this.texture.height / (this.getWorldScaleY() * (float)this.height);
        bl2 = GlRenderer.getInstance().isOpaqueAt(this.texture.textureId, (int)(((float)n2 - f2) * f4), (int)(((float)n3 - f3) * f5));
        return bl2;
    }
}
