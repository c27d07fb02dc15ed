/*
 * Keeps child sprites in a list ordered by zOrder and forwards font changes, updates and
 * destruction to them. addChild and removeChild move a node between containers by updating both
 * lists and the node's parent link, then mark nodes dirty or invalidate so later passes pick up
 * the change. computeContentSize measures the children to find how far their content reaches,
 * which SizedGroup uses when it has no fixed size. Once destroy has run, children is null, and the
 * getters guard against that.
 */
package com.f.a.anim;

import com.f.core.Engine;
import com.f.a.font.Resource;
import java.util.ArrayList;
import java.util.List;

public class ContainerNode extends TexturedSprite {
    protected List<SpriteNode> children;

    public int scrollY;
    public int scrollX;

    public ContainerNode() {
        children = new ArrayList<>();

        scrollX = scrollY = 0;
    }

    @Override
    public void setFont(Resource font) {
        // Only TexturedSprite children receive the font; other node types are passed over.
        SpriteNode spriteNode;

        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                spriteNode = children.get(i);
                if (spriteNode instanceof TexturedSprite) {
                    ((TexturedSprite) spriteNode).setFont(font);
                }
            }
        }
    }

    public void addChild(SpriteNode node) {
        // Adding a node that is already a child does nothing, so it is never listed twice.
        if (children.contains(node))
            return;

        TexturedSprite parent = node.parent;
        // A node has at most one parent, so it is first detached from any other container.
        if (parent != null && parent != this){
            ((ContainerNode) parent).removeChild(node);
        }

        boolean found = false;
        SpriteNode child;

        // keep children sorted by zOrder, inserting after equal ones
        for (int i = 0; i < children.size(); i++) {
            child = children.get(i);
            // The first child with a strictly greater zOrder marks the insertion point. For
            // zOrders [1,2,2,5], a new node with zOrder 2 goes in at index 3, before the 5 and
            // after the existing 2s.
            if (child.zOrder > node.zOrder) {
                children.add(i, node);
                found = true;
                break;
            }
        }

        // No larger zOrder was found, so the node belongs at the end.
        if (!found)
            children.add(node);

        node.parent = this;
        node.markDirty();
        this.markDirty();
    }

    public int getChildCount() {
        // Returns 0 once destroy has set the list to null.
        return children == null ? 0 : children.size();
    }

    @Override
    public void destroy() {
        super.destroy();
        if (children != null) {
            // Always takes index 0, so the loop ends only once each destroyed child has left the
            // list.
            while (children.size() > 0) {
                children.get(0).destroy();
            }

            children = null;
        }
    }

    public SpriteNode getChild(int index) {
        if (children == null || index < 0 || index >= children.size())
            return null;
        return children.get(index);
    }

    @Override
    public void update() {
        if (!isVisible()) return;

        super.update();

        if (children == null) return;

        // Iterating from the end means a child that removes itself during its update does not
        // cause the next child to be skipped.
        for (int i = children.size() -1 ; i >=0 ; --i) {
            SpriteNode spriteNode = children.get(i);
            if (spriteNode != null) spriteNode.update();
        }
    }

    // furthest right and bottom edge reached by the children, in local coordinates
    public int[] computeContentSize(){
        int[] local = {0,0};

        if (children != null) {
            int childWidth = 0, childHeight = 0;

            SpriteNode spriteNode;
            int right;
            int bottom;
            TextNode textNode;
            int[] size;

            for (int i = 0; i < children.size(); i++) {
                spriteNode = children.get(i);

                // BufferedSprite children add nothing to the content size.
                if (spriteNode instanceof BufferedSprite) continue;
                // Any other node spans its own size.
                childWidth = spriteNode.width;
                childHeight = spriteNode.height;

                if (spriteNode instanceof SizedGroup) {
                    ((SizedGroup) spriteNode).updateSize();
                    childWidth = spriteNode.width;
                    childHeight = spriteNode.height;
                } else if (spriteNode instanceof CachedGroup) {
                    childWidth = spriteNode.width;
                    childHeight = spriteNode.height;
                } else if (spriteNode instanceof TextNode) {
                    textNode = ((TextNode) spriteNode);
                    // Text is measured, not read from its width and height fields.
                    size = textNode.measure();
                    childWidth = size[0];
                    childHeight = size[1];
                } else if (spriteNode instanceof TexturedSprite) {
                    TexturedSprite child = ((TexturedSprite) spriteNode);
                    childWidth = child.widthOverride;
                    childHeight = child.heightOverride;
                    // The override size is used only when both override values are positive;
                    // otherwise the sprite's own size applies.
                    if (childWidth <= 0 || childHeight <= 0) {
                        childWidth = spriteNode.width;
                        childHeight = spriteNode.height;
                    }
                }

                // The edge is position plus scaled size. For example, x = 10, width = 40 and
                // scaleX = 1.5 give right = 70.
                right = (int) (spriteNode.x + (childWidth * spriteNode.scaleX));
                bottom = (int) (spriteNode.y + (childHeight * spriteNode.scaleY));
                if (local[0] < right) local[0] = right;
                if (local[1] < bottom) local[1] = bottom;
            }
        }

        return local;
    }

    public void removeChild(SpriteNode node) {
        if (children.contains(node)) {
            children.remove(node);
            // A CachedGroup has to redraw its texture once a child is gone.
            if (this instanceof CachedGroup)
                ((CachedGroup) this).markChildrenDirty();
            invalidate();
            // The parent link is cleared only after the node is actually removed, so addChild can
            // reattach it without another removal.
            node.parent = null;
        }
    }


    public void setChildIndex(SpriteNode node, int zOrder) {
        node.zOrder = zOrder;
        // Removing and then re-adding the node puts it back in the list at the position given by
        // its new zOrder.
        removeChild(node);
        addChild(node);
    }

    public void setScrollOffset(int scrollX, int scrollY) {
        if (!Engine.isStarted) {
            // While the engine has not started, positive offsets are clamped to 0. For example,
            // (5, -20) is stored as (0, -20). markDirty runs in either case.
            this.scrollX = scrollX > 0 ? 0 : scrollX;
            this.scrollY = scrollY > 0 ? 0 : scrollY;
        }
        markDirty();
    }

    @Override
    public List<SpriteNode> getChildren() {
        return children;
    }

}
