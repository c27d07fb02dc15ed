package ad.helper;

import java.lang.reflect.Type;

public class JsonHelper {
   public static com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();
    /**
     * Any parse failure returns null instead of throwing, so callers must check for null.
     */
    public static <T> T fromJson(String obstr, Class<T> tClass){
        try{
            return gson.fromJson(obstr, tClass);
        }catch (Exception e){
            return null;
        }
    }
    /**
     * Unlike fromJson, failures here propagate to the caller.
     */
    public static <T> T fromJsonType(String obstr, Type tClass){
        return gson.fromJson(obstr, tClass);
    }
    public static String toJson(Object ob){
        return gson.toJson(ob);
    }
}
