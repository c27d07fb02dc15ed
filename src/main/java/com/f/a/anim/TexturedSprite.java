/*
 * Draws one texture either as a plain quad or, when padding is set, as a nine-patch built on a 4x4
 * vertex grid, optionally scaled, anchored, rotated and mirrored. update() runs only while the
 * sprite is dirty: it rebuilds positions and texture coordinates for whichever mode applies, then
 * recomputes whether the sprite overlaps its visible area and which scissor rectangle to use.
 * draw() uses that cached state. It binds the parent's render target when there is one, sets the
 * viewport and scissor, and hands the buffers to GlRenderer, either with a timed effect or with
 * optional mask parameters. Afterwards it restores the screen framebuffer and viewport. Region,
 * orientation and padding setters feed the same width, height and coordinate state that both
 * geometry paths read.
 */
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
import com.f.a.model.Effect;
import com.f.a.storage.FileCache;
import com.f.a.storage.GlRenderer;
import com.f.a.storage.GlUtil;

public class TexturedSprite
extends SpriteNode {
    /**
     * Second texture, acquired by path through setTexturePath. drawTexture passes it to the
     * renderer beside the main texture, and while it is set it also enables the mask parameters.
     */
    public Texture loadedTexture = null;
    /**
     * The image being drawn. draw() does nothing while this is null, and reset() and the region
     * code derive sizes and texture coordinates from its dimensions.
     */
    public Texture texture = null;
    /**
     * Corner positions in normalized coordinates: 8 floats (four x,y pairs) for a plain quad, or
     * 32 floats for the 16 points of the nine-patch grid.
     */
    private FloatBuffer vertices;
    private FloatBuffer texCoords;
    /**
     * 0 is upright; relative to it, 1 mirrors horizontally, 2 vertically and 3 both, as traced in
     * updateTexCoords and updateTexCoordsPadded.
     */
    protected int orientation;
    protected int heightOverride;
    protected int widthOverride;
    /**
     * Nine-patch insets in texels, ordered left, right, top, bottom. A non-null value switches
     * update() and drawTexture over to the indexed grid.
     */
    protected int[] padding;
    private ShortBuffer indices;
    /**
     * Offscreen target created by createRenderTarget; getTexture returns it ahead of the parent's
     * texture.
     */
    private Texture renderTarget;
    /**
     * Scratch rectangle ordered left, right, top, bottom, reused by updateVerticesSimple.
     */
    private float[] quadRect;
    /**
     * Scissor box as x, y, width, height in bottom-up coordinates; a negative first slot means no
     * clipping.
     */
    private int[] scissor;
    private boolean inView;
    private boolean pixelHitTest;
    /**
     * Set by destroy so that a preload finishing later does not load a texture into a dead sprite.
     */
    protected boolean released;
    private String texturePath;
    private boolean flipped;
    /**
     * Effect time accumulated per draw; setEffect resets it to zero.
     */
    private float elapsed;
    private Effect effect;
    /**
     * With regionWidth and regionHeight both zero the whole texture is used; otherwise these four
     * values select a texel rectangle.
     */
    private int regionX;
    private int regionY;
    private int regionWidth;
    private int regionHeight;

    public TexturedSprite() {
        this.setInteractive(true);
        // 32 bytes hold 8 floats, one x,y pair per corner. The grid builders check capacity in
        // floats (8 here) and swap in a 128-byte, 32-float buffer.
        this.vertices = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
        this.texCoords = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
        this.orientation = 0;
        this.heightOverride = 0;
        this.widthOverride = 0;
        this.padding = null;
        this.indices = null;
        this.resetRegion();
        this.renderTarget = null;
        this.quadRect = new float[4];
        // Starts with no scissor; only slot 0 is tested before use.
        this.scissor = new int[]{-1, -1, -1, -1};
        this.inView = false;
        this.pixelHitTest = false;
        this.released = false;
        this.texturePath = "";
        this.flipped = false;
        this.elapsed = 0.0f;
    }

    /**
     * The previous mask texture is released first, so the sprite holds at most one acquired
     * reference.
     */
    private void loadTexture(String path) {
        this.releaseLoadedTexture();
        this.loadedTexture = GlRenderer.getInstance().acquireTexture(path);
    }

    private void resetRegion() {
        this.regionHeight = 0;
        this.regionWidth = 0;
        this.regionY = 0;
        this.regionX = 0;
    }

    /**
     * Fills texture coordinates for the 16 grid points, with the inner lines set inward by the
     * padding. It stores orientation even when it returns early, so a later rebuild uses it.
     */
    private void updateTexCoordsPadded(int orientation) {
        float u0 = 0.0f;
        float u1 = 1.0f;
        this.orientation = orientation;
        if (this.width <= 0 || this.height <= 0 || this.texture == null) return;
        // The initial buffer holds 8 floats, so the first padded build always replaces it with
        // room for 32.
        if (this.texCoords.capacity() < 32) {
            this.texCoords = ByteBuffer.allocateDirect(128).order(ByteOrder.nativeOrder()).asFloatBuffer();
        }
        float v1;
        float v0;
        if (!(this.regionWidth > 0 || this.regionHeight > 0)) {
            v1 = 1.0f;
            v0 = 0.0f;
        } else {
            u0 = this.regionX * 1.0f / this.texture.width;
            u1 = (this.regionX + this.regionWidth) * 1.0f / this.texture.width;
            v0 = this.regionY * 1.0f / this.texture.height;
            v1 = (this.regionY + this.regionHeight) * 1.0f / this.texture.height;
            this.width = this.regionWidth;
            this.height = this.regionHeight;
        }
        // Example: texture 64 wide, no region, width 64, padding left 8 and right 8 gives innerU0
        // = 8/64 = 0.125 and innerU1 = 56/64 = 0.875.
        float innerU0 = (float)(this.regionX + this.padding[0]) / this.texture.width;
        float innerU1 = (float)(this.regionX + this.width - this.padding[1]) / this.texture.width;
        float innerV0 = (float)(this.regionY + this.padding[2]) / this.texture.height;
        float innerV1 = (float)(this.regionY + this.height - this.padding[3]) / this.texture.height;
        int vertex = 0;
        while (vertex < 16) {
            int column = vertex % 4;
            int row = vertex / 4;
            // For orientation 1 or 3 the column order is reversed, so column 0 takes the outer
            // right edge. Likewise 2 or 3 reverse the rows.
            float u = this.orientation == 1 || this.orientation == 3 ? ((column == 0) ? u1 : ((column == 1) ? innerU1 : ((column == 2) ? innerU0 : u0))) : ((column == 0) ? u0 : ((column == 1) ? innerU0 : ((column == 2) ? innerU1 : u1)));
            float v = this.orientation == 2 || this.orientation == 3 ? ((row == 0) ? v1 : ((row == 1) ? innerV1 : ((row == 2) ? innerV0 : v0))) : ((row == 0) ? v0 : ((row == 1) ? innerV0 : ((row == 2) ? innerV1 : v1)));
            // Absolute puts leave the buffer position at 0. Grid point index is row*4+column, and
            // each point owns two consecutive floats.
            this.texCoords.put(vertex * 2, u);
            this.texCoords.put(vertex * 2 + 1, v);
            ++vertex;
        }
    }

    /**
     * Builds the four corners of a rotated quad. It truncates the scaled size to whole pixels,
     * turns each corner about the pivot and normalizes the result either into the parent's render
     * target or onto the screen.
     */
    private void updateVerticesTransformed() {
        Bounds bounds = this.getBounds();
        float left = bounds.left;
        float top = bounds.top;
        float drawScaleX = bounds.scaleX;
        float drawScaleY = bounds.scaleY;
        Texture texture = null;
        if (this.parent != null) {
            texture = this.parent.getTexture();
        }
        if (this.anchorX != 0.0f || this.anchorY != 0.0f) {
            // Example: left 10, width 100, scale 1.5, anchorX 0.5 moves left to 10 - 75 = -65, and
            // the next line puts right at 150 + -65 = 85.
            left -= this.anchorX * this.width * drawScaleX;
            top -= this.anchorY * this.height * drawScaleY;
        }
        float right = (int)(this.width * drawScaleX) + left;
        float bottom = top + (int)(this.height * drawScaleY);
        // Rotation pivot defaults to the centre of the quad
        float originX = (left + right) / 2.0f;
        float originY = (top + bottom) / 2.0f;
        if (this.pivotX >= 0.0f || this.pivotY >= 0.0f) {
            originX = (int)(this.pivotX * this.width * drawScaleX) + left;
            originY = (int)(this.pivotY * this.height * drawScaleY) + top;
        }
        float angle = this.getDisplayRotation();
        // Corners are emitted top-left, top-right, bottom-left, bottom-right, the same order
        // updateTexCoords writes its four coordinate pairs.
        float topLeftX = GlUtil.getInstance().rotateX(left, top, originX, originY, angle);
        float topLeftY = GlUtil.getInstance().rotateY(left, top, originX, originY, angle);
        float topRightX = GlUtil.getInstance().rotateX(right, top, originX, originY, angle);
        float topRightY = GlUtil.getInstance().rotateY(right, top, originX, originY, angle);
        float bottomLeftX = GlUtil.getInstance().rotateX(left, bottom, originX, originY, angle);
        float bottomLeftY = GlUtil.getInstance().rotateY(left, bottom, originX, originY, angle);
        float bottomRightX = GlUtil.getInstance().rotateX(right, bottom, originX, originY, angle);
        float bottomRightY = GlUtil.getInstance().rotateY(right, bottom, originX, originY, angle);
        this.vertices.position(0);
        // With a parent render target the positions are normalized against that texture's size
        // instead of the screen.
        if (texture != null) {
            this.vertices.put(GlUtil.getInstance().normalizeXInTarget(topLeftX, texture.width));
            this.vertices.put(GlUtil.getInstance().normalizeYInTarget(topLeftY, texture.height));
            this.vertices.put(GlUtil.getInstance().normalizeXInTarget(topRightX, texture.width));
            this.vertices.put(GlUtil.getInstance().normalizeYInTarget(topRightY, texture.height));
            this.vertices.put(GlUtil.getInstance().normalizeXInTarget(bottomLeftX, texture.width));
            this.vertices.put(GlUtil.getInstance().normalizeYInTarget(bottomLeftY, texture.height));
            this.vertices.put(GlUtil.getInstance().normalizeXInTarget(bottomRightX, texture.width));
            this.vertices.put(GlUtil.getInstance().normalizeYInTarget(bottomRightY, texture.height));
        } else {
            this.vertices.put(GlUtil.getInstance().normalizeX(topLeftX));
            this.vertices.put(GlUtil.getInstance().normalizeY(topLeftY));
            this.vertices.put(GlUtil.getInstance().normalizeX(topRightX));
            this.vertices.put(GlUtil.getInstance().normalizeY(topRightY));
            this.vertices.put(GlUtil.getInstance().normalizeX(bottomLeftX));
            this.vertices.put(GlUtil.getInstance().normalizeY(bottomLeftY));
            this.vertices.put(GlUtil.getInstance().normalizeX(bottomRightX));
            this.vertices.put(GlUtil.getInstance().normalizeY(bottomRightY));
        }
        this.vertices.position(0);
        this.dirty = false;
    }

    /**
     * Builds an unrotated quad from the anchored bounds. Unlike the rotated path, it keeps
     * fractional scaled sizes. Positions are normalized against the screen size unless the parent
     * supplies a render target.
     */
    private void updateVerticesSimple() {
        Bounds bounds = this.getBounds();
        float left = bounds.left;
        float top = bounds.top;
        float drawScaleX = bounds.scaleX;
        float drawScaleY = bounds.scaleY;
        Texture texture = null;
        if (this.parent != null) {
            texture = this.parent.getTexture();
        }
        if (this.anchorX != 0.0f || this.anchorY != 0.0f) {
            left -= this.anchorX * this.width * drawScaleX;
            top -= this.anchorY * this.height * drawScaleY;
        }
        int targetWidth = Engine.scaledWidth;
        int targetHeight = Engine.scaledHeight;
        this.quadRect[0] = left;
        this.quadRect[1] = left + this.width * drawScaleX;
        this.quadRect[2] = top;
        this.quadRect[3] = top + this.height * drawScaleY;
        if (texture != null) {
            targetWidth = texture.width;
            targetHeight = texture.height;
        }
        GlUtil.getInstance().putQuad(this.vertices, 0, this.quadRect, targetWidth, targetHeight);
        this.vertices.position(0);
        this.dirty = false;
    }

    /**
     * Builds positions for the 16 grid points. Outer edges come from widthOverride and
     * heightOverride rather than width and height, and inner lines come from the padding scaled by
     * the draw scale.
     */
    private void updateVertexPositions() {
        if (this.vertices.capacity() < 32) {
            this.vertices = ByteBuffer.allocateDirect(128).order(ByteOrder.nativeOrder()).asFloatBuffer();
        }
        Bounds bounds = this.getBounds();
        float left = bounds.left;
        float top = bounds.top;
        float drawScaleX = bounds.scaleX;
        float drawScaleY = bounds.scaleY;
        Texture texture = null;
        if (this.parent != null) {
            texture = this.parent.getTexture();
        }
        if (this.anchorX != 0.0f || this.anchorY != 0.0f) {
            // Anchoring here also uses the override sizes, matching the grid extent below.
            left -= this.anchorX * this.widthOverride * drawScaleX;
            top -= this.anchorY * this.heightOverride * drawScaleY;
        }
        // A rotated grid turns about the same pivot as the plain quad, by default its centre.
        boolean pivoted = this.pivotX >= 0.0f || this.pivotY >= 0.0f;
        float originX = left + (pivoted ? this.pivotX : 0.5f) * this.widthOverride * drawScaleX;
        float originY = top + (pivoted ? this.pivotY : 0.5f) * this.heightOverride * drawScaleY;
        float angle = this.getDisplayRotation();
        // 4x4 vertex grid of the nine-patch
        int vertex = 0;
        while (vertex < 16) {
            int column = vertex % 4;
            int row = vertex / 4;
            float pointX;
            if (column == 0) {
                pointX = left;
            } else {
                // Example: widthOverride 100, padding left 10 and right 20, scale 2, left 0 gives
                // columns at 0, 20, 160 and 200.
                pointX = (int)((column == 1 ? this.padding[0] : (column == 2 ? this.widthOverride - this.padding[1] : this.widthOverride)) * drawScaleX) + left;
            }
            float pointY;
            if (row == 0) {
                pointY = top;
            } else {
                pointY = (int)((row == 1 ? this.padding[2] : (row == 2 ? this.heightOverride - this.padding[3] : this.heightOverride)) * drawScaleY) + top;
            }
            // The grid rotates only when transformMode is non-zero, mirroring the choice
            // updateGeometry makes for plain quads.
            if (this.transformMode != 0) {
                float rotatedX = GlUtil.getInstance().rotateX(pointX, pointY, originX, originY, angle);
                pointY = GlUtil.getInstance().rotateY(pointX, pointY, originX, originY, angle);
                pointX = rotatedX;
            }
            int offset = vertex * 2;
            if (texture != null) {
                this.vertices.put(offset, GlUtil.getInstance().normalizeXInTarget(pointX, texture.width));
                this.vertices.put(offset + 1, GlUtil.getInstance().normalizeYInTarget(pointY, texture.height));
            } else {
                this.vertices.put(offset, GlUtil.getInstance().normalizeX(pointX));
                this.vertices.put(offset + 1, GlUtil.getInstance().normalizeY(pointY));
            }
            ++vertex;
        }
        this.vertices.position(0);
    }

    /**
     * Decides inView from the anchored, scaled bounds against the area the sprite can appear in,
     * and prepares the scissor box as a side effect. It starts from true and only ever clears it.
     */
    private void updateVisibility() {
        this.inView = true;
        float maxX = Engine.scaledWidth;
        float maxY = Engine.scaledHeight;
        Bounds bounds = this.getBounds();
        float left = bounds.left;
        float top = bounds.top;
        float drawScaleX = bounds.scaleX;
        float drawScaleY = bounds.scaleY;
        int spriteWidth = this.getWidth();
        int spriteHeight = this.getHeight();
        Texture texture = null;
        if (this.parent != null) {
            texture = this.parent.getTexture();
        }
        float minX;
        float minY;
        // Inside a CachedGroup the limits are the parent's render texture and clipping is turned
        // off.
        if (this.parent instanceof CachedGroup) {
            maxX = texture.width;
            maxY = texture.height;
            this.scissor[0] = -1;
            minX = 0.0f;
            minY = 0.0f;
        } else if (this.parent instanceof SizedGroup && ((SizedGroup)this.parent).hasFixedSize()) {
            int[] clip = ((SizedGroup)this.parent).getClipRect();
            minX = clip[0];
            maxX = clip[0] + clip[2];
            minY = clip[1];
            maxY = clip[1] + clip[3];
            // A clip rectangle with zero or negative width or height hides the sprite outright.
            if (clip[2] <= 0 || clip[3] <= 0) {
                this.inView = false;
            }
            // Scissor rectangles are measured from the bottom edge
            if (texture == null) {
                // Example: scaledHeight 720, clip y 100 and height 200 give a bottom-up y of 420,
                // which is then scaled and offset into device pixels. Inside a render target the
                // flipped box stays in texels.
                clip[1] = Engine.scaledHeight - clip[1] - clip[3];
                this.scissor[0] = Math.round(Engine.offsetX + clip[0] * Engine.scale);
                this.scissor[1] = Math.round(Engine.offsetY + clip[1] * Engine.scale);
                this.scissor[2] = Math.round(clip[2] * Engine.scale);
                this.scissor[3] = Math.round(clip[3] * Engine.scale);
            } else {
                clip[1] = texture.height - clip[1] - clip[3];
                System.arraycopy(clip, 0, this.scissor, 0, 4);
            }
        } else {
            this.scissor[0] = -1;
            minX = 0.0f;
            minY = 0.0f;
        }
        if (this.anchorX != 0.0f || this.anchorY != 0.0f) {
            left -= this.anchorX * spriteWidth * drawScaleX;
            top -= this.anchorY * spriteHeight * drawScaleY;
        }
        // Hidden when the right edge lies at or before the left limit or the left edge lies past
        // the right limit. Example: left -120 with scaled width 100 ends at -20, so it is hidden.
        if (spriteWidth * drawScaleX + left <= minX || left > maxX) {
            this.inView = false;
        }
        if (spriteHeight * drawScaleY + top <= minY || top > maxY) {
            this.inView = false;
        }
    }

    /**
     * Built once per sprite and reused until destroy clears it.
     */
    private void createIndexBuffer() {
        if (this.indices != null) {
            return;
        }
        // Two triangles for each of the nine cells of the 4x4 vertex grid
        this.indices = ByteBuffer.allocateDirect(108).order(ByteOrder.nativeOrder()).asShortBuffer().put(new short[]{0, 1, 4, 5, 4, 1, 1, 2, 5, 6, 5, 2, 2, 3, 6, 7, 6, 3, 4, 5, 8, 9, 8, 5, 5, 6, 9, 10, 9, 6, 6, 7, 10, 11, 10, 7, 8, 9, 12, 13, 12, 9, 9, 10, 13, 14, 13, 10, 10, 11, 14, 15, 14, 11});
        this.indices.position(0);
    }

    /**
     * Picks between the effect path and the plain textured draw. The plain path passes the grid
     * index buffer only in nine-patch mode.
     */
    private void drawTexture() {
        if (this.effect != null && this.effect.type != Engine.EffectType.NONE) {
            // Elapsed grows by the effect's deltaTime on every draw. The effect stops once elapsed
            // divided by duration reaches a positive durationCount.
            this.elapsed+=this.effect.deltaTime;
            GlRenderer.getInstance().drawEffect(this.texture, this.effect, this.vertices, this.texCoords, this.loadedTexture, this.alpha, this.elapsed);
            // Example: deltaTime 0.016, duration 0.5, durationCount 2 gives a limit of elapsed
            // 1.0, reached on the 63rd draw, since 0.016*63 = 1.008.
            if (this.effect.durationCount > 0 && this.elapsed / this.effect.duration >= this.effect.durationCount) {
                this.effect.clearDeltaTime();
            }
        } else {
            float[] maskParams = null;
            // Mask parameters exist only when a second texture is loaded. Slots 1 and 2 hold the
            // ratio of the drawn size to the mask size.
            if (this.loadedTexture != null) {
                maskParams = new float[]{0.0f, 1.0f, 1.0f, 0.0f};
                int drawWidth = this.width;
                int drawHeight = this.height;
                if (this.renderTarget != null) {
                    maskParams[3] = 1.0f;
                    drawWidth = this.texture.width;
                    drawHeight = this.texture.height;
                }
                int maskWidth = this.width;
                int maskHeight = this.height;
                if (this.flipped) {
                    maskParams[0] = 1.0f;
                    maskWidth = this.loadedTexture.width;
                    maskHeight = this.loadedTexture.height;
                }
                // When both the flip flag and the render-target flag are set, the two slots cancel
                // back to zero.
                if (maskParams[0] * maskParams[3] != 0.0f) {
                    maskParams[0] = 0.0f;
                    maskParams[3] = 0.0f;
                }
                // Example: width 200, height 100, flipped with a 400x200 mask and no render target
                // gives {1, 0.5, 0.5, 0}.
                maskParams[1] = (float)drawWidth / maskWidth;
                maskParams[2] = (float)drawHeight / maskHeight;
            }
            GlRenderer.getInstance().drawTexturedQuad(this.texture, this.vertices, this.texCoords, this.alpha, this.loadedTexture, this.padding != null ? this.indices : null, maskParams);
        }
    }

    /**
     * Marks the sprite dirty only when padding was actually set, so the next update returns to the
     * plain quad path.
     */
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

    /**
     * Children call this through their parent, so they draw into the nearest ancestor that owns a
     * render target, or to the screen when none does.
     */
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
        return this.pixelHitTest;
    }

    protected boolean isInView() {
        return this.inView;
    }

    /**
     * Enables the stored scissor box only while slot 0 is non-negative. The null check covers a
     * sprite that has already been destroyed.
     */
    protected void releaseScissor() {
        if (this.scissor != null && this.scissor[0] >= 0) {
            GlRenderer.getInstance().enableScissor(this.scissor);
        }
    }

    /**
     * Drops any region, restores the full texture size and coordinates, and marks dirty so
     * positions follow. Without a texture it only marks dirty.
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

    /**
     * Example: region 32,0,16,16 on a 64x64 texture maps u to 0.5..0.75 and v to 0..0.25 and sets
     * the size to 16x16, but only while a texture is present.
     */
    public void setTextureRegion(int x, int y, int width, int height) {
        this.regionX = x;
        this.regionY = y;
        this.regionWidth = width;
        this.regionHeight = height;
        this.updateTexCoords(this.orientation);
        this.markDirty();
    }

    public void setPixelHitTest(boolean enabled) {
        this.pixelHitTest = enabled;
    }

    public void markVisible() {
        this.inView = true;
    }

    /**
     * Repeating the current path does nothing. A non-empty path missing from the file cache is
     * queued for preload and loaded from the callback; otherwise it loads at once.
     */
    public void setTexturePath(String path) {
        if (this.texturePath.equals(path)) {
            return;
        }
        this.texturePath = path;
        this.flipped = false;
        if (path.length() > 0 && !FileCache.getInstance().isCached(this.texturePath)) {
            Engine.queuePreload(new String[]{path}, new JsonListener(){

                @Override
                public void onJsonReady(JSONObject json) {
                    if (TexturedSprite.this.released) {
                        return;
                    }
                    // The field is read when the callback runs, so if the path changed meanwhile,
                    // the latest path is the one that loads.
                    TexturedSprite.this.loadTexture(TexturedSprite.this.texturePath);
                }
            }, 1);
        } else {
            this.loadTexture(this.texturePath);
        }
    }

    /**
     * A new effect restarts its timer from zero.
     */
    public void setEffect(Effect effect) {
        this.effect = effect;
        this.elapsed = 0;
        this.invalidate();
    }

    /**
     * Writes the four corner coordinates of the plain quad, from the region when one is set and a
     * texture exists. Zero sizes are accepted; only negative sizes skip the work.
     */
    public void updateTexCoords(int orientation) {
        this.orientation = orientation;
        if (this.width < 0 || this.height < 0) return;
        float u0 = 0.0f;
        float u1 = 1.0f;
        float v0;
        float v1;
        if ((this.regionWidth > 0 || this.regionHeight > 0) && this.texture != null) {
            v0 = (float)this.regionY / this.texture.height;
            this.width = this.regionWidth;
            this.height = this.regionHeight;
            v1 = (float)(this.regionY + this.regionHeight) / this.texture.height;
            u1 = (float)(this.regionX + this.regionWidth) / this.texture.width;
            u0 = (float)this.regionX / this.texture.width;
        } else {
            v1 = 1.0f;
            v0 = 0.0f;
        }
        // u0/u1 are the horizontal, v0/v1 the vertical texture bounds
        float swap;
        if (orientation == 1) {
            swap = v0;
            v0 = v1;
            v1 = swap;
            swap = u1;
            u1 = u0;
            u0 = swap;
        } else if (orientation != 2) {
            if (orientation == 3) {
                swap = u1;
                u1 = u0;
                u0 = swap;
            } else {
                swap = v0;
                v0 = v1;
                v1 = swap;
            }
        }
        int i = 0;
        // Write order per corner is u then v: (u0,v1), (u1,v1), (u0,v0), (u1,v0). Orientation 0
        // therefore yields (0,0), (1,0), (0,1), (1,1) for the whole texture.
        while (i < 8) {
            int slot = i % 4;
            if (slot == 0) {
                this.texCoords.put(i, u0);
            } else if (slot == 2) {
                this.texCoords.put(i, u1);
            } else if (i < 4) {
                this.texCoords.put(i, v1);
            } else {
                this.texCoords.put(i, v0);
            }
            ++i;
        }
    }

    /**
     * Arrays that are not exactly four long are ignored. The array is compared by reference, so
     * edits made inside the array already held do not mark the sprite dirty.
     */
    public void setPadding(int[] padding, int widthOverride, int heightOverride) {
        if (padding.length != 4) {
            return;
        }
        if (this.padding != padding || widthOverride != this.widthOverride || this.heightOverride != heightOverride) {
            this.padding = padding;
            this.widthOverride = widthOverride;
            this.heightOverride = heightOverride;
            this.markDirty();
        }
    }

    /**
     * Only assigns the texture; geometry is rebuilt on the next dirty update.
     */
    public void setTexture(Texture texture) {
        this.texture = texture;
    }

    public void setFont(Resource font) {
    }

    /**
     * Requires both a texture and padding, and otherwise leaves the sprite dirty. The index
     * buffer, grid coordinates and grid positions are built in that order.
     */
    protected void updatePaddedGeometry() {
        if (this.texture == null || this.padding == null) return;
        this.createIndexBuffer();
        this.updateTexCoordsPadded(this.orientation);
        // The indexed draw reads all 16 grid vertices, so the grid is built in both modes.
        this.updateVertexPositions();
        this.dirty = false;
    }

    /**
     * Chooses the rotating builder when transformMode is non-zero and the cheaper axis-aligned one
     * otherwise. With no texture it returns and leaves the dirty flag set.
     */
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

    /**
     * Releases the textures and any render target, drops every buffer and sets released, so a
     * preload that completes later is ignored.
     */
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
        this.quadRect = null;
        this.scissor = null;
        this.vertices = null;
        this.texCoords = null;
        this.released = true;
    }

    @Override
    public void draw() {
        if (!this.isVisible()) return;
        if (this.alpha <= 0.0f) return;
        if (this.texture == null) return;
        if (!this.isInView()) return;
        float localAlpha = this.alpha;
        // The world alpha replaces the local one only while drawing, so drawTexture sees the
        // combined value; the local alpha is restored at the end.
        this.alpha = this.getWorldAlpha();
        Texture texture = null;
        if (this.parent != null) {
            texture = this.parent.getTexture();
        }
        if (texture != null) {
            if (texture.textureId != -1) {
                // The parent's target is bound only while this sprite draws.
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, texture.textureId);
            }
            // The viewport is inset by pivotX and pivotY on each side. Example: width 256 with
            // pivotX 8 gives x 8 and width 240.
            GLES20.glViewport(texture.pivotX, texture.pivotY, texture.width - (texture.pivotX << 1), texture.height - (texture.pivotY << 1));
        }
        if (this.scissor[0] >= 0) {
            this.releaseScissor();
        }
        this.drawTexture();
        // Turns the scissor back off after this sprite so that later draws are not clipped.
        if (this.scissor[0] >= 0) {
            this.flushBatch();
        }
        if (texture != null) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glViewport(Engine.offsetX, Engine.offsetY, (int)(Engine.scaledWidth * Engine.scale), (int)(Engine.scaledHeight * Engine.scale));
        }
        this.alpha = localAlpha;
    }

    @Override
    public void update() {
        super.update();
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
        int height = super.getHeight();
        if (this.heightOverride > 0) {
            height = this.heightOverride;
        }
        return height;
    }

    /**
     * Releases the main texture, deletes the render target's framebuffer by its id, then releases
     * the mask texture.
     */
    public void releaseTextures() {
        GlRenderer.getInstance().releaseTexture(this.texture);
        this.texture = null;
        if (this.renderTarget != null) {
            GlRenderer.getInstance().deleteFramebuffer(this.renderTarget.textureId);
            this.renderTarget = null;
        }
        this.releaseLoadedTexture();
    }

    @Override
    public int getWidth() {
        int width = super.getWidth();
        if (this.widthOverride > 0) {
            width = this.widthOverride;
        }
        return width;
    }

    protected void flushBatch() {
        GlRenderer.getInstance().disableScissor();
    }

    /**
     * An id of -1 skips GL creation; draw() in children then sets only the viewport for this
     * target and does not bind a framebuffer.
     */
    public void createRenderTarget(int textureId, int width, int height) {
        if (textureId != -1) {
            textureId = GlRenderer.getInstance().createRenderTexture(textureId, width, height);
        }
        this.renderTarget = Texture.create(textureId, width, height);
    }

    /**
     * Safe to call repeatedly; it does nothing once the mask texture is cleared.
     */
    public void releaseLoadedTexture() {
        if (this.loadedTexture == null) {
            return;
        }
        GlRenderer.getInstance().releaseTexture(this.loadedTexture);
        this.loadedTexture = null;
    }

    @Override
    public boolean hitTest(int x, int y) {
        boolean hit = super.hitTest(x, y);
        if (!hit) return hit;
        if (!this.pixelHitTest) return hit;
        if (this.texture == null) return false;
        float worldX = this.getWorldX();
        float worldY = this.getWorldY();
        float texelsPerPixelX = (float)this.texture.width / (this.getWorldScaleX() * (float)this.width);
        float texelsPerPixelY = (float)this.texture.height / (this.getWorldScaleY() * (float)this.height);
        return GlRenderer.getInstance().isOpaqueAt(this.texture.textureId, (int)(((float)x - worldX) * texelsPerPixelX), (int)(((float)y - worldY) * texelsPerPixelY));
    }
}
