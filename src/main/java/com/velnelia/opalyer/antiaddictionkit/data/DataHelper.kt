/*
 * Stores and reads a shared account record, a LoginResult serialized as JSON, in a file named
 * CgAccountConfig.mp3 under the public Music directory. Both reading and writing first look the
 * file up in the MediaStore audio table by display name and use its content URI. When no row
 * matches, they fall back to the direct file path. If no local record is found, getLoginResult
 * asks a numbered series of CgUidContentProvider authorities in turn. updateLoginResult clears the
 * password on a copy of the record and hands the write to updateOrInsert through
 * ThreadSwitchHelper.
 */
package com.velnelia.opalyer.antiaddictionkit.data

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import com.velnelia.opalyer.antiaddictionkit.bean.LoginResult
import com.velnelia.opalyer.antiaddictionkit.util.CgGsonUtil
import com.velnelia.opalyer.antiaddictionkit.util.ThreadSwitchHelper
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.nio.charset.StandardCharsets

object DataHelper {
    /**
     * The audio file name is what listFiles matches on, and the same name is used for the direct
     * Music path fallback.
     */
    private const val configName = "CgAccountConfig.mp3"
    private const val configDir = "cg"

    /**
     * Returns null when context is null. Lookup order is the local config first, then each
     * provider authority from index 0 to GAME_COUNT - 1, stopping at the first non-null result.
     */
    fun getLoginResult(context: Context?): LoginResult? {
        var userResult: LoginResult? = null
        context?.run {
            val startTime = System.currentTimeMillis()
            userResult = readConfig(context)
            if (userResult != null) {
                // Because run is inline, this returns from getLoginResult itself and skips every
                // provider query.
                return userResult
            }
            // The per-provider try handles query failures; runCatching also keeps any other
            // exception in the block from escaping, and userResult keeps whatever was found.
            runCatching {
                for (i in 0 until CgUidContentProvider.ProviderUnit.GAME_COUNT) {
                    try {
                        val uri =
                            Uri.parse("content://" + CgUidContentProvider.ProviderUnit.URI_AUTHORITY + i + "/" + CgUidContentProvider.ProviderUnit.URI_PATH)
                        val cursor = contentResolver.query(uri, null, "name=?", arrayOf(""), null)
                        userResult = MySQLiteHelper.getUserResult(cursor)

                        if (userResult != null) {
                            break
                        }
                    } catch (e: Throwable) {
                        // 该授权方查询失败时继续尝试下一个
                    }
                }
                // The logged time also covers the readConfig attempt, since startTime is taken
                // before it.
                Log.d("DataHelper" , "获取耗时: ${System.currentTimeMillis()-startTime}")
            }
        }
        return userResult
    }

    /**
     * 读取账号配置：优先通过媒体库查询，否则直接读取 Music 目录下的文件
     */
    fun readConfig(context: Context): LoginResult ?{
        // Any exception in lookup, open, read or parse is swallowed here and the method falls
        // through to return null; the two inner return statements leave readConfig directly with
        // the parsed value.
        runCatching {
            val uri = listFiles(context)
            if (uri == null){
                val accountFile = File(
                    Environment.getExternalStorageDirectory().absolutePath + File.separator+ "Music"+File.separator +
                            configName
                )
                if (!accountFile.exists()) {
                    return@runCatching  null
                }else{
                    val inputStream = FileInputStream(accountFile)
                    val inputStreamReader = InputStreamReader(inputStream)
                    val bufferedReader = BufferedReader(inputStreamReader)
                    val strBuilder = StringBuilder()
                    bufferedReader.run {
                        var line: String?
                        while ((readLine().also { line = it }) != null) {
                            strBuilder.append(line)
                        }
                    }
                    bufferedReader.close()
                    Log.d("DataHelper", " --读取的结果：${strBuilder.toString().trim()}")
                    return CgGsonUtil.fromJson(strBuilder.toString().trim(), LoginResult::class.java)

                }

            }else {
                // If openInputStream returns null, the InputStreamReader constructor throws, and
                // runCatching turns that into a null result.
                val inputStream =
                    context.contentResolver.openInputStream(uri)
                val inputStreamReader = InputStreamReader(inputStream)
                val bufferedReader = BufferedReader(inputStreamReader)
                val strBuilder= java.lang.StringBuilder()
                var line: String?
                while ((bufferedReader.readLine().also { line=it }) != null) {
                    strBuilder.append(line)
                }
                bufferedReader.close()
                Log.d("DataHelper", " --读取的结果：${strBuilder.toString().trim()}")
                return CgGsonUtil.fromJson(strBuilder.toString().trim(), LoginResult::class.java)
            }
        }
        return null
    }

