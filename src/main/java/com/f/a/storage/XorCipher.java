/*
 * XORs byte arrays with a repeating key through a lazily created shared instance. decode and
 * decodeToString both go through xorWithKey, starting at key index 0.
 */
package com.f.a.storage;

import com.f.core.Engine;

public class XorCipher {
    private static XorCipher instance = null;
    private byte[] key;
    private int keyLength;
    private String keyString = "";

    private XorCipher() {
        Engine.allocateBytes(4);
    }

    public static XorCipher getInstance() {
        if (instance == null)
            instance = new XorCipher();
        return instance;
    }

    public byte[] decode(byte[] data) {
        return decodeBytes(data);
    }

    public String decodeToString(byte[] data) {
        byte[] decoded = null;
        String str = "";
        if (data != null) {
            try {
                decoded = decode(data);
                // new String uses the platform default charset; any failure returns an empty
                // string.
                str = new String(decoded);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return str;
    }
    public byte[] decodeBytes(byte[] data) {
        return xorWithKey(data, 0);
    }

    /**
     * Works in place, so the returned array is the one passed in. With an empty keyString the data
     * comes back untouched.
     */
    public byte[] xorWithKey(byte[] data, int offset) {
        byte[] result = data;
        if(result == null){
            return result;
        }
        if (keyString.length() <= 0) {
            return result;
        }

        int j = 0;
        // offset picks the key byte to start from. For example, keyLength 5 with offset 12 starts
        // at key[2].
        if (offset > 0) {
            j = offset % keyLength;
        }
        int len = result.length;
        for (int i = 0; i < len; i++) {
            int a = ((result[i] ^ key[j]) & 0xFF);
            result[i] = (byte) a;
            j++;
            if (j >= keyLength) {
                j = 0;
            }
        }
        return result;
    }
}
