/*
 * Stores a script function with a boolean and optional JSON data, queued by
 * Engine.addScriptCallback. invoke calls the function with the boolean first and, when data
 * exists, a script object copied from the JSON. It releases the handles it creates afterwards.
 */
package com.f.core;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8Value;

import java.util.Iterator;

import org.json.JSONObject;

public class ScriptCallback {
   private JSONObject data;
   private V8Function function;
   private boolean flag;

   public ScriptCallback(V8Function function, boolean flag, JSONObject data) {
      this.function = function;
      this.flag = flag;
      this.data = data;
   }

   public void invoke(V8 runtime) {
      // With a null function, invoke does nothing.
      if (this.function != null) {
         V8Array args = new V8Array(runtime);
         args.push(this.flag);
         if (this.data != null) {
            V8Object object = new V8Object(runtime);
            Iterator<String> keys = this.data.keys();

            // Copies the JSON values into a script object, keeping their primitive types
            while(keys.hasNext()) {
               String key = keys.next();
               Object value = this.data.opt(key);
               // Longs, nested objects, arrays and JSONObject.NULL fall through to the string
               // branch and arrive as text. For example, a Long 5000000000 becomes "5000000000".
               if (value instanceof Boolean) {
                  object.add(key, this.data.optBoolean(key, false));
               } else if (value instanceof Integer) {
                  object.add(key, this.data.optInt(key, 0));
               } else if (value instanceof Double) {
                  object.add(key, this.data.optDouble(key, 0.0D));
               } else {
                  object.add(key, this.data.optString(key, ""));
               }
            }

            args.push(object);
            // The array holds its own reference to the pushed object, so the local handle can be
            // released at once.
            object.release();
         }

         V8Function callback = this.function;
         // The function is also used as its own receiver. The handles made here, and one the call
         // returns, are released after it.
         Object result = callback.call(callback, args);
         if (result instanceof V8Value) ((V8Value) result).release();
         args.release();
      }

   }
}
