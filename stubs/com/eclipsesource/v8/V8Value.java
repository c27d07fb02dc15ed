/*
 * Stand-in for J2V8's V8Value (com.eclipsesource.v8), part of a J2V8 API stand-in that runs the
 * scripts on Rhino: a Java handle on a script value of a runtime.
 */
package com.eclipsesource.v8;

import org.mozilla.javascript.Undefined;

public abstract class V8Value {
    protected V8 v8;
    /** The script value: a Rhino Scriptable, or Undefined.instance. */
    Object value;

    V8Value() {}

    V8Value(V8 v8, Object value) {
        this.v8 = v8;
        this.value = value;
    }

    public V8 getRuntime() {
        return v8;
    }

    /** J2V8 frees the handle's native reference here; Rhino's values are garbage collected. */
    public void release() {
    }

    public boolean isUndefined() {
        return Undefined.isUndefined(value);
    }

    /** Two handles are equal when they refer to the same script value. */
    @Override
    public boolean equals(Object other) {
        return other instanceof V8Value && ((V8Value) other).value == value;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(value);
    }
}
