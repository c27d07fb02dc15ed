package com.f.a.touch;

import android.graphics.Point;

/**
 * pending listener call, run when the dispatcher flushes
 */
public class PendingTouchCall{

    private JsCallback listener;
    private int x,y;

    /**
     * The type is not kept; the listener receives only x and y.
     */
    public PendingTouchCall(JsCallback listener,Point p,TouchType type) {
        this.listener =listener;
        // A null point gives the position (0,0).
        if(p==null){
            this.x=0;
            this.y=0;
        }else{
            this.x=p.x;
            this.y=p.y;
        }
    }

    /**
     * calls the listener with the stored position
     */
    public void invoke(){
        if(listener!=null){
            listener.call(this.x,this.y);
        }
    }
}
