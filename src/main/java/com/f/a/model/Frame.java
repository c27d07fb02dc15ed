package com.f.a.model;

/**
 * One texture placement within an animation frame: texture name, layer for draw order, position,
 * size, scale, angle, alpha and orientation, with the constructor's defaults.
 */
public class Frame {

    public String name; // ""
    public int layer; // 0
    public int x; // 0
    public int y; // 0
    /**
     * A negative width or height makes AnimatedSprite size the slot from its texture.
     */
    public int width; // 960
    public int height; // 540
    public float scaleX; // 1.0
    public float scaleY; // 1.0
    public int angle; // 0
    public float alpha; // 1.0
    public int orientation; // 0

    public Frame(String name) {
        this.name = name;
        this.layer = 0;
        this.x = 0;
        this.y = 0;
        this.width = 960;
        this.height = 540;
        this.scaleX = 1.0f;
        this.scaleY = 1.0f;
        this.angle = 0;
        this.alpha = 1.0f;
        this.orientation = 0;
    }
}
