/*
 * Holds the runtime's global state in static fields. This covers the design and screen sizes with
 * the derived scale and centring offsets, the sorted sprite list, default fonts, script callbacks
 * and queues of pending timers, network tasks, touches, saves and players. Its methods add to
 * these lists or forward to the shared ElementList. Apart from runFrameCallback, none of them runs
 * anything. reset empties the per-run queues and callbacks, and setSize and resizeScreen recompute
 * scale through computeScale.
 */
package com.f.core;

import android.content.Context;

import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.f.a.anim.SpriteNode;
import com.f.a.font.BitmapFont;
import com.f.a.font.Resource;
import com.f.a.font.TypefaceFont;
import com.media.player.AudioPlayer;
import com.network.CallbackTask;
import com.engine.runtime.network.FileUploadTask;
import com.network.PreloadTask;
import com.network.RequestTask;
import com.f.a.storage.AsyncSaver;
import com.f.a.storage.TimedCallback;
import com.f.a.touch.PendingTouchCall;
import com.engine.core.render.GameView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class Engine {
   public static List<Resource> loadingFonts = new ArrayList<>();
   public static BitmapFont defaultBitmapFont;
   public static TypefaceFont defaultTypefaceFont = new TypefaceFont();

   public enum EffectType {
      NONE,
      BLUR,
      PAGE_FOLD,
      PAGE_CYLINDER,
      PAGE_CONE,
      PALPITATION,
      DRUG,
      SHAKE,
      MOSAIC,
      GLITCH,
      GRAY,
      SCALE,
      WAVE,
      TWIRL,
      LIQUID,
      HUE,
      ERASE,
      BLEND,
      COLOR,
   }

   public enum BlendMode {
      BLEND_NORMAL,
      BLEND_MULTIPLY,
      BLEND_SCREEN,
      BLEND_LIGHTEN,
      BLEND_SUBTRACT,
      BLEND_COLOR,
      BLEND_SATURATION,
   }

   /**
    * The design size is the coordinate space content is laid out in.
    */
   public static int designWidth;
   public static int designHeight;
   /**
    * These hold the size last given to setSize. They start at 1, so computeScale never divides by
    * zero before that call.
    */
   public static int scaledWidth = 1;
   public static int scaledHeight = 1;
   public static float scale = 1.0F;
   public static int offsetX;
   public static int offsetY;
   public static boolean isPackageInAssets;
   public static int frameRate = 60;
   public static boolean isExiting;
   public static boolean isShutDown;
   public static boolean isPressedShown;
   public static V8Function visibleChangeCallback = null;
   private static V8Function frameCallback = null;
   /**
    * These queues are filled by the add and queue methods below. reset empties all of them except
    * pendingSaves.
    */
   public static List<ScriptCallback> scriptCallbacks = new ArrayList<>();
   public static List<PendingTouchCall> pendingTouchCalls = new ArrayList<>();
   public static List<SpriteNode> idleSprites = new ArrayList<>();
   public static List<SpriteNode> destroyedSprites = new ArrayList<>();
   public static List<CallbackTask> nativeTasks = new ArrayList<>();
   public static List<TimedCallback> timers = new ArrayList<>();
   public static List<TimedCallback> cancelledTimers = new ArrayList<>();
   public static List<AudioPlayer> audioPlayers = new ArrayList<>();
   public static List<AsyncSaver> pendingSaves = new ArrayList<>();
   /**
    * All sprites ordered by zOrder. reset does not clear it.
    */
   public static ElementList layers = new ElementList();
   public static boolean useWallClock = false;
   public static boolean isStarted = false;
   public static String dataDir = "";
   public static String cacheDir = "";
   public static String saveDir = "";
   public static Context context = null;
   public static GameView gameView = null;
   public static int touchCount = 0;
   public static boolean interceptHttp = false;
   public static boolean queueTouches = false;
   public static boolean queueSaves = false;
   public static boolean isDebuggerOpen = false;
   public static V8Array jsArgs = null;
   public static int pauseRequest = 0;
   public static int pauseCount = 0;

   /**
    * Listeners are cleared before the sprite is queued. The sprite stays in layers.
    */
   public static void addDestroyedSprite(SpriteNode sprite) {
      sprite.clearListeners();
      Engine.destroyedSprites.add(sprite);
   }

   public static void addLayerSprite(SpriteNode sprite) {
      Engine.layers.addSorted(sprite);
   }

   public static void addAudioPlayer(AudioPlayer player) {
      if (!Engine.audioPlayers.contains(player)) {
         Engine.audioPlayers.add(player);
      }

   }

   /**
    * This only records the call; ScriptCallback.invoke performs it.
    */
   public static void addScriptCallback(V8Function function, boolean flag, JSONObject data) {
      Engine.scriptCallbacks.add(new ScriptCallback(function, flag, data));
   }

   /**
    * Catching Throwable also covers OutOfMemoryError and a negative size. Both print the trace and
    * return null, so callers must check for null.
    */
   public static byte[] allocateBytes(int size) {
      byte[] bytes = null;
      try {
         bytes = new byte[size];
      } catch (Throwable error) {
         error.printStackTrace();
      }

      return bytes;
   }

   public static TimedCallback createTimer(JsonListener listener, int delay, int period) {
      TimedCallback timer = new TimedCallback(listener, delay, period);
      // Registering here is what lets cancelTimer accept this timer.
      Engine.timers.add(timer);
      return timer;
   }

   public static int getSpriteCount() {
      return Engine.layers.size();
   }

   // Returns the printed stack trace, or an empty string if it could not be captured
   public static String getStackTraceText(Throwable error) {
      ByteArrayOutputStream output = null;
      PrintStream printer = null;

      // A failure while creating the streams or printing breaks out of this block. The fallback
      // below then prints the trace to standard error, closes whatever was opened and returns the
      // empty string.
      failed: {
         try {
            output = new ByteArrayOutputStream();
         } catch (Throwable ignored) {
            break failed;
         }

         String text;
         try {
            printer = new PrintStream(output);
            error.printStackTrace(printer);
            text = output.toString();
         } catch (Throwable ignored) {
            break failed;
         }

         try {
            output.close();
         } catch (Throwable closeError) {
            closeError.printStackTrace();
         }

         try {
            printer.close();
         } catch (Throwable closeError) {
            closeError.printStackTrace();
         }

         return text;
      }

      try {
         error.printStackTrace();
      } finally {
         if (output != null) {
            try {
               output.close();
            } catch (Throwable closeError) {
               closeError.printStackTrace();
            }
         }

         if (printer != null) {
            try {
               printer.close();
            } catch (Throwable closeError) {
               closeError.printStackTrace();
            }
         }

      }

      return "";
   }

   public static void cancelTimer(TimedCallback timer) {
      // Accepts only registered timers, and queues each at most once.
      if (Engine.timers.contains(timer) && !Engine.cancelledTimers.contains(timer)) {
         // The timer stays in timers; it is only also listed in cancelledTimers.
         Engine.cancelledTimers.add(timer);
      }

   }

   public static void moveSprite(SpriteNode sprite, int zOrder) {
      Engine.layers.moveToLayer(sprite, zOrder);
   }

   public static void queueUpload(String url, String path, JsonListener listener, HashMap<String, String> headers) {
      // Network work is only queued here as task objects in nativeTasks. Nothing in this class
      // starts them.
      Engine.nativeTasks.add(new FileUploadTask(url, path, listener, headers));
   }

   public static void queueRequest(String url, int method, int responseType, JsonListener listener, Object body, HashMap<String, String> headers, boolean useCache) {
      Engine.nativeTasks.add(new RequestTask(url, method, responseType, listener, body, headers, useCache));
   }

   public static void queuePreload(String[] urls, JsonListener listener, int cacheMode) {
      // This overload passes false for the cache flag.
      Engine.nativeTasks.add(new PreloadTask(urls, listener, false, cacheMode));
   }

   public static void queuePreload(String[] urls, JsonListener listener, boolean cacheFlag, int cacheMode) {
      Engine.nativeTasks.add(new PreloadTask(urls, listener, cacheFlag, cacheMode));
   }

   public static void removeSprite(SpriteNode sprite) {
      Engine.layers.removeFromList(sprite);
   }

   // The default fonts are passed on as null
   public static void setFontForAll(Resource font) {
      // The match is by reference, so only these exact instances become null.
      if (font == Engine.defaultBitmapFont || font == Engine.defaultTypefaceFont) {
         font = null;
      }

      Engine.layers.setFontForAll(font);
   }

   /**
    * Besides the callbacks and queues, reset zeroes the pause counters. It leaves layers,
    * pendingSaves, sizes, directories, context and flags unchanged.
    */
   public static void reset() {
      setFrameCallback((V8Function)null);
      setVisibleChangeCallback((V8Function)null);
      // Queued callbacks hold functions of the runtime being replaced.
      Engine.scriptCallbacks.clear();
      // Loading fonts are unloaded before the list is emptied.
      if (Engine.loadingFonts != null) {
         for(int index = 0; index < Engine.loadingFonts.size(); index++) {
            Engine.loadingFonts.get(index).unload();
         }

         Engine.loadingFonts.clear();
      }

      Engine.pendingTouchCalls.clear();
      Engine.idleSprites.clear();
      Engine.destroyedSprites.clear();
      Engine.nativeTasks.clear();
      Engine.timers.clear();
      Engine.cancelledTimers.clear();
      Engine.audioPlayers.clear();
      Engine.pauseRequest = 0;
      Engine.pauseCount = 0;
   }

   public static void resizeScreen(int width, int height) {
      // The old scaled size is reused. Sprites are marked dirty only when the design size really
      // changed, while setDesignSize stores a new size without rescaling or marking.
      boolean changed = !(Engine.designWidth == width && Engine.designHeight == height);

      Engine.designWidth = width;
      Engine.designHeight = height;
      computeScale(Engine.scaledWidth, Engine.scaledHeight);
      if (changed) {
         Engine.layers.markAllDirty();
      }

   }

   public static void runFrameCallback() {
      // Does nothing until a frame callback is set. The function is its own receiver and gets the
      // shared jsArgs, which start as null.
      V8Function callback = Engine.frameCallback;
      if (callback != null) {
         callback.call(callback, Engine.jsArgs);
      }

   }

   public static void setDesignSize(int width, int height) {
      Engine.designWidth = width;
      Engine.designHeight = height;
   }

   public static void setFrameCallback(V8Function callback) {
      Engine.frameCallback = callback;
   }

   public static void setVisibleChangeCallback(V8Function callback) {
      Engine.visibleChangeCallback = callback;
   }

   public static void setSize(int width, int height) {
      computeScale(width, height);
   }

   // Fits the scaled size into the design size and centres it
   private static void computeScale(int width, int height) {
      Engine.scaledWidth = width;
      Engine.scaledHeight = height;
      float widthScale = Engine.designWidth * 1.0F / width;
      float heightScale = Engine.designHeight * 1.0F / height;
      if (!(widthScale < heightScale)) {
         widthScale = heightScale;
      }

      Engine.scale = widthScale;
      // The cast applies to the difference before the integer division by 2.
      Engine.offsetX = (int)(Engine.designWidth - Engine.scaledWidth * widthScale) / 2;
      Engine.offsetY = (int)(Engine.designHeight - Engine.scaledHeight * widthScale) / 2;
   }
}
