/*
 * Stand-in for J2V8's V8ArrayBuffer (com.eclipsesource.v8), part of a J2V8 API stand-in that runs
 * the scripts on Rhino: a script ArrayBuffer holding the bytes of a ByteBuffer.
 */
package com.eclipsesource.v8;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.typedarrays.NativeArrayBuffer;

public class V8ArrayBuffer extends V8Value {

    /**
     * The ArrayBuffer is as long as the buffer's capacity. Rhino keeps its own byte array, so the
     * bytes are copied rather than shared with the ByteBuffer.
     */
    public V8ArrayBuffer(V8 v8, ByteBuffer byteBuffer) {
        super(v8, null);
        ByteBuffer bytes = byteBuffer.duplicate();
        ((Buffer) bytes).clear();
        Context cx = v8.enter();
        try {
            NativeArrayBuffer buffer = (NativeArrayBuffer) cx.newObject(v8.scope(), "ArrayBuffer",
                    new Object[] {bytes.capacity()});
            bytes.get(buffer.getBuffer());
            value = buffer;
        } finally {
            Context.exit();
        }
    }
}
