package com.f.a.model;

import com.f.a.storage.GlUtil;
import com.f.core.Engine.BlendMode;
import com.f.core.Engine.EffectType;

public class Sprite {

    public EffectType material;
    public BlendMode listener;
    public float originX;
    public float originY;
    public float scale;
    public int index;
    public float[] color;
    public float[] uvRect;
    public float[] matrix;

    public Sprite(EffectType material, float originX, float originY, float scale) {
        setup(material, originX, originY, scale);
    }

    /**
     * The arrays must exist before setUvRect and setColor run, because both write into them.
     */
    private void setup(EffectType material, float originX, float originY, float scale) {
        this.originX = originX;
        this.originY = originY;
        this.scale = scale;
        this.index = -1;
        this.color = new float[4];
        this.matrix = new float[16];
        this.uvRect = new float[5];
        this.setMaterial(material);
        this.setUvRect(new float[]{0, 0, 1.0f, 1.0f, 1.0f});
        this.setColor(0, 0, 0, 0, 0);
    }

    // ======================== public ======================== //

    public void setListener(BlendMode listener) {
        this.listener= listener;
    }

    public void setColor(float r, float g, float b, float a, int colorMode) {
        this.color[0] = r;
        this.color[1] = g;
        this.color[2] = b;
        this.color[3] = a;
        GlUtil.getInstance().updateMatrix(this.matrix, colorMode);
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setUvRect(float[] rect) {
        if (rect == null) return;
        // Only rect.length entries are copied. A shorter array leaves the rest of uvRect as it
        // was, and one longer than five throws ArrayIndexOutOfBoundsException.
        System.arraycopy(rect, 0, this.uvRect, 0, rect.length);
    }

    public void setMaterial(EffectType material) {
        this.material = material;
    }

    public void resetOrigin() {
        this.originY = 0;
    }
}
