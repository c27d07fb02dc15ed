package com.f.a.touch;

import android.view.MotionEvent;

import com.f.a.anim.CachedGroup;
import com.f.a.anim.SpriteNode;
import com.f.core.Engine;

import java.util.ArrayList;
import java.util.List;

/**
 * Dispatches touch events over the sprite node tree
 * Children are processed before their parents, top most first
 */
public class TouchDispatcher {

    //last pointer position
    private int x, y;
    //last down coordinates
    private int downX, downY;
    //current touch type
    private TouchType currentType;
    //mapped coordinates
    private int mapX = 0, mapY = 0;

    //reset at every flush
    private boolean[] fired;
    //true while the current type is being set
    private boolean dispatching = false;

    /**
     * Physical events wait here and are taken one per flush, so several events arriving between
     * frames are all dispatched.
     */
    private List<QueuedTouch> queue;

    private static TouchDispatcher instance;

    /**
     * returns a handle to this dispatcher
     */
    public static TouchDispatcher getInstance() {
        if (instance == null) {
            instance = new TouchDispatcher();
        }
        return instance;
    }

    /**
     * private to ensure singleton
     */
    private TouchDispatcher() {
        // Slots are 0 down, 1 click, 2 up, 3 enter and 4 move. The size must match resetFired.
        fired = new boolean[5];
        queue = new ArrayList<>();
        // Starts idle, so flush does nothing until the first physical event.
        setType(TouchType.touchNone,true);
    }

    /**
     * Associates the provided event with a target
     * Handles fall backs if target has no related listeners for touch type
     */
    private void dispatchTo(SpriteNode target, TouchType type, int x, int y) {
        if (target == null)
            return;

        boolean dragged = isDragging();
        boolean consumed;
        //check for down
        if (type == TouchType.touchDown) {
            // Once a target took the down, lower targets are not hit-tested but still become
            // touched, so a later up on them can still cancel.
            consumed = !fired[0] ? target.hitTestListeners(type, x, y) : false;
            target.setTouched(true);
            //only the first interactive target that consumed the event is registered
            if (consumed && target.isInteractive())
                fired[0] = true;
        } else if (type == TouchType.touchMove) {
            //check if pointer just hovered in
            if (!fired[3] && !target.isTouched()) {
                // Enter fires only on a target that is not yet touched, which is the first move
                // over it after a cancel or an up.
                consumed = target.hitTestListeners(TouchType.touchEnter, x, y);
                target.setTouched(true);
                if(consumed && target.isInteractive())
                    fired[3] = true;
            }
            //only the first interactive target that consumed the move is registered, the others are cancelled
            if (!fired[4]) {
                if (target.hitTestListeners(type, x, y) && target.isInteractive())
                    fired[4] = true;
            } else cancelTarget(target,x,y);
        } else if (type == TouchType.touchUp) {
            //check if item is still touched and the pointer hasn't moved since down
            consumed = target.isTouched() && !dragged ? true : false;
            //check if click needs to be fired
            if (consumed) {
                //a click was already consumed, cancel this target
                if (fired[1]) cancelTarget(target,x,y);
                else {
                    //check if event was consumed by a listener
                    if (target.hitTestListeners(TouchType.click, x, y) && target.isInteractive())
                        fired[1] = true;
                    // Cleared here so that this target can still be cancelled below when another
                    // target already took the up. It stays true only after it was cancelled above,
                    // which avoids a second cancel.
                    consumed = false;
                }
            }

            //check if an up was already registered
            if(!fired[2]) {
                if (target.hitTestListeners(type, x, y) && target.isInteractive())
                    fired[2] = true;
            }else if(!consumed){
                cancelTarget(target,x,y);
            }
            //reset touched state on up
            target.setTouched(false);
        } else if (type == TouchType.touchCancel) {
            cancelTarget(target,x,y);
        }
    }

    /**
     * checks the distance between x,y and last down coordinates
     */
    private boolean isDragging() {
        // Uses the squared distance in raw screen pixels. A threshold of 100 means 10 pixels, so
        // dx 6 and dy 8 gives 36+64=100, which counts as dragging.
        return ((downX - this.x) * (downX - this.x)) + ((downY - this.y) * (downY - this.y)) >= 100;
    }

    /**
     * reset fired to track new touch
     */
    private void resetFired() {
        fired[0] = false;
        fired[1] = false;
        fired[2] = false;
        fired[3] = false;
        fired[4] = false;
    }

