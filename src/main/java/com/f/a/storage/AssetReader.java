/*
 * Reads a byte range from a packaged asset, keeping one asset stream open between calls through a
 * lazily created shared instance. readBytes opens the asset (the given name plus ".png") through
 * openAsset. openAsset reuses the open stream when the same name is asked for again, and otherwise
 * closes the old stream first. release closes the stream and drops the instance, so the next
 * getInstance builds a fresh one.
 */
package com.f.a.storage;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.f.core.Engine;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetReader {
    private static AssetReader instance = null;
    private InputStream stream = null;
    private String assetName = "";

    private AssetReader() {

    }

    private void openAsset(Context context, String filename) {
        if (assetName.equals(filename))
            return;
        closeStream();
        AssetManager am = context.getAssets();
        try {
            stream = am.open(filename);
            // assetName is set only after the open succeeds, so a failed open leaves stream null
            // and the name empty, and the next call tries again.
            assetName = filename;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static AssetReader getInstance() {
        if (instance == null) {
            instance = new AssetReader();
        }
        return instance;
    }

    private void closeStream() {
        // The name is cleared before closing, so the next openAsset reopens the asset even if
        // close throws.
        assetName = "";
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            stream = null;
        }
    }

    public void release() {
        closeStream();
        instance = null;
    }

    public byte[] readBytes(Context context, String filename, int off, int size) {
        long start = System.currentTimeMillis();
        openAsset(context, filename + ".png");
        if (stream == null)
            return null;
        byte[] bytes = null;
        try {
            // A reused stream may already have been read by an earlier call, so it is reset before
            // skipping to off.
            stream.reset();
            // -1 asks for whatever the stream reports as available; for example, off 0 with size
            // -1 reads the whole asset.
            if (size == -1)
                size = stream.available();
            bytes = Engine.allocateBytes(size);
            // A stream may skip or read fewer bytes at a time than asked; DataInputStream goes on
            // until all are done, and a short asset ends in an EOFException (null).
            DataInputStream in = new DataInputStream(stream);
            if (off > 0)
                in.skipBytes(off);
            in.readFully(bytes);
            Log.d("FileUtil", "getByteFromAssets: " + (System.currentTimeMillis() - start));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return bytes;
    }
}
