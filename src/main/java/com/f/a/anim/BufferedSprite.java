/*
 * Draws a single colour-filled shape, either given as raw pixel pairs or built from a rectangle,
 * slanted quad, ring sector or rounded frame description. Every builder records its parameters and
 * mode, then hands pixel coordinates to applyVertices. applyVertices stores the tint and has
 * storeVertices convert the coordinates to normalised device coordinates and refill the direct
 * vertexBuffer. markDirty replays the current mode's builder, so the shape follows position,
 * scroll and parent changes. draw renders that buffer, into the parent's texture when the parent
 * has one.
 */
package com.f.a.anim;

import android.graphics.Color;
import android.opengl.GLES20;

import com.f.a.storage.GlRenderer;
import com.f.a.storage.GlUtil;
import com.f.core.Engine;
import com.f.core.Texture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class BufferedSprite extends SpriteNode {
    private static final double TWO_PI = Math.PI * 2;

    private static final int MODE_PLAIN = 0;
    private static final int MODE_TEXTURED = 1;
    private static final int MODE_RECTANGLE = 2;
    private static final int MODE_ROUNDED_RECTANGLE = 3;
    private static final int MODE_FRAME_BOTH = 4;
    private static final int MODE_FRAME_TOP_LEFT = 5;
    private static final int MODE_FRAME_BOTTOM_RIGHT = 6;
    private static final int MODE_ARC = 7;

    /**
     * Interleaved x, y pairs in normalised device coordinates, replaced in place when a new shape
     * has the same float count.
     */
    protected float[] vertices = null;
    // The pixel pairs setPlainVertices or setTexturedVertices took, which markDirty converts again.
    private float[] pixels = null;
    protected FloatBuffer vertexBuffer = null;
    /**
     * Packed ARGB tint passed to the renderer on each draw; markDirty reuses it when rebuilding.
     */
    private int color = Color.BLACK;
    private int mode = MODE_PLAIN;
    private int vertexCount = 0;

    /**
     * These three fields hold the arguments markDirty needs beyond width and height: in arc mode
     * size is the ring radius, angle the cut angle and cornerRadius the thickness; rounded
     * rectangles keep their rotation in angle, and frames keep their corner radius in size.
     */
    private int cornerRadius = 0;
    private int angle = 0;
    private int size = 0;

    /**
     * Common last step of every builder and of markDirty; a null array leaves both the tint and
     * the current geometry unchanged.
     */
    private void applyVertices(float[] vertexData, int tint)
    {
        if (vertexData == null) {
            return;
        }

        setColor(tint);
        storeVertices(vertexData);
    }

    private void storeVertices(float[] vertexData)
    {
        if (vertexData == null) {
            return;
        }

        int length = vertexData.length;

        // The array is kept when the float count matches, so repeated rebuilds of the same shape
        // allocate nothing.
        if (vertices == null || vertices.length != length) {
            vertices = new float[length];
        }

        // Coordinates are normalised against the screen's scaled size unless the parent renders
        // into a texture; then that texture's size is the surface, e.g. a 512 by 256 parent
        // texture maps x against 512 instead of the screen width.
        int surfaceWidth = Engine.scaledWidth;
        int surfaceHeight = Engine.scaledHeight;

        if (parent != null) {
            Texture texture = parent.getTexture();

            if (texture != null) {
                surfaceWidth = texture.width;
                surfaceHeight = texture.height;
            }
        }

        // Even indices are x and odd ones y, so the input must be flat x, y pairs.
        for (int i = 0; i < length; i++) {
            if ((i & 1) == 0) {
                vertices[i] = GlUtil.getInstance().toNdcX(vertexData[i], surfaceWidth);
            } else {
                vertices[i] = GlUtil.getInstance().toNdcY(vertexData[i], surfaceHeight);
            }
        }

        // Each vertex is one pair: 8 floats give vertexCount 4.
        vertexCount = length >> 1;

        // Runs after the conversion so the buffer receives NDC values, not pixels.
        uploadVertexBuffer();
    }

    /**
     * Returns {offsetX, offsetY, scaleX, scaleY} in pixels for the shape builders. Under a
     * SizedGroup the scrolled position is scaled, then moved by the parent's world position, e.g.
     * x 10, scrollX 5, world scale 2 and worldX 100 give offset 130 and scale 2. Under a
     * CachedGroup only the scroll is added and the scale stays 1; otherwise x and y are used as
     * they are.
     */
    private float[] computeOffsetAndScale()
    {
        float[] offsetScale = new float[4];

        offsetScale[0] = x;
        offsetScale[1] = y;
        offsetScale[2] = 1F;
        offsetScale[3] = 1F;

        if (parent instanceof SizedGroup) {
            float scaleX = parent.getWorldScaleX();
            float scaleY = parent.getWorldScaleY();

            offsetScale[0] = (x + ((ContainerNode) parent).scrollX) * scaleX;
            offsetScale[1] = (y + ((ContainerNode) parent).scrollY) * scaleY;
            offsetScale[0] += parent.getWorldX();
            offsetScale[1] += parent.getWorldY();
            offsetScale[2] *= scaleX;
            offsetScale[3] *= scaleY;
        } else if (parent instanceof CachedGroup) {
            offsetScale[0] = x + ((ContainerNode) parent).scrollX;
            offsetScale[1] = y + ((ContainerNode) parent).scrollY;
        }

        return offsetScale;
    }

    /**
     * Builds the outline from integer corner pairs and applies it like any other vertex list.
     */
    private void applyPolygon(int[] polygonCoords, int tint)
    {
        float[] polygon = GlUtil.getInstance().buildPolygon(polygonCoords);

        applyVertices(polygon, tint);
    }

    /**
     * The clone keeps later changes to the caller's array out of markDirty's rebuilds; a null
     * array switches the mode but keeps the previous pixels and geometry.
     */
    public void setPlainVertices(float[] plainVertexData, int tint)
    {
        mode = MODE_PLAIN;
        pixels = plainVertexData == null ? pixels : plainVertexData.clone();

        applyVertices(plainVertexData, tint);
    }

    /**
     * Drops the vertex arrays after the base teardown; a later setter allocates both again through
     * storeVertices and uploadVertexBuffer.
     */
    @Override
    public void destroy()
    {
        super.destroy();

        vertices = null;
        vertexBuffer = null;
    }

    @Override
    public void draw()
    {
        // Hidden or fully transparent sprites issue no GL calls at all, not even a framebuffer
        // switch.
        if (!isVisible() || alpha <= 0) {
            return;
        }

        Texture texture = null;
        int textureWidth = 0;
        int textureHeight = 0;

        if (parent != null) {
            texture = parent.getTexture();
        }

        if (texture != null) {

            // A textureId of -1 skips the bind, leaving whatever framebuffer is current as the
            // target.
            if (texture.textureId != -1) {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, texture.textureId);
            }

            // The viewport is inset by the pivot on every side, e.g. a 256-wide texture with
            // pivotX 8 gives a viewport starting at x 8 and 240 wide.
            textureWidth  = texture.width  - (texture.pivotX << 1);
            textureHeight = texture.height - (texture.pivotY << 1);

            GLES20.glViewport(texture.pivotX, texture.pivotY, textureWidth, textureHeight);
        }

        // Passes 1 for textured mode and 0 for every other mode, with vertexCount vertices read
        // from vertexBuffer.
        GlRenderer.getInstance().drawSolidRect(mode == MODE_TEXTURED ? 1 : 0, vertexBuffer, color, alpha, vertexCount);

        // Restores the on-screen framebuffer and the letterboxed viewport at the engine's offset
        // and scaled size, so later draws go to the screen.
        if (texture != null) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glViewport(Engine.offsetX, Engine.offsetY,
                    (int) (Engine.scaledWidth * Engine.scale),
                    (int) (Engine.scaledHeight * Engine.scale));
        }
    }

    @Override
    public void markDirty()
    {
        super.markDirty();

        // Rebuilds the shape from the parameters its builder recorded, so a move, scroll or
        // reparent takes effect; the frame modes recover the corner argument as mode minus
        // MODE_FRAME_BOTH.
        switch (mode) {
            case MODE_PLAIN:
            case MODE_TEXTURED: {
                if (pixels == null || pixels.length <= 0) {
                    break;
                }

                // vertices already hold NDC values, so the shape is converted again from the
                // pixels it was given, for example against a new parent's texture.
                applyVertices(pixels, color);
                break;
            }
            case MODE_RECTANGLE: {
                setRectangle(width, height, color);
                break;
            }
            case MODE_ROUNDED_RECTANGLE: {
                setRoundedRectangle(width, height, angle, color);
                break;
            }
            case MODE_FRAME_BOTH:
            case MODE_FRAME_TOP_LEFT:
            case MODE_FRAME_BOTTOM_RIGHT:{
                setCornerFrame(width, height, size, mode - MODE_FRAME_BOTH, color);
                break;
            }
            case MODE_ARC: {
                setRingSector(size, angle, cornerRadius, color);
                break;
            }
        }
    }

    /**
     * Reallocates the direct native-order buffer only when none exists or it holds fewer floats
     * than vertices, then refills it; vertices must be non-null. OpenGL reads client-side arrays
     * in native byte order.
     */
    protected void uploadVertexBuffer()
    {
        if (vertexBuffer == null || vertexBuffer.capacity() < vertices.length) {
            ByteBuffer vertexByteBuffer = ByteBuffer.allocateDirect(vertices.length * Float.BYTES);
            vertexByteBuffer.order(ByteOrder.nativeOrder());
            vertexBuffer = vertexByteBuffer.asFloatBuffer();
        }

        GlUtil.getInstance().fillBuffer(vertexBuffer, vertices);
    }

    public void setColor(int color)
    {
        this.color = color;
    }

    public void setTexturedVertices(float[] texturedVertexData, int tint)
    {
        mode = MODE_TEXTURED;
        pixels = texturedVertexData == null ? pixels : texturedVertexData.clone();

        this.applyVertices(texturedVertexData, tint);
    }

    public void setRoundedRectangle(int rectWidth, int rectHeight, int rotationAngle, int tint)
    {
        mode = MODE_ROUNDED_RECTANGLE;
        width = rectWidth;
        height = rectHeight;
        angle = rotationAngle;

        // The degrees become radians; depth is cos times the scaled height and deltaX sin times
        // it. At 0 degrees deltaX is 0 and depth the full height, giving an upright rectangle; at
        // 30 degrees with height 100 the startY corners move 50 right and the quad is 86 deep.
        double tan_rad = ((double) rotationAngle * TWO_PI) / 360D;

        float[] offsetScale = computeOffsetAndScale();
        int scaledWidth = (int) (rectWidth * offsetScale[2]);
        int scaledHeight = (int) (rectHeight * offsetScale[3]);
        int depth = (int) (Math.cos(tan_rad) * scaledHeight);

        int deltaX = (int) (Math.sin(tan_rad) * scaledHeight);
        int startX = (int) offsetScale[0];
        int startY = (int) offsetScale[1];

        // Past 90 degrees depth turns negative; moving startY down by its magnitude keeps the quad
        // between the original y and y plus that magnitude, e.g. 180 degrees with height 100 gives
        // depth -100 and startY plus 100.
        if (depth < 0) {
            startY -= depth;
        }

        // The two corners on startY carry the deltaX shift and the two on startY plus depth do
        // not.
        int[] polygonCoords = new int[] {
            startX + deltaX,              startY,
            startX,                       startY + depth,
            startX + scaledWidth,         startY + depth,
            startX + scaledWidth + deltaX, startY
        };

        applyPolygon(polygonCoords, tint);
    }

    public void setRingSector(int ringRadius, int cutAngle, int ringThickness, int tint)
    {
        mode = MODE_ARC;
        size = ringRadius;
        angle = cutAngle;
        cornerRadius = ringThickness;

        float[] offsetScale = computeOffsetAndScale();

        // Only the radius is multiplied by the horizontal scale; the cut angle and ringThickness
        // go to buildArc unscaled.
        float[] arcVertexData = GlUtil.getInstance().buildArc(
                (int) offsetScale[0], (int) offsetScale[1],
                (int) (ringRadius * offsetScale[2]),
                cutAngle, ringThickness);

        applyVertices(arcVertexData, tint);
    }

    public void setRectangle(int rectWidth, int rectHeight, int tint)
    {
        mode = MODE_RECTANGLE;
        width = rectWidth;
        height = rectHeight;

        float[] offsetScale = computeOffsetAndScale();
        // Width and height are scaled separately, while the origin is already in parent pixels
        // from computeOffsetAndScale.
        float[] rectVertexData = GlUtil.getInstance().buildRect(
                (int) offsetScale[0], (int) offsetScale[1],
                (int) (rectWidth * offsetScale[2]),
                (int) (rectHeight * offsetScale[3]));

        applyVertices(rectVertexData, tint);
    }

    public void setCornerFrame(int frameWidth, int frameHeight, int cornerRadius, int corner, int tint)
    {
        // corner picks the variant: 0 rounds both sides, 1 only the left, 2 only the right.
        // Anything above 2 falls back to a plain rectangle, which resets the mode to
        // MODE_RECTANGLE.
        mode = (corner + MODE_FRAME_BOTH);
        width = frameWidth;
        height = frameHeight;
        size = cornerRadius;

        if (corner > 2) { //rectangle
            setRectangle(frameWidth, frameHeight, tint);

            return;
        }

        float[] offsetScale = computeOffsetAndScale();
        int startX = (int) offsetScale[0];
        int startY = (int) offsetScale[1];
        int scaledFrameWidth = (int) (frameWidth * offsetScale[2]);
        int scaledFrameHeight = (int) (frameHeight * offsetScale[3]);
        // The corner radius follows the horizontal scale only.
        int scaledCornerRadius = (int) (cornerRadius * offsetScale[2]);

        float[] topRightFrame = new float[0];
        float[] bottomRightFrame = new float[0];
        float[] topLeftFrame = new float[0];
        float[] bottomLeftFrame = new float[0];

        // Right-side arcs, around centres one radius in from the right edge and from the top or
        // bottom.
        if (corner != 1) {
            topRightFrame = GlUtil.getInstance().buildArc(
                    startX + scaledFrameWidth - scaledCornerRadius,
                    startY + scaledCornerRadius,
                    scaledCornerRadius, 0, 90);

            bottomRightFrame = GlUtil.getInstance().buildArc(
                    startX + scaledFrameWidth - scaledCornerRadius,
                    startY + scaledFrameHeight - scaledCornerRadius,
                    scaledCornerRadius, 90, 180);
        }

        // Left-side arcs, mirrored around centres one radius in from the left edge.
        if (corner != 2) {
            topLeftFrame = GlUtil.getInstance().buildArc(
                    startX + scaledCornerRadius,
                    startY + scaledCornerRadius,
                    scaledCornerRadius, -90, 0);

            bottomLeftFrame = GlUtil.getInstance().buildArc(
                    startX + scaledCornerRadius,
                    startY + scaledFrameHeight - scaledCornerRadius,
                    scaledCornerRadius, 180, 270);
        }

        // The top and bottom strips are one radius tall and fill between the arcs. With both sides
        // rounded they are the width minus two radii, starting one radius in. With one side
        // rounded they lose a single radius and start at startX only when the right side is the
        // rounded one. E.g. width 100 and radius 10 give 80 at x plus 10 for corner 0, 90 at x
        // plus 10 for corner 1 and 90 at x for corner 2.
        int frameWidthDelta = scaledCornerRadius << 1;
        int topEdgeWidth = scaledFrameWidth - frameWidthDelta;
        int topEdgeX = startX + scaledCornerRadius;

        if (corner != 0) {
            topEdgeWidth = scaledFrameWidth - scaledCornerRadius;
        }

        if (corner == 2) {
            topEdgeX = startX;
        }

        float[] topEdge = GlUtil.getInstance().buildRect(
                topEdgeX, startY, topEdgeWidth, scaledCornerRadius);

        float[] bottomEdge = GlUtil.getInstance().buildRect(
                topEdgeX, startY + scaledFrameHeight - scaledCornerRadius,
                topEdgeWidth, scaledCornerRadius);

        float[] centerFrame = new float[0];

        // The full-width middle band spans between the strips, e.g. height 40 and radius 10 give a
        // band 20 tall at y plus 10; when the height is exactly two radii it would be zero tall
        // and is left out.
        if (scaledFrameHeight != frameWidthDelta) {
            centerFrame = GlUtil.getInstance().buildRect(
                    startX, startY + scaledCornerRadius,
                    scaledFrameWidth, scaledFrameHeight - frameWidthDelta);
        }

        // Sections that were not built are empty arrays and add nothing; the arcs, top strip,
        // middle band and bottom strip are joined into one list drawn with a single call.
        float[] frameVertices = new float[
            topLeftFrame.length         + topRightFrame.length +
            bottomLeftFrame.length      + bottomRightFrame.length +
            topEdge.length              + centerFrame.length +
            bottomEdge.length
        ];

        int offset = 0;

        System.arraycopy(topLeftFrame, 0,
                frameVertices, offset, topLeftFrame.length);

        offset += topLeftFrame.length;

        System.arraycopy(topRightFrame, 0,
                frameVertices, offset, topRightFrame.length);

        offset += topRightFrame.length;

        System.arraycopy(bottomLeftFrame, 0,
                frameVertices, offset, bottomLeftFrame.length);

        offset += bottomLeftFrame.length;

        System.arraycopy(bottomRightFrame, 0,
                frameVertices, offset, bottomRightFrame.length);

        offset += bottomRightFrame.length;

        System.arraycopy(topEdge, 0,
                frameVertices, offset, topEdge.length);

        offset += topEdge.length;

        System.arraycopy(centerFrame, 0, frameVertices,
                offset, centerFrame.length);

        // The bottom strip goes after the middle band, whose length was not added to offset.
        System.arraycopy(bottomEdge, 0,
                frameVertices, offset + centerFrame.length,
                bottomEdge.length);

        applyVertices(frameVertices, tint);
    }
}
