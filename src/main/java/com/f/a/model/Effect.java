/*
 * Holds the settings of one draw effect: its type, blend mode, timing, strength, and the colour,
 * matrix and blend-parameter arrays that the renderer passes to its shader as uniforms. The
 * constructor sets all of these except blendMode through setup, and the setters then change single
 * parts in place.
 */
package com.f.a.model;

import com.f.a.storage.GlUtil;
import com.f.core.Engine.BlendMode;
import com.f.core.Engine.EffectType;

public class Effect {

    public EffectType type;
    public BlendMode blendMode;
    public float duration;
    public float deltaTime;
    public float strength;
    public int durationCount;
    public float[] color;
    public float[] blendParams;
    public float[] matrix;

    public Effect(EffectType type, float duration, float deltaTime, float strength) {
        setup(type, duration, deltaTime, strength);
    }

    /**
     * The arrays must exist before setBlendParams and setColor run, because both write into them.
     */
    private void setup(EffectType type, float duration, float deltaTime, float strength) {
        this.duration = duration;
        this.deltaTime = deltaTime;
        this.strength = strength;
        this.durationCount = -1;
        this.color = new float[4];
        this.matrix = new float[16];
        this.blendParams = new float[5];
        this.setType(type);
        // Defaults are a blend offset of 0,0, a zoom of 1,1 and a blend alpha of 1. The renderer
        // reads the first four values as u_blendRect and the fifth as u_blendAlpha.
        this.setBlendParams(new float[]{0, 0, 1.0f, 1.0f, 1.0f});
        this.setColor(0, 0, 0, 0, 0);
    }

    // ======================== public ======================== //

    public void setBlendMode(BlendMode blendMode) {
        this.blendMode= blendMode;
    }

    /**
     * Only the four colour values are stored here; colorMode goes to GlUtil.updateMatrix together
     * with this effect's matrix array.
     */
    public void setColor(float r, float g, float b, float a, int colorMode) {
        this.color[0] = r;
        this.color[1] = g;
        this.color[2] = b;
        this.color[3] = a;
        GlUtil.getInstance().updateMatrix(this.matrix, colorMode);
    }

    public void setDurationCount(int durationCount) {
        this.durationCount = durationCount;
    }

    public void setBlendParams(float[] params) {
        if (params == null) return;
        // Only params.length entries are copied. A shorter array leaves the rest of blendParams as
        // it was, and one longer than five throws ArrayIndexOutOfBoundsException.
        System.arraycopy(params, 0, this.blendParams, 0, params.length);
    }

    public void setType(EffectType type) {
        this.type = type;
    }

    public void clearDeltaTime() {
        this.deltaTime = 0;
    }
}
