/*
 * Reads a byte array in order through a cursor that only moves forward; readInt builds on
 * readBytes.
 */
package com.f.a.storage;

import com.f.core.Engine;

public class ByteReader {

    private byte[] data;
    private int position;

    public ByteReader(byte[] bytes) {
        data = bytes;
        position = 0;
    }

    public void clear() {
        data = null;
    }

    public int getPosition() {
        return position;
    }

    public int size() {
        return data == null ? 0 : data.length;
    }

    public boolean isAtEnd() {
        return data == null || position >= data.length;
    }

    /**
     * A count above 20 MiB or below zero gives a one-byte array and leaves the cursor where it is.
     * A range running past the end gives zeros but still advances the cursor by count, so isAtEnd
     * then reports true.
     */
    public byte[] readBytes(int count) {
        if (count > (20 << 20) || count < 0) {
            return Engine.allocateBytes(1);
        }
        byte[] bytes = Engine.allocateBytes(count);
        int curPos = position;
        if (bytes != null) {
            if (curPos + count > data.length) {
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] = 0;
                }
            } else {
                System.arraycopy(data, curPos, bytes, 0, count);
            }
            position += count;
        }
        return bytes;
    }

    public int readInt() {
        byte[] bytes = readBytes(4);
        int result = 0;
        int value = 0;
        // Little-endian: the bytes 01 02 00 00 give 1 + (2 << 8) = 513.
        for (int i = 0; i < 4; i++) {
            value = (bytes[i] & 0xFF);
            result += (value << (i * 8));
        }
        return result;
    }
}
