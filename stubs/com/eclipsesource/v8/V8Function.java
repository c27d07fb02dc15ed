/*
 * Stand-in for J2V8's V8Function (com.eclipsesource.v8), part of a J2V8 API stand-in that runs the
 * scripts on Rhino: a handle on a script function that Java can call.
 */
package com.eclipsesource.v8;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

public class V8Function extends V8Object {

    V8Function(V8 v8, Object value) {
        super(v8, value);
    }

    /**
     * Calls the function with receiver as "this" (the global object when receiver is null,
     * undefined or the runtime) and the array's elements as arguments, on the calling thread.
     */
    public Object call(V8Object receiver, V8Array parameters) {
        Context cx = v8.enter();
        try {
            Scriptable scope = v8.scope();
            Scriptable thisObj = receiver != null && receiver.value instanceof Scriptable
                    ? (Scriptable) receiver.value : scope;
            int length = parameters == null ? 0 : parameters.length();
            Object[] args = new Object[length];
            for (int i = 0; i < length; i++) {
                args[i] = parameters.raw(i);
            }
            return v8.toJava(((Function) value).call(cx, scope, thisObj, args));
        } finally {
            Context.exit();
        }
    }
}
