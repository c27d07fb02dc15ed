/*
 * Stand-in for J2V8's V8Object (com.eclipsesource.v8), part of a J2V8 API stand-in that runs the
 * scripts on Rhino: a handle on a script object (or on undefined).
 */
package com.eclipsesource.v8;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

public class V8Object extends V8Value {

    V8Object() {}

    V8Object(V8 v8, Object value) {
        super(v8, value);
    }

    /** A new empty script object ({}) in the runtime. */
    public V8Object(V8 v8) {
        super(v8, null);
        Context cx = v8.enter();
        try {
            value = cx.newObject(v8.scope());
        } finally {
            Context.exit();
        }
    }

    /** The value under key, converted as J2V8 does; a missing key gives undefined. */
    public Object get(String key) {
        // No locker check: any thread may call, unlike J2V8, which throws an Error when the
        // calling thread does not hold the runtime's locker.
        Context cx = v8.enter();
        try {
            return v8.toJava(value instanceof Scriptable
                    ? ScriptableObject.getProperty((Scriptable) value, key) : Undefined.instance);
        } finally {
            Context.exit();
        }
    }

    /** The object's own enumerable keys. */
    public String[] getKeys() {
        // An undefined handle gives no keys here, and get gives undefined, where J2V8's undefined
        // object throws UnsupportedOperationException for these calls.
        if (!(value instanceof Scriptable)) {
            return new String[0];
        }
        Context cx = v8.enter();
        try {
            Object[] ids = ((Scriptable) value).getIds();
            String[] keys = new String[ids.length];
            for (int i = 0; i < ids.length; i++) {
                keys[i] = String.valueOf(ids[i]);
            }
            return keys;
        } finally {
            Context.exit();
        }
    }

    public String getString(String key) {
        Object result = get(key);
        if (!(result instanceof String)) {
            throw new RuntimeException("Value of '" + key + "' is not a String");
        }
        return (String) result;
    }

    public V8Object add(String key, int value) {
        return put(key, value);
    }

    public V8Object add(String key, double value) {
        return put(key, value);
    }

    public V8Object add(String key, boolean value) {
        return put(key, value);
    }

    public V8Object add(String key, String value) {
        return put(key, value);
    }

    public V8Object add(String key, V8Value value) {
        return put(key, value);
    }

    public V8Object addNull(String key) {
        return put(key, null);
    }

    private V8Object put(String key, Object javaValue) {
        Context cx = v8.enter();
        try {
            ScriptableObject.putProperty((Scriptable) value, key, v8.toJs(javaValue));
            return this;
        } finally {
            Context.exit();
        }
    }

    /** Makes name a function of this object (a global function when this is the runtime). */
    public V8Object registerJavaMethod(JavaCallback callback, String name) {
        return register(name, callback, null);
    }

    public V8Object registerJavaMethod(JavaVoidCallback callback, String name) {
        return register(name, null, callback);
    }

    private V8Object register(String name, JavaCallback callback, JavaVoidCallback voidCallback) {
        Context cx = v8.enter();
        try {
            Scriptable scope = v8.scope();
            BaseFunction function = new BaseFunction(scope, ScriptableObject.getFunctionPrototype(scope)) {
                @Override
                public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    V8Array parameters = new V8Array(v8, cx.newArray(v8.scope(), args.clone()));
                    V8Object receiver = thisObj == null || thisObj == v8.value ? v8 : new V8Object(v8, thisObj);
                    if (voidCallback != null) {
                        voidCallback.invoke(receiver, parameters);
                        return Undefined.instance;
                    }
                    return v8.toJs(callback.invoke(receiver, parameters));
                }

                @Override
                public String getFunctionName() {
                    return name;
                }
            };
            ScriptableObject.putProperty((Scriptable) value, name, function);
            return this;
        } finally {
            Context.exit();
        }
    }

    /** The script's String(value): "[object Object]" for objects, "a,b,c" for arrays. */
    @Override
    public String toString() {
        Context cx = v8.enter();
        try {
            return Context.toString(value);
        } finally {
            Context.exit();
        }
    }
}
