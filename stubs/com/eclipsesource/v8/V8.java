/*
 * Stand-in for J2V8's V8 runtime (com.eclipsesource.v8): J2V8 has no Linux Arm build, so this
 * stand-in gives the members the engine calls and runs the scripts for real on Rhino (interpreted,
 * ES6 language level). Values cross as in J2V8: integral numbers come to Java as Integer, other
 * numbers as Double, strings as String, booleans as Boolean, functions as V8Function, arrays as
 * V8Array, other objects as V8Object, undefined as an undefined V8Object and null as null.
 * Every call enters a Rhino Context on the calling thread, so any thread may call in.
 */
package com.eclipsesource.v8;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

public class V8 extends V8Object {
    private final V8Locker locker = new V8Locker();
    private volatile boolean terminating;
    private volatile boolean released;

    private final ContextFactory factory = new ContextFactory() {
        @Override
        protected Context makeContext() {
            Context cx = super.makeContext();
            cx.setLanguageVersion(Context.VERSION_ES6);
            // The interpreter generates no class files (Android could not load them) and counts
            // instructions, which lets terminateExecution stop a running script.
            cx.setOptimizationLevel(-1);
            cx.setInstructionObserverThreshold(10000);
            return cx;
        }

        @Override
        protected void observeInstructionCount(Context cx, int instructionCount) {
            if (terminating) {
                terminating = false;
                throw new Error("Script execution terminated");
            }
        }
    };

    private V8() {
        v8 = this;
        Context cx = factory.enterContext();
        try {
            value = cx.initStandardObjects();
        } finally {
            Context.exit();
        }
        locker.acquire();
    }

    /** A new runtime with its own global object; the creating thread holds its lock. */
    public static V8 createV8Runtime() {
        return new V8();
    }

    public V8Locker getLocker() {
        return locker;
    }

    public void executeVoidScript(String script) {
        Context cx = enter();
        try {
            cx.evaluateString(scope(), script, "script", 1, null);
        } finally {
            Context.exit();
        }
    }

    /** Stops the script that runs now, or else the next one to run, with an uncatchable error. */
    public void terminateExecution() {
        terminating = true;
    }

    /** After release the runtime and its values can no longer be used. */
    public void release(boolean reportMemoryLeaks) {
        released = true;
    }

    Context enter() {
        if (released) {
            throw new IllegalStateException("Runtime disposed");
        }
        return factory.enterContext();
    }

    Scriptable scope() {
        return (Scriptable) value;
    }

    /** A script value as J2V8 hands it to Java. */
    Object toJava(Object js) {
        if (js == null) {
            return null;
        }
        if (js == Scriptable.NOT_FOUND || Undefined.isUndefined(js)) {
            return new V8Object(this, Undefined.instance);
        }
        if (js instanceof Number) {
            double number = ((Number) js).doubleValue();
            // -0 is not an integer for V8 either
            if (number == (int) number && (number != 0 || 1 / number > 0)) {
                return (int) number;
            }
            return number;
        }
        if (js instanceof CharSequence) {
            return js.toString();
        }
        if (js instanceof NativeArray) {
            return new V8Array(this, js);
        }
        if (js instanceof Function) {
            return new V8Function(this, js);
        }
        if (js instanceof Scriptable) {
            return new V8Object(this, js);
        }
        return js;
    }

    /** A Java value as J2V8 hands it to the script. */
    Object toJs(Object java) {
        if (java == null || java instanceof String || java instanceof Boolean || java instanceof Integer
                || java instanceof Double) {
            return java;
        }
        if (java instanceof Number) {
            return ((Number) java).doubleValue();
        }
        if (java instanceof V8Value) {
            return ((V8Value) java).value;
        }
        throw new IllegalArgumentException("Unsupported value type: " + java.getClass().getName());
    }
}
