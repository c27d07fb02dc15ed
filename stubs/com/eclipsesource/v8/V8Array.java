/*
 * Stand-in for J2V8's V8Array (com.eclipsesource.v8), part of a J2V8 API stand-in that runs the
 * scripts on Rhino: a handle on a script array.
 */
package com.eclipsesource.v8;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.ScriptableObject;

public class V8Array extends V8Object {

    V8Array(V8 v8, Object value) {
        super(v8, value);
    }

    /** A new empty script array ([]) in the runtime. */
    public V8Array(V8 v8) {
        super(v8, null);
        Context cx = v8.enter();
        try {
            value = cx.newArray(v8.scope(), 0);
        } finally {
            Context.exit();
        }
    }

    public int length() {
        Context cx = v8.enter();
        try {
            return (int) ScriptRuntime.toUint32(ScriptableObject.getProperty((Scriptable) value, "length"));
        } finally {
            Context.exit();
        }
    }

    /** The script value at index (a hole or an index past the end gives undefined). */
    Object raw(int index) {
        Object result = ScriptableObject.getProperty((Scriptable) value, index);
        return result == Scriptable.NOT_FOUND ? org.mozilla.javascript.Undefined.instance : result;
    }

    public Object get(int index) {
        Context cx = v8.enter();
        try {
            return v8.toJava(raw(index));
        } finally {
            Context.exit();
        }
    }

    /** The number at index cut to an int as the script's ToInt32 does; a non-number is an error. */
    public int getInteger(int index) {
        Context cx = v8.enter();
        try {
            Object result = raw(index);
            if (!(result instanceof Number)) {
                throw new RuntimeException("Value at " + index + " is not a number");
            }
            return ScriptRuntime.toInt32(result);
        } finally {
            Context.exit();
        }
    }

    /** The object at index: null for null, an undefined V8Object for undefined. */
    public V8Object getObject(int index) {
        Object result = get(index);
        if (result != null && !(result instanceof V8Object)) {
            throw new RuntimeException("Value at " + index + " is not an object");
        }
        return (V8Object) result;
    }

    public V8Array push(int value) {
        return append(value);
    }

    public V8Array push(boolean value) {
        return append(value);
    }

    public V8Array push(double value) {
        return append(value);
    }

    public V8Array push(String value) {
        return append(value);
    }

    public V8Array push(V8Value value) {
        return append(value);
    }

    /** Integer, Long, Float, Double, Boolean, String, V8Value or null. */
    public V8Array push(Object value) {
        return append(value);
    }

    private V8Array append(Object javaValue) {
        Context cx = v8.enter();
        try {
            Scriptable array = (Scriptable) value;
            ScriptableObject.putProperty(array, length(), v8.toJs(javaValue));
            return this;
        } finally {
            Context.exit();
        }
    }
}
