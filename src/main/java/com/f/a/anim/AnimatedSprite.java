/*
 * Plays a layered frame animation into its own off-screen texture, which the inherited sprite
 * drawing then shows. setFrames stores the frame lists and starts loading their textures; names
 * not yet cached are queued for preload, and update and draw do nothing until loading completes.
 * Each update moves the frame index by play state and loop mode, then applyFrame sorts the current
 * frame's entries by layer and configures one child slot per entry. draw first renders those slots
 * into the render target, then lets the superclass draw.
 */
package com.f.a.anim;

import android.opengl.GLES20;

import com.f.a.model.Frame;
import com.f.a.storage.FileCache;
import com.f.a.storage.GlRenderer;
import com.f.a.storage.GlUtil;
import com.f.core.Engine;
import com.f.core.JsonListener;
import com.f.core.Texture;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AnimatedSprite extends TexturedSprite {

    /**
     * Step used only by round mode, +1 or -1; it flips at either end.
     */
    private int direction = 1;
    /**
     * Starts at -1 so the first applyFrame call configures frame 0; applyFrame does nothing while
     * the index is unchanged.
     */
    private int lastFrameIndex;
    private int frameIndex;
    /**
     * Fixed at the list size when setFrames runs.
     */
    private int frameCount;
    private boolean autoPlay = false;
    private List<List<Frame>> frames;
    private LoopMode loopMode = LoopMode.once;
    private PlayState playState = PlayState.stop;
    private boolean loaded = false;
    /**
     * Child sprites, one per entry of the largest frame; slot i draws the entry with the i-th
     * lowest layer.
     */
    private List<NamedTextureSprite> slots;
    /**
     * Distinct texture names across all frames, acquired when loading ends and released by
     * releaseTextures.
     */
    private List<String> textureNames;
    /**
     * Scratch permutation sized to the largest frame: order[i] is the position in the current
     * frame list of the entry shown by slot i.
     */
    private int[] order;

    private void initTexture() {
        // One id backs both the sprite's texture and its render target.
        int textureId = GlRenderer.getInstance().generateTextureId();
        texture = Texture.create(textureId, width, height);
        createRenderTarget(textureId, width, height);
    }

    private void renderFrame() {
        Texture temp = getRenderTarget();
        // Drawing goes to the render target instead of the screen; the viewport matches the target
        // and the clear leaves it fully transparent.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, temp.textureId);
        GLES20.glViewport(0, 0, temp.width, temp.height);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // An empty frame list has no frame 0 to draw.
        List<Frame> frames = frameIndex < this.frames.size() ? this.frames.get(frameIndex) : null;
        if (frames != null) {
            int count = frames.size();
            // Only as many slots as the current frame has entries are drawn, in slot order, which
            // applyFrame makes ascending layer.
            for (int i = 0; i < count; ++i) {
                NamedTextureSprite slot = slots.get(i);
                if (slot != null) {
                    slot.draw();
                }
            }
        }
        // Rebinds the default framebuffer and restores the engine's scaled screen viewport;
        // without this, later drawing would go to the target at the target's size.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(Engine.offsetX, Engine.offsetY, (int) (Engine.scale * Engine.scaledWidth), (int) (Engine.scale * Engine.scaledHeight));
    }

    private void loadTextures() {
        int maxSlotCount = 0;
        List<String> needLoadList = new ArrayList<>();
        // One pass finds the largest entry count, each uncached name once, and every distinct
        // name.
        for (int i = 0; i < frames.size(); ++i) {
            List<Frame> frameList = frames.get(i);
            if (frameList != null) {
                int currSlotCount = frameList.size();
                if (currSlotCount > maxSlotCount) {
                    maxSlotCount = currSlotCount;
                }
                for (int j = 0; j < currSlotCount; ++j) {
                    Frame frame = frameList.get(j);
                    String txtName = frame.name;
                    if (!FileCache.getInstance().isCached(txtName) && !needLoadList.contains(txtName)) {
                        needLoadList.add(txtName);
                    }
                    if (!textureNames.contains(txtName)) {
                        textureNames.add(txtName);
                    }
                }
            }
        }
        order = new int[maxSlotCount];
        // Slots are appended, one per entry of the largest frame.
        for (int i = 0; i < maxSlotCount; ++i) {
            NamedTextureSprite slot = new NamedTextureSprite();
            slot.parent = this;
            slots.add(slot);
        }
        int needLoadCount = needLoadList.size();
        // With everything already cached, loading completes synchronously inside setFrames.
        if (needLoadCount <= 0) {
            onTexturesLoaded();
        } else {
            String[] paths = new String[needLoadCount];
            for (int i = 0; i < needLoadCount; ++i) {
                paths[i] = needLoadList.get(i);
            }
            final JsonListener listener = new JsonListener() {
                @Override
                public void onJsonReady(JSONObject json) {
                    // Reports after release are ignored, and only a progress of exactly 1.0
                    // completes loading; a missing process key reads as 1.0.
                    if (!released) {
                        double q = json.optDouble("process", 1.0f);
                        if (q == 1.0f) {
                            onTexturesLoaded();
                        }
                    }
                }
            };
            Engine.queuePreload(paths, listener, 1);
        }
    }

    /**
     * Null or empty names are skipped. Setting loaded enables update and draw.
     */
    private void onTexturesLoaded() {
        for (int i = 0; i < textureNames.size(); ++i) {
            String name = textureNames.get(i);
            if (name == null || name.length() <= 0) {
                continue;
            }
            GlRenderer.getInstance().acquireTexture(name);
        }
        loaded = true;
    }

    private void advanceFrame() {
        // once stops on the last frame. loop wraps, so with 4 frames 3 goes to 0. round bounces:
        // 0,1,2,3,2,1,0. No frames, or a single frame to bounce on, keep the index at 0.
        if (loopMode == LoopMode.once && frameIndex < frameCount - 1) {
            ++frameIndex;
        } else if (loopMode == LoopMode.loop && frameCount > 0) {
            ++frameIndex;
            frameIndex %= frameCount;
        } else if (loopMode == LoopMode.round && frameCount > 1) {
            if (frameIndex >= frameCount - 1) {
                direction = -1;
            } else if (frameIndex <= 0) {
                direction = 1;
            }
            frameIndex += direction;
        }
    }

    private void applyFrame() {
        // Out-of-range indices, as with an empty frame list, do nothing; lastFrameIndex is set
        // before the null and empty checks, so such a frame is not rechecked each update.
        if (frameIndex >= 0 && frameIndex < frames.size()) {
            if (frameIndex != lastFrameIndex) {
                lastFrameIndex = frameIndex;
                List<Frame> frames = this.frames.get(frameIndex);
                if (frames == null) {
                    return;
                }
                int count = frames.size();
                if (count <= 0) {
                    return;
                }
                // order
                for (int i = 0; i < count; ++i) {
                    this.order[i] = i;
                }
                // Exchange sort of order by ascending layer, with f holding the current minimum:
                // layers 2,0,1 give order 1,2,0. Null entries are never swapped, so they keep
                // their position.
                if (count > 1) {
                    for (int i = 0; i < count - 1; ++i) {
                        Frame f = frames.get(this.order[i]);
                        if (f == null) continue;
                        for (int j = i + 1; j < count; ++j) {
                            Frame fc = frames.get(this.order[j]);
                            if (fc == null) continue;
                            int fl = f.layer;
                            int cfl = fc.layer;
                            if (cfl < fl) {
                                f = fc;
                                int temp = this.order[i];
                                this.order[i] = this.order[j];
                                this.order[j] = temp;
                            }
                        }
                    }
                }
                // apply slots
                for (int i = 0; i < count; ++i) {
                    Frame frame = frames.get(this.order[i]);
                    if (frame == null) continue;
                    NamedTextureSprite slot = slots.get(i);
                    int width = frame.width;
                    int height = frame.height;
                    Texture texture = GlRenderer.getInstance().getTexture(frame.name);
                    slot.setTexture(texture);
                    // A negative frame width or height falls back to the texture's size, or to 1
                    // by 1 without a texture.
                    if (width >= 0 && height >= 0) {
                        slot.setSize(width, height);
                    } else if (texture != null) {
                        slot.setSize(slot.texture.width, slot.texture.height);
                    } else {
                        slot.setSize(1, 1);
                    }
                    // zOrder copies the layer, but the drawing order comes from the sort above.
                    slot.zOrder = frame.layer;
                    slot.setPosition(frame.x, frame.y);
                    slot.setScale(frame.scaleX, frame.scaleY);
                    slot.setAlpha(frame.alpha);
                    slot.setRotation(frame.angle, -1.0f, -1.0f);
                    slot.updateTexCoords(frame.orientation);
                    slot.invalidate();
                    slot.update();
                }
            }
        }
    }

    public void pause() {
        this.playState = PlayState.pause;
    }

    public void stop() {
        this.playState = PlayState.stop;
    }

    @Override
    public void updateTexCoords(int angle) {
        // Texture coordinates use the angle shifted by two modulo 4 (0 becomes 2, 3 becomes 1),
        // while orientation keeps the caller's value.
        super.updateTexCoords((angle + 2) % 4);
        this.orientation = angle;
    }

    public void play() {
        this.playState = PlayState.run;
    }

    public void setLoopMode(int mode) {
        // Any value other than 0, 1 or 2 falls back to once.
        LoopMode loopMode = LoopMode.once;
        if (mode == 0) {
            loopMode = LoopMode.once;
        } else if (mode == 1) {
            loopMode = LoopMode.loop;
        } else if (mode == 2) {
            loopMode = LoopMode.round;
        }
        this.loopMode = loopMode;
    }

    public void setFrames(List<List<Frame>> frames, boolean autoPlay) {
        // The list is kept, not copied, so destroy clears the caller's lists as well. No list plays
        // as an empty one.
        this.frames = frames == null ? new ArrayList<List<Frame>>() : frames;
        this.autoPlay = autoPlay;
        // Frames added to the list later are not counted.
        this.frameCount = this.frames.size();
        // Without autoPlay the current play state is left unchanged.
        if (this.autoPlay) {
            playState = PlayState.run;
        }
        loadTextures();
    }

    public AnimatedSprite(int width, int height) {
        // The sprite, its texture and render target all use the GlUtil-adjusted sizes.
        this.width = GlUtil.getInstance().getSize(width);
        this.height = GlUtil.getInstance().getSize(height);
        initTexture();
        setPosition(0, 0);
        this.textureNames = new ArrayList<>();
        this.slots = new ArrayList<>();
        this.frameIndex = 0;
        this.lastFrameIndex = -1;
        // The visible region is the requested size, taken from the bottom of the adjusted height:
        // if 300 were adjusted to 512, it would start at y 212.
        setTextureRegion(0, this.height - height, width, height);
    }

    @Override
    public void update() {
        super.update();
        // Nothing advances until textures are loaded, nor while hidden, fully transparent or
        // without a texture.
        if (!loaded || !isVisible() || alpha <= 0 || texture == null) return;
        // stop rewinds to frame 0 and pause holds the index; applyFrame still runs, so a rewind is
        // shown.
        if (playState == PlayState.stop && frameIndex != 0) {
            frameIndex = 0;
        } else if (playState == PlayState.run) {
            advanceFrame();
        }
        applyFrame();
    }

    @Override
    public void draw() {
        if (!loaded || !isVisible() || alpha <= 0 || texture == null) return;
        // The frame must be rendered into the target before super.draw draws that texture.
        renderFrame();
        super.draw();
    }

    @Override
    public void destroy() {
        super.destroy();
        // Inner frame lists are emptied before the outer one; slots and texture names are left to
        // releaseTextures.
        order = null;
        if (frames != null) {
            int count = frames.size();
            for (int i = 0; i < count; ++i) {
                if (frames.get(i) != null) {
                    frames.get(i).clear();
                }
            }
            frames.clear();
        }
    }

    @Override
    public void releaseTextures() {
        if (textureNames != null) {
            // Releases balance the acquires in onTexturesLoaded; emptying the list makes a second
            // call release nothing.
            GlRenderer.getInstance().releaseTextures(textureNames);
            textureNames.clear();
        }
        if (slots != null) {
            int slotCount = slots.size();
            for (int i = 0; i < slotCount; ++i) {
                // Each slot's texture is detached before the slot is destroyed, and the superclass
                // release runs last.
                slots.get(i).setTexture(null);
                slots.get(i).destroy();
            }
            slots.clear();
        }
        super.releaseTextures();
    }
}
