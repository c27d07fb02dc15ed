/*
 * Stand-in for J2V8's JavaVoidCallback (com.eclipsesource.v8), part of a J2V8 API stand-in that
 * runs the scripts on Rhino: a Java function registered in a script object that returns undefined.
 */
package com.eclipsesource.v8;

public interface JavaVoidCallback {

    void invoke(V8Object receiver, V8Array parameters);
}
