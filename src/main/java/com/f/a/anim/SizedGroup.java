/*
 * Groups children under an optional fixed width and height. When no fixed size is set, the group
 * takes its size from the extent of its children through updateSize. draw paints the children
 * directly, and only while the group is in view. The getMin and getMax methods build a world-space
 * clip box by narrowing this group's own edges with those of every enclosing SizedGroup. A value
 * of -1 means no bound.
 */
package com.f.a.anim;

public class SizedGroup extends ContainerNode {
    private int fixedWidth;
    private int fixedHeight;

    public SizedGroup() {
        fixedWidth = fixedHeight = 0;
    }

    @Override
    public void setSize(int w, int h) {
        fixedWidth = w;
        fixedHeight = h;

        markDirty();
    }

    @Override
    protected void updateGeometry() {
        // If either fixed dimension is unset, markVisible runs; when both are set, the dirty flag
        // is simply cleared.
        if (fixedWidth <= 0 || fixedHeight <= 0)
            markVisible();
        else
            dirty = false;
    }

    @Override
    public void draw() {
        if (!isVisible()) return;
        if (children != null ){
            if (isInView()) {
                SpriteNode spriteNode;

                for (int i = 0; i < children.size(); i++) {
                    spriteNode = children.get(i);
                    if (spriteNode != null) {
                        spriteNode.draw();
                    }
                }
            }
        }
    }

    public void updateSize() {
        int[] size;
        // A fixed size is used when at least one dimension is positive; otherwise the size comes
        // from the children's extent.
        if (fixedWidth > 0 || fixedHeight > 0) {
            width = fixedWidth;
            height = fixedHeight;
        } else {
            size = super.computeContentSize();
            width = size[0];
            height = size[1];
        }
    }

    //need force mark all children dirty
    @Override
    public void markDirty() {
        super.markDirty();
        if (children != null) {
            SpriteNode spriteNode;
            // The dirty flag is passed to each direct child so that each one recomputes its
            // geometry too.
            for (int i = 0; i < children.size(); i++) {
                spriteNode = children.get(i);
                spriteNode.markDirty();
            }
        }
    }

    // world-space clip edges, narrowed by enclosing sized groups; -1 when unbounded
    public int getMaxY() {
        if (hasFixedSize()) {
            int my = -1, parentY = -1;
            // Example: worldY = 100, fixedHeight = 50 and scale 2 give a bottom of 200.
            if (fixedHeight > 0) my = (int) (getWorldY() + fixedHeight * getWorldScaleY());
            if (parent instanceof SizedGroup) parentY = ((SizedGroup) parent).getMaxY();
            // A parent bottom of 0 or less counts as unbounded. With a parent bottom of 180 the
            // result is 180; with -1 it is 200.
            if (my >= 0 && (parentY <= 0 || my <= parentY)) parentY = my;
            return parentY;
        }
        return -1;
    }

    // clip rectangle as x, y, width, height
    public int[] getClipRect() {
        int[] bounds = new int[4];
        int right = getMaxX(), bottom = getMaxY();

        bounds[0] = getMinX();

        bounds[1] = getMinY();

        // Width is right minus left. For example, edges at 20 and 120 give 100.
        bounds[2] = right - bounds[0];

        bounds[3] = bottom - bounds[1];

        return bounds;
    }

    public int getMinX() {
        if (hasFixedSize()) {
            int mx = -1, parentX = -1;
            if (fixedWidth > 0) mx = (int) (getWorldX());
            if (parent instanceof SizedGroup) parentX = ((SizedGroup) parent).getMinX();
            // Takes the larger left edge. When this group has no fixed width, mx stays -1 and the
            // parent's edge is used.
            if (mx >= parentX) parentX = mx;
            return parentX;
        }
        return -1;
    }

    public int getMaxX() {
        if (hasFixedSize()) {
            int mx = -1, parentX = -1;
            if (fixedWidth > 0) mx = (int) (getWorldX() + fixedWidth * getWorldScaleX());
            if (parent instanceof SizedGroup) parentX = ((SizedGroup) parent).getMaxX();
            if (mx >= 0 && (parentX <= 0 || mx <= parentX)) parentX = mx;
            return parentX;
        }
        return -1;
    }

    public int getMinY() {
        if (hasFixedSize()) {
            int my = -1, parentY = -1;
            if (fixedHeight > 0) my = (int) (getWorldY());
            if (parent instanceof SizedGroup) parentY = ((SizedGroup) parent).getMinY();
            if (my >= parentY) parentY = my;
            return parentY;
        }
        return -1;
    }

    public boolean hasFixedSize() {
        boolean fixedWH = (fixedWidth > 0 || fixedHeight > 0);
        // A group with no size of its own still counts as fixed when any enclosing SizedGroup has
        // a fixed size.
        if (!fixedWH && parent instanceof SizedGroup) {
            fixedWH = ((SizedGroup) parent).hasFixedSize();
        }
        return fixedWH;
    }

    @Override
    public int getHeight() {
        return fixedHeight > 0 ? fixedHeight : super.getHeight();
    }

    public void setFixedSize(int w, int h) {
        // Unlike setSize, this leaves fixedWidth and fixedHeight unchanged and only passes the
        // size to createRenderTarget, with -1 as the id.
        createRenderTarget(-1, w, h);
    }

    @Override
    public int getWidth() {
        return fixedWidth > 0 ? fixedWidth : super.getWidth();
    }

    @Override
    public boolean hitTest(int x, int y) {
        // Width and height are refreshed first, so a group sized by its content is tested against
        // its children's current extent.
        updateSize();
        return super.hitTest(x, y);
    }

}
