package com.f.a.anim;

import android.opengl.GLES20;
import com.f.core.Engine;
import com.f.core.Texture;
import com.f.a.storage.GlRenderer;
import com.f.a.storage.GlUtil;

/**
 * Draws its children into its own texture, and only when markChildrenDirty has been called,
 * then draws that texture as one sprite.
 */
public class CachedGroup extends ContainerNode {
    private boolean childrenDirty;

    public CachedGroup(int width, int height) {
        super();

        int textureId;
        // The allocated texture may be larger than the requested size. The region below uses the
        // requested size.
        this.width = GlUtil.getInstance().toTextureSize(width);
        this.height = GlUtil.getInstance().toTextureSize(height);
        childrenDirty = false;

        textureId = GlRenderer.getInstance().generateTextureId();
        this.texture = Texture.create(textureId, this.width, this.height);
        createRenderTarget(textureId, this.width, this.height);

        // region covering the requested size inside the allocated texture
        this.setTextureRegion(0, this.height - height, width, height);
    }

    private void renderToTexture() {
        Texture texture;
        SpriteNode spriteNode;
        if (!childrenDirty) return;
        childrenDirty = false;
        //offscreen rendering
        texture = getRenderTarget();
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, texture.textureId);
        GLES20.glViewport(0, 0, texture.width, texture.height);
        // Clear to fully transparent so areas no child covers show nothing.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        for (int i = 0; i < children.size(); i++) {
            spriteNode = children.get(i);
            if (spriteNode != null) {
                spriteNode.draw();
            }
        }

        //restore render to surface
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // Put back the screen viewport. Otherwise drawing that follows would use the texture-sized
        // viewport.
        GLES20.glViewport(Engine.offsetX, Engine.offsetY, (int) (Engine.scaledWidth*Engine.scale), (int) (Engine.scaledHeight*Engine.scale));
    }

    @Override
    public void updateTexCoords(int orientation) {
        // Texture coordinates are rotated two extra quarter turns, e.g. orientation 3 uses 1. The
        // field keeps the requested value.
        super.updateTexCoords((orientation + 2) % 4);
        this.orientation = orientation;
    }

    @Override
    public void draw() {
        if (!isVisible()) return;
        if (children != null){
            // Refresh the texture before super.draw draws it, so this frame shows the current
            // children.
            renderToTexture();
            super.draw();
        }
    }

    @Override
    public void markDirty() {
        super.markDirty();
        // Tell the parent too, so any group containing this one redraws.
        if (parent != null)
            parent.invalidate();
    }

    public void markChildrenDirty() {
        childrenDirty = true;
    }
}
