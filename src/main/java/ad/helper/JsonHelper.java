package ad.helper;

import java.lang.reflect.Type;

public class JsonHelper {
   public static com.g.a.f_2 gson = new com.g.a.g_2().b();
    /**
     * Any parse failure returns null instead of throwing, so callers must check for null.
     */
    public static <T> T fromJson(String obstr, Class<T> tClass){
        try{
            return gson.i(obstr, tClass);
        }catch (Exception e){
            return null;
        }
    }
    /**
     * Unlike fromJson, failures here propagate to the caller.
     */
    public static <T> T fromJsonType(String obstr, Type tClass){
        return gson.j(obstr, tClass);
    }
    public static String toJson(Object ob){
        return gson.r(ob);
    }
}