    /**
     * 在媒体库中按文件名查询配置文件
     * @param context Context
     * @return 配置文件的 Uri，未找到时返回 null
     */
    private fun listFiles(context: Context): Uri? {
        try {
            val columns = arrayOf(
                MediaStore.Audio.AudioColumns._ID,  //音频ID
                MediaStore.Audio.AudioColumns.DISPLAY_NAME,  //音频文件名
                MediaStore.Audio.AudioColumns.DATE_ADDED //加入的日期
            )
            context.run {
                // The match is on the exact display name; with several matching rows, the first
                // one the cursor returns wins, since no sort order is given.
                val cursor = this.contentResolver?.query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    columns,
                    "${MediaStore.Audio.AudioColumns.DISPLAY_NAME}=? ",
                    arrayOf(configName),
                    null
                )
                cursor?.use{
                    val idColumn = it.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns._ID)
                    while (it.moveToNext()) {
                        val id = it.getLong(idColumn)
                        val contentUri: Uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(id.toString()).build()
                        if(contentUri != null) {
                            return contentUri
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * If context or result is null, nothing is written.
     */
    fun updateLoginResult(context: Context?, result: LoginResult?) {
        if(context == null || result == null){
            return
        }
        // The Music file is readable by other apps: it shares the account without its password,
        // which stays in this app's own preferences
        val shared = CgGsonUtil.fromJson(CgGsonUtil.toJson(result), LoginResult::class.java)?.apply { loginPassword = null }
        ThreadSwitchHelper.getInstance().doInBackGround {
            updateOrInsert(context, CgGsonUtil.toJson(shared))
        }
    }

    /**
     * Writes the JSON followed by 200 spaces. It goes through the MediaStore URI when listFiles
     * finds one; otherwise it goes to Music/CgAccountConfig.mp3, and the file is created if it is
     * absent. Errors are logged, not thrown.
     */
    fun updateOrInsert(context: Context,json: String) {
        var outputStream: OutputStream? = null
        var inputStream: InputStream? = null
        val strBuilder = java.lang.StringBuilder()
        strBuilder.append(json)
        // Padding adds exactly 200 characters, so a 300-byte JSON is written as 500 bytes.
        for (i in 0 until 200) {
            strBuilder.append(" ")
        }
        val content = strBuilder.toString()
        val uri = listFiles(context)
        if (uri == null){
            try {
                var accountFile = File(
                    Environment.getExternalStorageDirectory().absolutePath  + File.separator+ "Music"+File.separator +
                            configName
                )

                if (!accountFile.exists()) {
                    accountFile.createNewFile()
                }
                // FileOutputStream truncates the existing file, so a shorter record leaves no old
                // bytes behind.
                outputStream = FileOutputStream(accountFile)
                val bytes = content.toByteArray(StandardCharsets.UTF_8)
                // Content over 1024 bytes is copied in 1024-byte chunks with the same bytes on
                // disk, so 2500 bytes go out as 1024, 1024 and 452.
                if (bytes.size > 1024) {
                    inputStream = ByteArrayInputStream(bytes)
                    val buffer = ByteArray(1024)
                    var len: Int
                    while (inputStream!!.read(buffer).also { len = it } != -1) {
                        outputStream?.write(buffer, 0, len)
                    }
                }else {
                    outputStream!!.write(bytes)
                }

            } catch (e: Exception) {
                Log.d("DataHelper", " --file写入的的结果：$e")
            } finally {
                // The streams are closed here whether or not the write failed; a close error is
                // only printed.
                try {
                    inputStream?.close()
                    outputStream?.flush()
                    outputStream?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }

        // This branch runs only when the MediaStore row was found, so the direct-file branch above
        // was skipped; failures are logged, not thrown.
        if (uri != null) {
            runCatching {
                var result = StringBuilder()
                outputStream = context.contentResolver.openOutputStream(uri)
                outputStream?.write(content.toByteArray(StandardCharsets.UTF_8))
                outputStream?.flush()
                outputStream?.close()
                Log.d("DataHelper", " --写入的结果：$result")
            }.onFailure {
                Log.d("DataHelper", " --写入错误")
            }
        }
    }
}
