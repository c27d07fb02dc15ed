package com.f.a.model;

/**
 * A node's drawn position and scale. Callers read the same four values under two names each:
 * x and left, y and top, scaleX and width, scaleY and height. width and height are scale
 * factors, not pixel sizes.
 */
public class Bounds {
    public float x;
    public float y;
    public float left;
    public float top;
    public float scaleX;
    public float scaleY;
    public float width;
    public float height;

    public Bounds(float x, float y, float scaleX, float scaleY) {
        this.x = this.left = x;
        this.y = this.top = y;
        this.scaleX = this.width = scaleX;
        this.scaleY = this.height = scaleY;
    }
}
