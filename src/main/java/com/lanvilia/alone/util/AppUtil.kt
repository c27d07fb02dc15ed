/*
 * Holds two standalone helpers. One turns a JSON object string into a HashMap, converting nested
 * objects into nested maps. The other copies a cached file's bytes into a folder under the app's
 * external files directory and returns the path relative to that directory.
 */
package com.lanvilia.alone.util

import android.content.Context
import com.f.a.storage.FileCache
import org.json.JSONObject
import java.io.File

object AppUtil {

    /**
     * json string to map
     */
    fun jsonToMap(jsonString: String): HashMap<String, Any>? {
        try {
            val jsonObject = JSONObject(jsonString)
            val keyIter = jsonObject.keys()
            val result = HashMap<String, Any>()
            while (keyIter.hasNext()) {
                val key = keyIter.next()
                // Nested objects become nested maps; arrays and all other values are stored
                // exactly as JSONObject.get returns them.
                var value: Any? = jsonObject.get(key)
                if (value is JSONObject) {
                    value = jsonToMap(value.toString())
                    // A nested object whose conversion yields null is left out, so one bad branch
                    // does not fail the whole map.
                    if(null == value){
                        continue
                    }
                }
                result[key] = value!!
            }
            return result
        }catch (e: java.lang.Exception){
            e.printStackTrace()
        }
        return null
    }

    fun cachePicture(context: Context, path: String?): String{
        if(path.isNullOrBlank())
            return ""
        val antiCacheDir = "antiCachePic"
        // Only the last path segment names the copy, for example "a/b/pic.png" gives "pic.png"; a
        // path without a slash is used whole.
        val fileName = if (path.contains("/")) {
            path.substring(path.lastIndexOf("/") + 1)
        } else {
            path
        }
        val fileBuffer = FileCache.getInstance().readBytes(path)
        if (fileBuffer != null && fileBuffer.isNotEmpty()) {
            FileCache.getInstance().saveBytes( context.getExternalFilesDir(null)?.absolutePath + File.separator + antiCacheDir + File.separator+ fileName,fileBuffer,false,false)
        }
        // The relative path is returned even when FileCache read no bytes and nothing was written.
        return antiCacheDir+ File.separator  + fileName
    }

}
