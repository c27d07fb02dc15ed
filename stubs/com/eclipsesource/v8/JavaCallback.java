/*
 * Stand-in for J2V8's JavaCallback (com.eclipsesource.v8), part of a J2V8 API stand-in that runs
 * the scripts on Rhino: a Java function registered in a script object that returns a value.
 */
package com.eclipsesource.v8;

public interface JavaCallback {

    /**
     * Called when the script calls the registered function. The result goes back to the script
     * (Integer, Double, Float, Long, Boolean, String, V8Value or null).
     */
    Object invoke(V8Object receiver, V8Array parameters);
}
