/*
 * Builds an action from a JSON object, choosing the fields to read by its integer type and leaving
 * the rest at Java defaults. Types 4 and 5 hold a nested list of actions built recursively. Types
 * 0 and 1 read a target and duration, type 2 adds angle and loop, and type 3 reads opacity and
 * duration.
 */
package com.f.core;

import org.json.JSONArray;
import org.json.JSONObject;

public class Action {
   public Action[] actions;
   public int angle;
   public int duration;
   public boolean loop;
   public float opacity;
   public float targetX;
   public float targetY;
   public int type;

   public Action(JSONObject json) {
      // A missing "type" reads as 0, so it takes the target-and-duration branch. Any other unknown
      // type sets nothing further.
      this.type = json.optInt("type");
      int actionType = this.type;
      if (actionType != 4 && actionType != 5) {
         if (actionType != 0 && actionType != 1) {
            if (actionType == 2) {
               // A missing coordinate becomes NaN, because optDouble defaults to NaN. A missing
               // int or boolean becomes 0 or false.
               this.targetX = (float)json.optDouble("targetX");
               this.targetY = (float)json.optDouble("targetY");
               this.angle = json.optInt("angle");
               this.duration = json.optInt("duration");
               this.loop = json.optBoolean("loop");
            } else if (actionType == 3) {
               this.opacity = (float)json.optDouble("opacity");
               this.duration = json.optInt("duration");
            }
         } else {
            this.targetX = (float)json.optDouble("targetX");
            this.targetY = (float)json.optDouble("targetY");
            this.duration = json.optInt("duration");
         }
      } else {
         // ScriptBridge puts the built actions; JSON text gives an array of action objects.
         Object nested = json.opt("actions");
         JSONArray list = nested instanceof JSONArray ? (JSONArray)nested : null;
         // A non-array value is cast directly, so it must already be an Action[] or null; any
         // other type throws ClassCastException.
         this.actions = list == null ? (Action[])nested : new Action[list.length()];
         for(int i = 0; list != null && i < list.length(); ++i) {
            JSONObject child = list.optJSONObject(i);
            // Entries that are not objects stay null, so indexes match the JSON array.
            this.actions[i] = child == null ? null : new Action(child);
         }
      }

   }
}
