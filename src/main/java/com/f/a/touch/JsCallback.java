/*
 * Wraps a V8 function with optional extra data and a receiver object. Its call method builds the
 * arguments as the data, if any, then an {x,y} object, and runs the function on the receiver.
 * Release clears the references, so later calls return at once.
 */
package com.f.a.touch;

import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8Value;

/**
 *
 * Manages generic callbacks
 */
public class JsCallback{

    //Function to be performed on activation
    private V8Function function;
    private Object data;
    /**
     * Receiver for the call; it falls back to the function's own runtime when null is passed.
     */
    private V8Object runtime;



    public JsCallback(V8Function f,Object data,V8Object runtime){
        function=f;
        this.data=data;
        if(runtime!=null)
            this.runtime=runtime;
        else
            this.runtime=f.getRuntime();
    }

    /**
     * checks if function is the same
     */
    public boolean isSameFunction(V8Function f){
        // Used by TouchListeners to replace or remove an earlier registration of the same
        // function.
        return function.equals(f);
    }

    public void call(int x,int y){
            if(function==null)return;
            V8Array a= new V8Array(function.getRuntime());
            if(data!=null){
                // An undefined V8Object is left out, so the position becomes the first argument.
                if( !(data instanceof V8Object) || !(((V8Object)data).isUndefined()))
                a.push(data);
            }


        V8Object pos = new V8Object(function.getRuntime());
        pos.add("x",x);pos.add("y",y);
        a.push(pos);
        pos.release();
        Object result = function.call(runtime,a);
        // Only a returned V8Value needs releasing; primitive results need nothing.
        if(result instanceof V8Value) ((V8Value)result).release();
        a.release();
    }

    public void release(){
        function=null;data=null;
        runtime=null;
    }
}
