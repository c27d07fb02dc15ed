package com.f.a.touch;

/**
 * Light weight structure to keep track of touch events until they can be fired
 */
public class QueuedTouch{
    //type of event
    public TouchType type;
    // mapped points
    public int x,y;

    /**
     * The coordinates are already mapped through Engine offset and scale.
     */
    public QueuedTouch(TouchType type,int x,int y){
        this.type=type;
        this.x=x;
        this.y=y;
    }
}
