/*
 * File helpers. renameFile returns false for a null or empty path without touching the disk, and
 * otherwise returns the result of File.renameTo. ensureDir creates a missing directory with its
 * parents and ignores whether that worked.
 */
package com.lanvilia.alone.util;

import android.text.TextUtils;

import java.io.File;

public class FileUtils {

    /**
     * 重命名文件
     */
    public static boolean renameFile(String oldPath, String newPath) {
        if (TextUtils.isEmpty(oldPath)) {
            return false;
        }
        if (TextUtils.isEmpty(newPath)) {
            return false;
        }
        File oldFile = new File(oldPath);
        File newFile = new File(newPath);
        return oldFile.renameTo(newFile);
    }

    public static void ensureDir(String path) {
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
    }
}