    /**
     * set the current state of the dispatcher to the provided event
     */
    private void setType(TouchType type,boolean fromPhysicalEvent) {
        if(!fromPhysicalEvent && dispatching)return;
        dispatching=true;
        currentType=type;dispatching=false;
        // Only physical events are queued, and only while Engine.queueTouches is set. Internal
        // transitions just change currentType.
        if(fromPhysicalEvent && Engine.queueTouches)
            queue.add(new QueuedTouch(type,mapX,mapY));
    }

    /**
     * fires cancel on the target if it is touched and resets its touched state
     */
    private void cancelTarget(SpriteNode target,int x,int y) {
        if(target==null)return;
        if (target.isTouched())
            target.hitTestListeners(TouchType.touchCancel, x, y);
        target.setTouched(false);
    }

    /**
     * Dispatches the event to the children from top to bottom, grand children first;
     * children missed by the pointer receive touchCancel
     */
    private void dispatchChildren(int x, int y, TouchType type, final List<SpriteNode> children) {
        if (children == null || children.size() <= 0)return;
        for (int i = children.size() - 1; i >= 0; i--) {
            // The list may shrink while grandchildren are processed, so indexes past the end are
            // skipped.
            if(i>=children.size())continue;
            SpriteNode node = children.get(i);
            // Hidden, undrawable or fully transparent nodes are skipped with their whole subtree,
            // so they receive no cancel either.
            if (node == null || !node.isDrawable() || !node.isVisible() || node.getWorldAlpha()<=0)continue;
            boolean hit = node.hitTest(x,y);
            //if miss, will cancel, else trigger normal type
            TouchType newType = !hit?TouchType.touchCancel:type;

            int localX = x;
            int localY = y;
            // Children of a CachedGroup use group-local coordinates. For example, x=300 with
            // worldX=100 gives 200. The group itself still gets the parent coordinates.
            if(node instanceof CachedGroup){
                //Map x,y to local coordinates
                localX = (int) (x - node.getWorldX());
                localY = (int) (y - node.getWorldY());
            }
            //first process all grand children
            dispatchChildren(localX, localY, newType, node.getChildren());
            // A node is dispatched after its descendants, so the topmost and deepest node gets
            // first claim on each fired slot.
            dispatchTo(node, newType, x,y);
        }
    }

    /**
     * Processes a touch coming from the hw
     */
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();

        //keep the last pointer position
        this.x = (int) (event.getX());
        this.y = (int) (event.getY());
        //calculate offset
        this.mapX=(int)((this.x-Engine.offsetX)/Engine.scale);
        this.mapY=(int)((this.y-Engine.offsetY)/Engine.scale);

        TouchType type;

        if (action == MotionEvent.ACTION_DOWN) {
            downX = x;
            downY = y;
            type = TouchType.touchDown;
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Moves within 10 pixels of the down are reported as hold, so small jitter does not
            // turn a tap into a drag.
            type = isDragging() ? TouchType.touchMove : TouchType.touchHold;
        } else if (action == MotionEvent.ACTION_UP) {
            type = TouchType.touchUp;
        } else if (action == MotionEvent.ACTION_CANCEL) {
            // Cancel is still queued, but the event is reported as not handled.
            setType(TouchType.touchCancel,true);return false;
        } else {
            // Any other action is ignored and reported as not handled.
            return false;
        }
        setType(type,true);
        return true;
    }

    /**
     * Called in the main loop to pass touch events to the layers
     */
    public void flush() {
        TouchType type=currentType;
        int x=mapX;
        int y=mapY;
        // A queued event takes precedence. Otherwise the current type repeats on every flush, such
        // as a continuing hold.
        if(Engine.queueTouches && queue.size()>0){
            QueuedTouch item=queue.remove(0);
            type=item.type;
            x=item.x;
            y=item.y;
        }

        if(type==TouchType.touchNone)return;
        resetFired();
        dispatchChildren(x,y,type,Engine.layers.getItems());
        // The type advances only if no newer event changed currentType meanwhile. Down and move
        // become hold, and up becomes idle.
        if(currentType==type) {
            if (type == TouchType.touchDown) {
                setType(TouchType.touchHold,false);
            } else if (type == TouchType.touchUp) {
                setType(TouchType.touchNone,false);
            } else if (type == TouchType.touchMove) {
                setType(TouchType.touchHold,false);
            }
        }
        //run the queued listener calls
        for (int i = 0; i < Engine.pendingTouchCalls.size(); i++) {
            Engine.pendingTouchCalls.get(i).invoke();
        }
        //flush everything for next loop
        Engine.pendingTouchCalls.clear();
    }
}
