/*
 * Wraps one shared Gson instance for turning objects into JSON and back; fromJson turns any parse
 * failure into null, while fromJsonType lets exceptions reach the caller.
 */
package ad.helper;

import java.lang.reflect.Type;

public class JsonHelper {
   public static com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();
    public static <T> T fromJson(String json, Class<T> tClass){
        try{
            return gson.fromJson(json, tClass);
        }catch (Exception e){
            return null;
        }
    }
    public static <T> T fromJsonType(String json, Type type){
        return gson.fromJson(json, type);
    }
    public static String toJson(Object object){
        return gson.toJson(object);
    }
}
