/*
 * Callback that receives a JSONObject; Engine hands it to timers and network tasks.
 */
package com.f.core;

import org.json.JSONObject;

public interface JsonListener {
   void onJsonReady(JSONObject json);
}
