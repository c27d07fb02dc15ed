package com.lanvilia.alone.util;

import android.content.Context;

public class PathUtils {

    /**
     * The folder the engine keeps its game files in; saves sit in its SaveLoad_1 folder, the same
     * folder as Engine.saveDir.
     */
    public static String getRootDir(Context context) {
        return context.getObbDir().getAbsolutePath() + "/res";
    }
}
