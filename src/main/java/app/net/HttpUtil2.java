/*
 * Sends HTTP requests and downloads files over HttpURLConnection, with settings read from a global
 * config object. The get, post and postForm helpers prefix a path with getBaseUrl and pass it to
 * sendRequest. sendRequest posts onStart to the main thread, runs the exchange on a background
 * task, and posts onSuccess or onFailure back to the main thread. Every connection goes through
 * configureConnection for timeouts, headers and optional custom TLS. encryptParams and buildQuery
 * produce strings that callers can pass as params, and downloadFile stores a response body in the
 * external cache under the name that getCacheFile derives.
 */
package app.net;

import ad.helper.JsonHelper;
import ad.helper.TaskDispatcher;
import app.task.Task;

import android.util.Base64;
import android.util.Log;

import com.velnelia.cgad.CgAdSdk;
import com.velnelia.cgad.util.CgInitContentProvider;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;

import javax.crypto.Cipher;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class HttpUtil2 {

    /**
     * method is matched against getMethodCode and postMethodCode. params becomes the query string
     * for anything other than POST and the request body for POST. isFormData only picks the
     * Content-Type header. The body is parsed into type by JsonHelper, and a null parse result is
     * reported through onFailure rather than onSuccess.
     */
    public static <T> void sendRequest(final int method, final String url, final String params,
                                       final Type type, final ResponseCallback<T> callback,
                                       final boolean isFormData) {
        //打印日志
        Log.d(CgAdSdk.logTag, "url: " + url);
        TaskDispatcher dispatcher = new TaskDispatcher();
        dispatcher.runOnMainThread(new Task() {
            public void run() {
                callback.onStart();
            }
        });
        dispatcher.runInBackground(new Task() {
            public void run() {
                // Lines are appended without separators, so a multi-line body reaches the JSON
                // parser with its line breaks removed.
                StringBuilder response = new StringBuilder();
                HttpURLConnection connection = null;
                try {
                    // 创建url对象
                    URL httpUrl;
                    // '?' is added even when params is empty, and nothing is escaped here, so
                    // params must already be URL-encoded; url "…/list" with params "a=1" gives
                    // "…/list?a=1".
                    if (method != postMethodCode()) {
                        //get请求
                        httpUrl = new URL(url + "?" + params);
                    } else {
                        //post请求
                        httpUrl = new URL(url);
                    }
                    connection = (HttpURLConnection) httpUrl.openConnection();
                    // Timeouts and request properties have to be set before connect(), because
                    // HttpURLConnection rejects header changes once it is connected.
                    configureConnection(connection, isFormData);
                    // doOutput must be true before getOutputStream can be called for the POST
                    // body.
                    connection.setDoOutput(method == postMethodCode());
                    connection.setRequestMethod(method == getMethodCode() ? "GET" : "POST");
                    // 连接
                    connection.connect();
                    if (method == postMethodCode()) {
                        OutputStream out = connection.getOutputStream();
                        OutputStreamWriter writer = new OutputStreamWriter(out, "UTF-8");
                        BufferedWriter buffer = new BufferedWriter(writer);
                        // The body is written as UTF-8 and flushed but not closed; getResponseCode
                        // below completes the request and waits for the answer.
                        buffer.write(params);
                        buffer.flush();
                    }
                    // 读取响应
                    int res = connection.getResponseCode();
                    final T result;
                    // Only an exact 200 counts as success; any other code, even 204, goes to
                    // onFailure with the code in the message.
                    if (res == 200) {        // 正常响应
                        // 从流中读取响应信息
                        InputStream input = connection.getInputStream();
                        InputStreamReader reader = new InputStreamReader(input);
                        BufferedReader buffer = new BufferedReader(reader);
                        String line;
                        while ((line = buffer.readLine()) != null) {
                            // 处理每行的数据
                            response.append(line);
                        }
                        // result is final so the main-thread task below can capture it.
                        result = JsonHelper.fromJsonType(response.toString(), type);
                        dispatcher.runOnMainThread(new Task() {
                            @Override
                            public void run() {
                                if (result == null) {
                                    callback.onFailure(new Exception("结果为空"));
                                } else {
                                    callback.onSuccess(result);
                                }
                            }
                        });
                    } else {
                        connection.disconnect();
                        dispatcher.runOnMainThread(new Task() {
                            @Override
                            public void run() {
                                callback.onFailure(new Exception("错误响应:" + res));
                            }
                        });
                    }
                } catch (final Exception e) {
                    Log.e("net error", "网络请求错误");
                    dispatcher.runOnMainThread(new Task() {
                        @Override
                        public void run() {
                            callback.onFailure(e);
                        }
                    });
                } finally {
                    // Runs on every path, including after the error branch has already
                    // disconnected.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });
    }


    /**
     * Takes the text after the last separator, or the whole string if there is none; "/img/a.png"
     * gives "a.png". Returns null only if building the File throws.
     */
    public static File getCacheFile(String url) {
        File file = null;
        try {
            String name = url.substring(url.lastIndexOf(File.separatorChar) + 1);
            file = new File(CgInitContentProvider.appContext.getExternalCacheDir(), name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * The two codes are only compared with each other and with sendRequest's method argument, so
     * callers should pass these methods rather than literals.
     */
    public static int getMethodCode() {
        return 0x11;
    }

    public static int postMethodCode() {
        return 0x12;
    }

    /**
     * Runs on a plain new thread, not the dispatcher, and reports no result or error to the
     * caller.
     */
    public static void downloadFile(final String urlStr, final boolean cache) {
        new Thread() {
            @Override
            public void run() {

                HttpURLConnection conn = null;
                InputStream inStream = null;
                FileOutputStream fs = null;
                BufferedInputStream bis = null;
                File file = null;
                try {
                    URL url = new URL(urlStr);
                    conn = (HttpURLConnection) url.openConnection();
                    configureConnection(conn, true);
                    // Replaces the useCaches=false that configureConnection just set, so the cache
                    // flag decides.
                    conn.setUseCaches(cache);
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("Charset", "utf-8");
                    conn.connect();
                    // The name comes from the URL's path part, and getFile keeps any query string.
                    // Two URLs that end in the same segment write to the same file.
                    file = getCacheFile(conn.getURL().getFile());
                    if (file == null) {
                        return;
                    }
                    File parent = file.getParentFile();
                    // When the directory holds more than 20 entries, the first ten in listFiles
                    // order are deleted before the download, so 25 files leave 15. listFiles gives
                    // no defined order, so the ten removed need not be the oldest.
                    if (parent != null && parent.exists()) {
                        File[] files = parent.listFiles();
                        if (files != null && files.length > 20) {
                            for (int i = 0; i < 10; i++) {
                                File f = files[i];
                                if (f != null && f.exists()) {
                                    f.delete();
                                }
                            }
                        }
                    }
                    // The target file is created only for a 200 answer; a read that fails midway
                    // deletes it, so no empty or partial file stays under the name.
                    int res = conn.getResponseCode();
                    conn.getHeaderFields();
                    if (res == 200) {
                        fs = new FileOutputStream(file);
                        inStream = conn.getInputStream();
                        conn.getContentLength();
                        bis = new BufferedInputStream(inStream);
                        byte[] buffer = new byte[1024];
                        int len;
                        // Copies in 1 KB chunks until read returns -1 at end of stream.
                        while ((len = bis.read(buffer)) != -1) {
                            fs.write(buffer, 0, len);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A non-null fs means the target was opened for writing, so only then is it
                    // removed.
                    if (fs != null) {
                        file.delete();
                    }
                } finally {
                    try {
                        if (fs != null) {
                            fs.close();
                        }
                        if (inStream != null) {
                            inStream.close();
                        }
                        if (bis != null) {
                            bis.close();
                        }
                        if (conn != null) {
                            conn.disconnect();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }


    /**
     * Connect timeout is 15 s and read timeout 8 s. Content-Type is form-encoded or JSON.
     */
    public static void configureConnection(HttpURLConnection connection, boolean isFormData) {
        connection.setReadTimeout(8000);
        connection.setConnectTimeout(15000);
        connection.setDoInput(true);
        connection.setUseCaches(false);
        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("Accept-Charset", "UTF-8");
        String contentType = isFormData
                ? "application/x-www-form-urlencoded"
                : "application/json;charset=UTF-8";
        connection.setRequestProperty("Content-Type", contentType);

        // Custom TLS is applied only when a config exists, the connection is HTTPS, and both the
        // verifier and the factory are set. Otherwise the platform defaults stay.
        if (CgAdSdk.getInstance().getConfig() != null) {
            HostnameVerifier hostnameVerifier = CgAdSdk.getInstance().getConfig().getHostnameVerifier();
            SSLSocketFactory sslSocketFactory = CgAdSdk.getInstance().getConfig().getSslSocketFactory();

            if (connection instanceof HttpsURLConnection && hostnameVerifier != null && sslSocketFactory != null) {
                HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
                httpsConnection.setHostnameVerifier(hostnameVerifier);
                httpsConnection.setSSLSocketFactory(sslSocketFactory);
            }
        }
    }

    public static String getBaseUrl() {
        String baseUrl = CgAdSdk.getInstance().getConfig().getBaseUrl();
        if (baseUrl != null && !baseUrl.isEmpty()) {
            return baseUrl;
        }
        String env = CgAdSdk.getInstance().getConfig().getEnv();
        return "https://" + ((env == null || env.isEmpty()) ? "" : (env + "-")) +
                "api.adserver.example/ad/";
    }

    public static <T> void postForm(String path, String params, Type type, ResponseCallback<T> callback) {
        sendRequest(postMethodCode(), getBaseUrl() + path, params, type, callback, true);
    }

    public static <T> void post(String path, String params, Type type, ResponseCallback<T> callback) {
        sendRequest(postMethodCode(), getBaseUrl() + path, params, type, callback, false);
    }

    /**
     * GET still passes isFormData=true, which only sets the form Content-Type header; params
     * travel in the query string.
     */
    public static <T> void get(String path, String params, Type type, ResponseCallback<T> callback) {
        sendRequest(getMethodCode(), getBaseUrl() + path, params, type, callback, true);
    }

    /**
     * Reads the config's public key as Base64 of an X.509-encoded RSA key and encrypts the
     * object's JSON with PKCS#1 padding. Returns null if any step throws.
     */
    public static <T> String encryptParams(T params) {
        try {
            //取出publicKey
            String publicKey = CgAdSdk.getInstance().getConfig().getPublicKey();
            byte[] keyBytes = Base64.decode(publicKey, Base64.DEFAULT);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicK = keyFactory.generatePublic(keySpec);

            //加密
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicK);
            //json序列化对象
            String json = JsonHelper.toJson(params);
            Log.v(CgAdSdk.logTag, "uploadJson: " + json);
            //分段加密
            byte[] data = json.getBytes("UTF-8");
            int blockSize = 117; //每段最大加密大小是117
            // The chunk count is the ceiling of length/117 and is used only to size the output
            // buffer; 300 bytes gives 2 full chunks plus a remainder of 66, so 3 chunks.
            int numElements = data.length / blockSize;
            if (data.length % blockSize != 0) {
                numElements++;
            }
            byte[] ret;
            ByteArrayOutputStream out = new ByteArrayOutputStream(numElements * blockSize);
            for (int i = 0, curLength; i < data.length; i += blockSize) {
                curLength = ((data.length - i) > blockSize) ? blockSize : (data.length - i);
                // Each chunk is encrypted as its own RSA block, and each block's output is as long
                // as the key modulus. The receiver has to split the joined bytes at that length
                // and decrypt each piece.
                byte[] doFinal = cipher.doFinal(data, i, curLength);
                out.write(doFinal);
            }
            ret = out.toByteArray();
            out.close();
            // Base64.DEFAULT wraps lines with newline characters, so the encoded text can contain
            // line breaks before URL encoding.
            String encryptJson = Base64.encodeToString(ret, Base64.DEFAULT);
            //对进行URLEncode编码
            encryptJson = URLEncoder.encode(encryptJson);
            return encryptJson;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(CgAdSdk.logTag, "param encrypt fail." + e.toString());
        }
        return null;
    }


    /**
     * Joins entries as key=value with '&' in the map's iteration order; {a=1, b=2} gives
     * "a=1&b=2". Keys and values are not escaped, a null value is written as "null", and an empty
     * map gives "".
     */
    public static String buildQuery(Map<String, String> map) {
        StringBuilder sb = new StringBuilder();
        for (String key : map.keySet()) {
            if (sb.length() != 0) {
                sb.append("&");
            }
            sb.append(key);
            sb.append("=");
            sb.append(map.get(key));
        }
        return sb.toString();
    }
}
