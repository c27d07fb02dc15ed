package com.f.a.touch;

import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;

/**
 *
 * Manages generic callbacks
 */
public class JsCallback{

    //Function to be performed on activation
    private V8Function function;
    private Object data;
    private V8Object runtime;



    public JsCallback(V8Function f,Object data,V8Object runtime){
        function=f;
        this.data=data;
        // Without an explicit runtime, the function's own runtime becomes the receiver ("this") of
        // the call.
        if(runtime!=null)
            this.runtime=runtime;
        else
            this.runtime=f.getRuntime();
    }

    /**
     * checks if function is the same
     */
    public boolean isSameFunction(V8Function f){
        return function.equals(f);
    }

    public void call(int x,int y){
            if(function==null)return;
            V8Array a= new V8Array(function.getRuntime());
            if(data!=null){
                // Data goes first unless it is an undefined V8 value, so the listener gets (data,
                // pos) or just (pos).
                if( !(data instanceof V8Object) || !(((V8Object)data).isUndefined()))
                a.push(data);
            }


        // The position object is always the last argument.
        V8Object pos = new V8Object(function.getRuntime());
        pos.add("x",x);pos.add("y",y);
        a.push(pos);
        function.call(runtime,a);
    }

    public void release(){
        function=null;data=null;
        runtime=null;
    }
}
