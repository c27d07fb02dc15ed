package com.f.a.touch;

import android.graphics.Point;

import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.f.core.Engine;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages all registered listeners for various touch events on an object
 * Also translates received events into function calls
 * Queues the calls to execute once flushed
 */
public class TouchListeners{

    // Registered listeners
    private List<JsCallback> clickListeners;
    private List<JsCallback> downListeners;
    private List<JsCallback> upListeners;
    private List<JsCallback> moveListeners;
    private List<JsCallback> enterListeners;
    private List<JsCallback> cancelListeners;

    /**
     * initializes the listener lists
     */
    public TouchListeners() {
        clickListeners =new ArrayList<>();
        downListeners =new ArrayList<>();
        upListeners =new ArrayList<>();
        moveListeners =new ArrayList<>();
        enterListeners =new ArrayList<>();
        cancelListeners =new ArrayList<>();
    }

    /**
     * adds a listener to the provided list avoiding duplicates
     */
    private void addListener(List<JsCallback> listeners,V8Function f,Object data,V8Object runtime) {
        // Any entry for the same function is removed before adding, so registering again replaces
        // its data and runtime.
        for(int i=0;i<listeners.size();i++){
            if(listeners.get(i).isSameFunction(f))
                listeners.remove(i).release();
        }
        listeners.add(new JsCallback(f,data,runtime));
    }

    /**
     * counts the total number of listeners
     */
    private int count(){
        int total=0;

        if(downListeners !=null) total+= downListeners.size();
        if(upListeners !=null) total+= upListeners.size();
        if(moveListeners !=null) total+= moveListeners.size();
        if(clickListeners !=null)total+= clickListeners.size();
        if(enterListeners !=null)total+= enterListeners.size();
        if(cancelListeners !=null)total+= cancelListeners.size();
        return total;
    }

    /**
     * selects the proper list of listeners based on touch type
     */
    private List<JsCallback> select(TouchType type){
        switch (type){
            case touchDown:
               return downListeners;
            case touchUp:
                return upListeners;
            case touchMove:
                return moveListeners;
            case touchEnter:
                return enterListeners;
            case touchCancel:
                return cancelListeners;
            case click:
                return clickListeners;
        }
        // touchHold and touchNone have no list, so register ignores them and fire returns false
        // for them.
        return null;
    }


    /**
     * removes the first listener with the same function from the provided list,
     * or all listeners when no function is given
     */
    private void removeListenerFrom(List<JsCallback> listener,V8Function f){
        if(listener==null)return;
        // A null function clears every listener of this type.
        if(f==null) {
            for(JsCallback each:listener) each.release();
            listener.clear();
            return;
        }
        for(int i=0;i<listener.size();i++){
            JsCallback list= listener.get(i);
            if(list.isSameFunction(f)) {
                list.release();
                listener.remove(i);break;
            }
        }
    }



    /**
     * registers a listener for the provided event
     */
    public void register(TouchType type,V8Function f,Object data,V8Object runtime){
        List<JsCallback> listener = select(type);
        if(listener==null)return;
        addListener(listener,f,data,runtime);
    }

    /**
     * queues a call for every listener registered for the provided event
     */
    public boolean fire(TouchType type, Point point){
        //check if any listener is registered
        List<JsCallback> listeners= select(type);
        // False only when no listener is registered for this type; true once the calls have been
        // queued.
        if(listeners==null || listeners.size()<=0)return false;
        //add a call to the queue for all registered listeners
        for(int i=0;i<listeners.size();i++){
           // Calls are not run here. They wait in Engine.pendingTouchCalls until TouchDispatcher.flush
           // has dispatched the whole tree.
           Engine.pendingTouchCalls.add(new PendingTouchCall(listeners.get(i),point,type));
        }
        //operation is successful
        return true;
    }

    /**
     * Returns how many listeners remain across all types, so the caller can see when none are
     * left.
     */
    public int removeListener(TouchType type,V8Function function) {
        List<JsCallback> listener = select(type);
        if(listener!=null)
            removeListenerFrom(listener,function);
        return count();
    }
}
