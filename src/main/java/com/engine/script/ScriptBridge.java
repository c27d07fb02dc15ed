package com.engine.script;

import android.graphics.Bitmap;

import com.eclipsesource.v8.JavaCallback;
import com.eclipsesource.v8.JavaVoidCallback;
import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8ArrayBuffer;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.f.a.anim.AnimatedSprite;
import com.f.a.anim.BufferedSprite;
import com.f.a.anim.CachedGroup;
import com.f.a.anim.ContainerNode;
import com.f.a.anim.NamedTextureSprite;
import com.f.a.anim.ImageSpriteNode;
import com.f.a.anim.ParticleSystem;
import com.f.a.anim.SizedGroup;
import com.f.a.anim.SpriteNode;
import com.f.a.anim.TextNode;
import com.f.a.anim.TexturedSprite;
import com.f.a.font.BitmapFont;
import com.f.a.font.Glyph;
import com.f.a.font.Resource;
import com.f.a.font.TypefaceFont;
import com.f.a.storage.AsyncSaver;
import com.f.a.storage.FileCache;
import com.f.a.storage.GlRenderer;
import com.f.a.storage.TimedCallback;
import com.media.player.AudioPlayer;
import com.media.player.VideoPlayer;
import com.f.a.model.Bounds;
import com.f.a.model.Effect;
import com.f.a.model.Frame;
import com.network.HttpClient;
import com.f.core.Action;
import com.f.core.Engine;
import com.f.core.JsonListener;
import com.f.a.touch.TouchType;
import com.engine.core.render.GameView;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScriptBridge {
    /**
     * Shared instance, created by the first getInstance call. release sets it back to null, so a
     * later getInstance builds a fresh bridge with an empty handle map and no callbacks built,
     * which needs initialize again before scripts can reach it.
     */
    private static ScriptBridge instance;

    // canvas
    private JavaVoidCallback openDebuggerCallback;
    /**
     * The callback fields below are built in the init*Callbacks methods and bound to script names
     * in registerCallbacks. JavaCallback fields hand a value back to the script; JavaVoidCallback
     * fields return nothing.
     */
    private JavaVoidCallback setFpsCallback;
    private JavaVoidCallback globalUpdateCallback;
    private JavaCallback getCanvasCallback;
    private JavaCallback setCanvasCallback;
    private JavaCallback setBitmapFontCallback;
    private JavaCallback getCaptureCallback;
    private JavaVoidCallback switchFontCallback;

    // elements
    private JavaCallback createAnimationCallback;
    private JavaCallback createColorCallback;
    private JavaCallback createSpriteCallback;
    private JavaCallback createTextureCallback;
    private JavaCallback createButtonCallback;
    private JavaCallback createGraphicCallback;
    private JavaCallback createWeatherCallback;
    private JavaCallback createTextCallback;
    private JavaCallback createContainerCallback;
    private JavaCallback showContainerCallback;
    private JavaCallback createActionCallback;
    private JavaVoidCallback addElementCallback;
    private JavaVoidCallback setElementIndexCallback;
    private JavaVoidCallback removeElementCallback;
    private JavaVoidCallback destroyElementCallback;
    private JavaCallback getElementCountCallback;
    private JavaVoidCallback resetElementCallback;
    private JavaVoidCallback setPositionCallback;
    private JavaVoidCallback setRotateCallback;
    private JavaVoidCallback setTextColorCallback;
    private JavaVoidCallback setElementClipCallback;
    private JavaVoidCallback resetElementClipCallback;
    private JavaVoidCallback setElementMirrorTypeCallback;
    private JavaVoidCallback setElementAnchorCallback;
    private JavaVoidCallback setElementVisibleCallback;
    private JavaVoidCallback setContainerOffsetCallback;
    private JavaVoidCallback setElementSizeCallback;
    private JavaVoidCallback setElementScaleCallback;
    private JavaVoidCallback setElementOpacityCallback;
    private JavaVoidCallback setTextStyleCallback;
    private JavaVoidCallback setTextFontCallback;
    private JavaVoidCallback setTextFontSizeCallback;
    private JavaCallback getElementPosXCallback;
    private JavaCallback getElementPosYCallback;
    private JavaCallback getElementWidthCallback;
    private JavaCallback getElementHeightCallback;
    private JavaCallback getElementCurWidthCallback;
    private JavaCallback getElementCurHeightCallback;
    private JavaCallback getTextSizeCallback;
    private JavaCallback getContainerSizeCallback;
    private JavaVoidCallback ninePartDivideCallback;
    private JavaVoidCallback runActionCallback;
    private JavaVoidCallback stopElementActionCallback;
    private JavaVoidCallback setTransparencyFilteringCallback;
    private JavaVoidCallback setMaskCallback;
    private JavaVoidCallback setElementMouseEnableCallback;
    private JavaVoidCallback setElementBlockTouchCallback;
    private JavaVoidCallback setAnimationPlayCallback;
    private JavaVoidCallback setElementViewportCallback;
    private JavaVoidCallback setElementListInfoCallback;

    // touch
    private JavaVoidCallback addClickCallback;
    private JavaVoidCallback addTouchDownCallback;
    private JavaVoidCallback addTouchUpCallback;
    private JavaVoidCallback addTouchCancelCallback;
    private JavaVoidCallback addTouchMoveCallback;
    private JavaVoidCallback addTouchEnterCallback;
    private JavaVoidCallback removeClickCallback;
    private JavaVoidCallback removeTouchDownCallback;
    private JavaVoidCallback removeTouchUpCallback;
    private JavaVoidCallback removeTouchCancelCallback;
    private JavaVoidCallback removeTouchMoveCallback;
    private JavaVoidCallback removeTouchEnterCallback;

    // storage
    private JavaVoidCallback clearStorageCallback;
    private JavaVoidCallback setStorageCallback;
    private JavaVoidCallback getStorageCallback;
    private JavaVoidCallback removeStorageCallback;
    private JavaVoidCallback getStorageInfoCallback;

    // network
    private JavaVoidCallback requestCallback;
    private JavaVoidCallback uploadImageCallback;

    // media
    private JavaCallback createAudioCallback;
    private JavaVoidCallback playAudioCallback;
    private JavaVoidCallback resumeAudioCallback;
    private JavaVoidCallback pauseAudioCallback;
    private JavaVoidCallback stopAudioCallback;
    private JavaVoidCallback setAudioVolumeCallback;
    private JavaCallback createVideoCallback;
    private JavaVoidCallback playVideoCallback;
    private JavaCallback videoFinishCallback;

    // timers
    private JavaCallback setTimeoutCallback;
    private JavaCallback setIntervalCallback;
    private JavaVoidCallback clearTimerCallback;

    // platform
    private JavaVoidCallback logCallback;
    private JavaVoidCallback alertCallback;
    private JavaVoidCallback addUploadLogCallback;
    private JavaVoidCallback preloadCallback;
    private JavaVoidCallback setVisibleChangeListenerCallback;
    private JavaCallback localToGlobalCallback;
    private JavaVoidCallback openWebViewCallback;
    private JavaVoidCallback manualGcCallback;
    private JavaVoidCallback shareCallback;
    private JavaVoidCallback openShareMenuCallback;
    private JavaCallback showAdVideoCallback;
    private JavaVoidCallback recorderCallback;
    private JavaVoidCallback getCurrencyCallback;
    private JavaVoidCallback rechargeCallback;
    private JavaVoidCallback loginCallback;
    private JavaCallback isLoginCallback;
    private JavaVoidCallback checkSessionCallback;
    private JavaVoidCallback payMoneyCallback;
    private JavaCallback getUserDataCallback;
    private JavaCallback getGameInfoCallback;
    private JavaCallback getHttpProtocolCallback;
    private JavaVoidCallback exitCallback;
    private JavaVoidCallback openMenuCallback;
    private JavaCallback getScreenStateCallback;
    private JavaVoidCallback exitOrFullScreenCallback;
    private JavaCallback checkSrcPreloadedCallback;
    private JavaVoidCallback collectCallback;
    private JavaVoidCallback sendMessageCallback;
    private JavaVoidCallback callInputCallback;
    private JavaCallback getSignCallback;

    /**
     * Runtime passed to initialize. Within this class only registerCallbacks reads it, to bind the
     * script names; callbacks that need a runtime for new script values take it from the receiver
     * or from a script function instead.
     */
    private V8 runtime;
    // script-visible objects keyed by the handle returned to the script
    private HashMap<Integer, Object> elements = new HashMap<>();
    /**
     * Next handle to hand out. registerElement returns it and adds one, so handles start at 0 and
     * grow by one per registration. Removing a handle does not free its number for reuse; only
     * clear resets the counter to 0.
     */
    private int nextId = 0;
    /**
     * Raw value most recently read by any read* helper or by copyStringMap. readString,
     * readStringProperty and copyStringMap format numbers from it right after assigning it, so at
     * that point it holds the value just read.
     */
    private Object lastValue = null;
    /**
     * Platform session set through setSession; null until then and again after clear. Callbacks
     * that need it check for null first and then do nothing or return an empty or fixed result.
     */
    private Session session = null;

    private ScriptBridge() {}

    /**
     * Removal passes only the touch type and the function to removeListener. A handle that is
     * missing or not a SpriteNode leaves everything unchanged.
     */
    private void removeTouchDownListener(int id, V8Function function, V8Array data, V8Object options) {
        Object element = elements.get(id);
        if (!(element instanceof SpriteNode)) {
            return;
        }
        ((SpriteNode) element).removeListener(TouchType.touchDown, function);
    }

    /**
     * Wraps a script function in a listener for Engine.createTimer. The listener ignores its
     * result object and calls the function with the shared Engine.jsArgs array. setTimeout passes
     * interval -1 with its delay, setInterval passes delay 0 with its interval, and the returned
     * TimedCallback is what gets registered as the script's timer handle.
     */
    private TimedCallback createTimer(V8Function function, int delay, int interval) {
        return Engine.createTimer(new JsonListener() {
            @Override
            public void onJsonReady(JSONObject result) {
                function.call(function, Engine.jsArgs);
            }
        }, delay, interval);
    }

    private void removeTouchMoveListener(int id, V8Function function, V8Array data, V8Object options) {
        Object element = elements.get(id);
        if (!(element instanceof SpriteNode)) {
            return;
        }
        ((SpriteNode) element).removeListener(TouchType.touchMove, function);
    }

    private void removeTouchUpListener(int id, V8Function function, V8Array data, V8Object options) {
        Object element = elements.get(id);
        if (!(element instanceof SpriteNode)) {
            return;
        }
        ((SpriteNode) element).removeListener(TouchType.touchUp, function);
    }

    /**
     * Copies a script array into a JSONArray. Integer, Long, Double, String and Boolean values are
     * kept as they are, nested arrays and objects are converted recursively, and values of any
     * other kind are skipped. An element whose conversion throws is printed and skipped as well,
     * so the result can be shorter than the source and later items move down; a three-item source
     * whose middle item is skipped yields a two-item array.
     */
    private JSONArray toJsonArray(V8Array array) {
        JSONArray result = new JSONArray();
        int length = array.length();
        for (int i = 0; i < length; i++) {
            try {
                Object value = array.get(i);
                if (!(value instanceof Integer) && !(value instanceof Long) && !(value instanceof Double)
                        && !(value instanceof String) && !(value instanceof Boolean)) {
                    // V8Array is tested before V8Object because in J2V8 an array is also a
                    // V8Object and would otherwise be copied as a keyed object.
                    if (value instanceof V8Array) {
                        value = toJsonArray((V8Array) value);
                    } else {
                        if (!(value instanceof V8Object)) {
                            continue;
                        }
                        value = toJsonObject((V8Object) value);
                    }
                }
                result.put(value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Sends a script request and routes the reply back to the script function. isPost is 1 when
     * the method contains "post" in any letter case, for example "Post", and 0 otherwise. dataType
     * "text" or "json", in any case, select a text or JSON reply; every other value, the empty
     * string included, selects a binary download.
     */
    private void request(String url, String method, String dataType, V8Function callback, V8Object body,
            HashMap<String, String> headers, boolean useCache) {
        int isPost = method.toLowerCase().contains("post") ? 1 : 0;
        // 0: binary, 1: text, 2: json
        int type;
        if (dataType.toLowerCase().equals("text")) {
            type = 1;
        } else if (dataType.toLowerCase().equals("json")) {
            type = 2;
        } else {
            type = 0;
        }
        int resultType = type;
        JsonListener listener = new JsonListener() {
            @Override
            public void onJsonReady(JSONObject response) {
                // No script callback runs while Engine.isExiting is set (initialize clears the flag
                // after the methods are registered) or when the script passed no function.
                if (Engine.isExiting || callback == null) {
                    return;
                }
                // A text reply expects data to be a String and a JSON reply a JSONObject, which
                // pushJsonObject copies key by key into a new script object in the callback's
                // runtime.
                int status = response.optInt("status");
                Object data = response.opt("data");
                V8 callbackRuntime = callback.getRuntime();
                V8Array args = new V8Array(callbackRuntime);
                // The script function receives two arguments in every branch: first a status, then
                // the text, a script object, or an ArrayBuffer.
                if (resultType == 1) {
                    args.push(status);
                    args.push((String) data);
                } else if (resultType == 2) {
                    JSONObject json = (JSONObject) data;
                    V8Object jsObject = new V8Object(callbackRuntime);
                    pushJsonObject(jsObject, json);
                    args.push(status);
                    args.push(jsObject);
                } else {
                    // For binary replies the status is not taken from the response. The bytes are
                    // read back from FileCache under the url, giving status 200 with their
                    // contents, or status -1 with an empty buffer when nothing is found.
                    byte[] bytes = FileCache.getInstance().readBytes(url);
                    V8ArrayBuffer buffer;
                    if (bytes != null) {
                        args.push(200);
                        // The ArrayBuffer wraps a direct buffer in native byte order. put leaves
                        // the position at the end of the data, so it is reset to 0 before the
                        // buffer is handed to the script.
                        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(bytes.length);
                        byteBuffer.order(ByteOrder.nativeOrder());
                        byteBuffer.put(bytes);
                        ((Buffer) byteBuffer).position(0);
                        buffer = new V8ArrayBuffer(callbackRuntime, byteBuffer);
                    } else {
                        args.push(-1);
                        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(0);
                        byteBuffer.order(ByteOrder.nativeOrder());
                        buffer = new V8ArrayBuffer(callbackRuntime, byteBuffer);
                    }
                    args.push(buffer);
                }
                callback.call(callback, args);
            }
        };
        // A script array body is sent as its comma-joined text inside brackets, so [1,2,3] becomes
        // the string "[1,2,3]". Any other body, null included, becomes a string map built by
        // copyStringMap, which stays empty when the body is null or undefined.
        Object params;
        // readObject also returns V8Array values, since an array is a V8Object, so this check sees
        // array bodies passed by the script.
        if (body instanceof V8Array) {
            params = "[" + ((V8Array) body).toString() + "]";
        } else {
            HashMap<String, String> bodyMap = new HashMap<>();
            params = bodyMap;
            copyStringMap(bodyMap, body);
        }
        // Binary requests skip Engine.queueRequest. The url is fetched into the file cache, and the
        // listener then reads the bytes back from FileCache under the same url.
        if (type == 0) {
            Engine.queuePreload(new String[]{url}, listener, true, 1);
        } else {
            Engine.queueRequest(url, isPost, type, listener, params, headers, useCache);
        }
    }

    /**
     * Same conversion as toJsonArray, applied to the keys of a script object: primitives are kept,
     * nested arrays and objects are converted recursively, and keys holding any other kind of
     * value, or whose conversion throws, are left out of the result.
     */
    private JSONObject toJsonObject(V8Object object) {
        JSONObject result = new JSONObject();
        String[] keys = object.getKeys();
        for (int i = 0; i < keys.length; i++) {
            try {
                String key = keys[i];
                Object value = object.get(key);
                if (!(value instanceof Integer) && !(value instanceof Long) && !(value instanceof Double)
                        && !(value instanceof String) && !(value instanceof Boolean)) {
                    if (value instanceof V8Array) {
                        value = toJsonArray((V8Array) value);
                    } else {
                        if (!(value instanceof V8Object)) {
                            continue;
                        }
                        value = toJsonObject((V8Object) value);
                    }
                }
                result.put(key, value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Changes an existing element's main content with one value whose meaning depends on the
     * element's type. The instanceof tests run in the order written and the first match wins; a
     * missing handle or a type not listed changes nothing.
     */
    private void resetElement(int id, Object value) {
        Object element = elements.get(id);
        if (element == null) {
            return;
        }
        if (element instanceof ImageSpriteNode) {
            String first = "";
            String second;
            String third;
            // An array gives up to three strings for the button, with "" for any position it
            // lacks, so ["a.png"] sets ("a.png", "", ""). A value that is not an array resets all
            // three to "".
            if (value instanceof V8Array) {
                V8Array array = (V8Array) value;
                int length = array.length();
                first = length > 0 ? readString(array, 0) : "";
                second = length > 1 ? readString(array, 1) : "";
                third = length > 2 ? readString(array, 2) : "";
            } else {
                second = "";
                third = "";
            }
            ((ImageSpriteNode) element).setImagesAndText(first, second, third);
        } else if (element instanceof NamedTextureSprite) {
            // A non-string value clears the texture name to "" instead of leaving the old one in
            // place.
            String path = value instanceof String ? (String) value : "";
            ((NamedTextureSprite) element).setTextureName(path);
        } else if (element instanceof TextNode) {
            if (value instanceof String) {
                ((TextNode) element).setText((String) value);
            }
        } else if (element instanceof ParticleSystem) {
            // A missing or non-Integer value sets mode 0.
            int mode = value instanceof Integer ? ((Integer) value).intValue() : 0;
            ((ParticleSystem) element).setMode(mode);
        } else if (element instanceof BufferedSprite) {
            // An Integer value only recolors the graphic. An object is read as type, info and
            // color and rebuilds the geometry through applyGeometry; missing numbers read as 0 and
            // a missing info list as an empty array, which is shorter than every type needs, so no
            // shape is set. Any other value changes nothing.
            if (value instanceof Integer) {
                ((BufferedSprite) element).setColor((Integer) value);
            } else if (value instanceof V8Object) {
                V8Object info = (V8Object) value;
                int type = readIntProperty(info, "type");
                V8Array points = readArrayProperty(info, "info");
                int color = readIntProperty(info, "color");
                applyGeometry((BufferedSprite) element, type, points, color);
            }
        } else if (element instanceof AnimatedSprite) {
            // Only an object's playType field is used; a value that is not an object sets loop
            // mode 0.
            int playType = value instanceof V8Object ? readIntProperty((V8Object) value, "playType") : 0;
            ((AnimatedSprite) element).setLoopMode(playType);
        }
    }

    /**
     * Copies every key of a script object into map as text. Booleans and numbers are formatted
     * through lastValue, so true becomes "true" and 3 becomes "3"; strings are kept, and any other
     * value, such as a nested object, becomes "". A null or undefined object leaves map unchanged,
     * and keys already in map are overwritten.
     */
    private void copyStringMap(HashMap<String, String> map, V8Object object) {
        if (object != null && !object.isUndefined()) {
            String[] keys = object.getKeys();
            for (int i = 0; i < keys.length; i++) {
                String key = keys[i];
                Object value = object.get(key);
                lastValue = value;
                String text = "";
                if (!(value instanceof Boolean) && !(value instanceof Double) && !(value instanceof Integer)) {
                    if (value instanceof String) {
                        text = (String) value;
                    }
                } else {
                    text = "" + lastValue;
                }
                map.put(key, text);
            }
        }
    }

    /**
     * Runs a previously created action on a node. Both handles must resolve to the right types, or
     * nothing happens.
     */
    private void runAction(int id, int actionId, V8Function callback) {
        Object element = elements.get(id);
        Object action = elements.get(actionId);
        if (element instanceof SpriteNode && action instanceof Action) {
            if (callback == null) {
                ((SpriteNode) element).runAction((Action) action, null);
            } else {
                // The completion listener skips the call while Engine.isExiting is set and passes
                // the shared jsArgs array.
                JsonListener listener = new JsonListener() {
                    @Override
                    public void onJsonReady(JSONObject result) {
                        if (!Engine.isExiting) {
                            callback.call(callback, Engine.jsArgs);
                        }
                    }
                };
                ((SpriteNode) element).runAction((Action) action, listener);
            }
            // The action's handle is dropped once it has started, so an action handle can be run
            // only once: a second runAction with the same action id finds nothing and does
            // nothing, whichever node it names.
            elements.remove(Integer.valueOf(actionId));
        }
    }

    /**
     * Builds a font for a root handle and returns the font's new handle, or -1 when rootId is not
     * a root or sources is null or empty. A non-empty atlas array selects a BitmapFont built from
     * all the sources; otherwise a TypefaceFont is built from the first source alone and later
     * sources are ignored. The font is added to Engine.loadingFonts before it is registered.
     */
    private int loadFont(int rootId, V8Array atlasArray, V8Array sources, V8Function callback,
            boolean setAsDefault) {
        int result = -1;
        if (elements.get(rootId) instanceof RootElement && sources != null && sources.length() > 0) {
            Resource font;
            if (atlasArray != null && atlasArray.length() > 0) {
                font = buildAtlas(atlasArray, sources, setAsDefault);
            } else {
                font = buildTypefaceFont(readString(sources, 0), setAsDefault);
            }
            if (font != null) {
                Engine.loadingFonts.add(font);
                if (callback != null) {
                    // The load listener is set only when a callback is given, and it skips the
                    // call while Engine.isExiting is set.
                    font.setListener(new JsonListener() {
                        @Override
                        public void onJsonReady(JSONObject data) {
                            if (!Engine.isExiting) {
                                callback.call(callback, Engine.jsArgs);
                            }
                        }
                    });
                }
                result = registerElement(font);
            }
        }
        return result;
    }

    private void setContainerOffset(int id, int x, int y) {
        Object element = elements.get(id);
        if (element instanceof ContainerNode) {
            ((ContainerNode) element).setScrollOffset(x, y);
        }
    }

    private void setElementAnchor(int id, float x, float y) {
        Object element = elements.get(id);
        if (element instanceof SpriteNode) {
            ((SpriteNode) element).setAnchor(x, y);
        }
    }

    /**
     * The script's block flag is passed straight to setInteractive, so true here means
     * setInteractive(true).
     */
    private void setElementBlockTouch(int id, boolean block) {
        Object element = elements.get(id);
        if (!(element instanceof SpriteNode)) {
            return;
        }
        ((SpriteNode) element).setInteractive(block);
    }

    /**
     * Stores any object under the next handle and returns that handle. A SpriteNode also keeps its
     * handle in its index field, which unregisterChildren reads to drop the handles of a destroyed
     * container's descendants. On a fresh bridge, for example, the first canvas gets 0 and the
     * next sprite gets 1.
     */
    private int registerElement(Object element) {
        int id = nextId;
        nextId = id + 1;
        if (element instanceof SpriteNode) {
            ((SpriteNode) element).index = id;
        }
        elements.put(id, element);
        return id;
    }

    /**
     * The script order is x, y, width, height, the same as setTextureRegion.
     */
    private void setElementClip(int id, int x, int y, int width, int height) {
        Object element = elements.get(id);
        if (element instanceof TexturedSprite) {
            ((TexturedSprite) element).setTextureRegion(x, y, width, height);
        }
    }

    /**
     * Builds a glyph table from atlas entries that carry key, page, x, y, width and height fields.
     * Entries are keyed by their key string, so a repeated key keeps the last entry. An entry that
     * is not an object throws when its fields are read and is printed with its index and left out.
     */
    private BitmapFont buildAtlas(V8Array atlasArray, V8Array sources, boolean setAsDefault) {
        int length = sources.length();
        HashMap<String, Glyph> glyphs = new HashMap<>();
        String[] paths = new String[length];
        for (int i = 0; i < length; i++) {
            paths[i] = readString(sources, i);
        }
        int atlasLength = atlasArray.length();
        for (int i = 0; i < atlasLength; i++) {
            try {
                V8Object glyphInfo = readObject(atlasArray, i);
                String key = readStringProperty(glyphInfo, "key");
                int page = readIntProperty(glyphInfo, "page");
                int x = readIntProperty(glyphInfo, "x");
                int y = readIntProperty(glyphInfo, "y");
                int width = readIntProperty(glyphInfo, "width");
                int height = readIntProperty(glyphInfo, "height");
                // The numbers are narrowed for Glyph: page, width and height keep their low eight
                // bits as a signed byte, so width 200 becomes -56, and x and y keep their low
                // sixteen bits as a short.
                glyphs.put(key, new Glyph((byte) page, (short) x, (short) y, (byte) width, (byte) height));
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("index: " + i);
            }
        }
        BitmapFont font = new BitmapFont(glyphs);
        font.setSources(paths);
        if (setAsDefault) {
            // With setAsDefault an atlas font goes into Engine.defaultBitmapFont, whereas
            // buildTypefaceFont sets Engine.defaultTypefaceFont.
            Engine.defaultBitmapFont = font;
        }
        return font;
    }

    /**
     * Moves a child to position index within its parent: the root canvas reorders through
     * Engine.moveSprite and a container through setChildIndex. The child must be a SpriteNode and
     * the parent a root or a container; otherwise nothing changes.
     */
    private void setElementIndex(int parentId, int childId, int index) {
        Object child = elements.get(childId);
        if (!(child instanceof SpriteNode)) {
            return;
        }
        Object parent = elements.get(parentId);
        if (parent instanceof RootElement) {
            Engine.moveSprite((SpriteNode) child, index);
        } else if (parent instanceof ContainerNode) {
            ((ContainerNode) parent).setChildIndex((SpriteNode) child, index);
        }
    }

    private TypefaceFont buildTypefaceFont(String path, boolean setAsDefault) {
        TypefaceFont font = new TypefaceFont();
        font.setSources(new String[]{path});
        if (setAsDefault) {
            Engine.defaultTypefaceFont = font;
        }
        return font;
    }

    /**
     * The mirror type goes to updateTexCoords, so only TexturedSprite handles respond; containers
     * are among them, since ContainerNode is a TexturedSprite.
     */
    private void setElementMirrorType(int id, int mirrorType) {
        Object element = elements.get(id);
        if (element instanceof TexturedSprite) {
            ((TexturedSprite) element).updateTexCoords(mirrorType);
        }
    }

    private void setElementMouseEnable(int id, boolean enabled) {
        Object element = elements.get(id);
        if (!(element instanceof SpriteNode)) {
            return;
        }
        ((SpriteNode) element).setDrawable(enabled);
    }

    /**
     * Turns the animation's frames array into one list of layers per frame. A frame entry that is
     * not an array adds null, which keeps later frames at their indices; layer entries that are
     * not objects are dropped.
     */
    private List<List<Frame>> parseFrameList(JSONArray frames) {
        List<List<Frame>> list = new ArrayList<>();
        int length = frames.length();
        for (int i = 0; i < length; i++) {
            JSONArray frameLayers = frames.optJSONArray(i);
            if (frameLayers == null) {
                list.add(null);
            } else {
                List<Frame> layers = new ArrayList<>();
                for (int j = 0; j < frameLayers.length(); j++) {
                    JSONObject info = frameLayers.optJSONObject(j);
                    if (info != null) {
                        Frame frame = new Frame(info.optString("picPath"));
                        frame.layer = info.optInt("depth");
                        frame.x = info.optInt("posX");
                        frame.y = info.optInt("posY");
                        // A missing width or height reads as -1, while missing depth, positions,
                        // rotate and mirrorType read as 0.
                        frame.width = info.optInt("width", -1);
                        frame.height = info.optInt("height", -1);
                        // Missing zoomX, zoomY and opacity become NaN, because optDouble without a
                        // default returns NaN.
                        frame.scaleX = (float) info.optDouble("zoomX");
                        frame.scaleY = (float) info.optDouble("zoomY");
                        frame.angle = info.optInt("rotate");
                        frame.alpha = (float) info.optDouble("opacity");
                        frame.orientation = info.optInt("mirrorType");
                        layers.add(frame);
                    }
                }
                list.add(layers);
            }
        }
        return list;
    }

    private void setElementOpacity(int id, float opacity) {
        Object element = elements.get(id);
        if (element instanceof SpriteNode) {
            ((SpriteNode) element).setAlpha(opacity);
        }
    }

    /**
     * Creates the bridge lazily on first use and keeps it until release. The constructor is
     * private, so this is the only way to obtain one.
     */
    public static ScriptBridge getInstance() {
        if (instance == null) {
            instance = new ScriptBridge();
        }
        return instance;
    }

    private void setElementScale(int id, float scaleX, float scaleY) {
        Object element = elements.get(id);
        if (element instanceof SpriteNode) {
            ((SpriteNode) element).setScale(scaleX, scaleY);
        }
    }

    /**
     * Reads a script flag: a Boolean is taken as it is, and an Integer counts as true only when
     * above 0. So 1 and 5 give true, while 0, -1, the string "true" and non-integer numbers give
     * false.
     */
    private boolean readBoolean(V8Array array, int index) {
        Object value = array.get(index);
        lastValue = value;
        boolean result = false;
        if (value instanceof Boolean) {
            result = (Boolean) value;
        } else if (value instanceof Integer && ((Integer) value).intValue() > 0) {
            result = true;
        }
        return result;
    }

    private void setElementSize(int id, int width, int height) {
        Object element = elements.get(id);
        if (element instanceof SpriteNode) {
            ((SpriteNode) element).setSize(width, height);
        }
    }

    /**
     * Double and Integer values convert to float; anything else, including numeric strings such as
     * "2", reads as 0.0.
     */
    private float readFloat(V8Array array, int index) {
        Object value = array.get(index);
        lastValue = value;
        return value instanceof Double ? ((Double) value).floatValue()
                : value instanceof Integer ? ((Integer) value).floatValue() : 0.0F;
    }

    private void setElementVisible(int id, boolean visible) {
        Object element = elements.get(id);
        if (element instanceof SpriteNode) {
            ((SpriteNode) element).setVisible(visible);
        }
    }

    /**
     * Doubles are truncated toward zero, so 3.9 gives 3 and -3.9 gives -3; anything that is not a
     * number, numeric strings included, reads as 0.
     */
    private int readInt(V8Array array, int index) {
        Object value = array.get(index);
        lastValue = value;
        return value instanceof Double ? ((Double) value).intValue()
                : value instanceof Integer ? ((Integer) value).intValue() : 0;
    }

    /**
     * Only BitmapFont handles apply; a TypefaceFont handle or any other id leaves the element
     * unchanged. Text nodes take the font through setBitmapFont and buttons through setFontStyle.
     */
    private void setTextFont(int id, int fontId) {
        Object element = elements.get(id);
        Object font = elements.get(fontId);
        if (!(font instanceof BitmapFont)) {
            return;
        }
        if (element instanceof TextNode) {
            ((TextNode) element).setBitmapFont((BitmapFont) font);
        } else if (element instanceof ImageSpriteNode) {
            ((ImageSpriteNode) element).setFontStyle((BitmapFont) font);
        }
    }

    /**
     * Strings are kept and numbers are formatted through lastValue, so 7 gives "7" and 1.5 gives
     * "1.5". Booleans, objects and missing values give "".
     */
    private String readString(V8Array array, int index) {
        Object value = array.get(index);
        lastValue = value;
        String result = "";
        if (value instanceof String) {
            result = (String) value;
        } else if (value instanceof Integer || value instanceof Double) {
            result = "" + lastValue;
        }
        return result;
    }

    /**
     * Sets the mask texture on a TexturedSprite and then builds, keeps or clears its effect
     * depending on effectInfo.
     */
    private void setMask(int id, String maskPath, V8Object effectInfo) {
        Object element = elements.get(id);
        if (!(element instanceof TexturedSprite)) {
            return;
        }
        // A null or empty maskPath becomes "", and the texture path is set even when the call only
        // changes the effect.
        String path = maskPath != null && maskPath.length() > 0 ? maskPath : "";
        TexturedSprite sprite = (TexturedSprite) element;
        sprite.setTexturePath(path);
        // With no effectInfo the effect is cleared at the end. With effectInfo but a type not
        // mapped below, the method returns before that step, so the sprite keeps whatever effect
        // it had.
        if (effectInfo != null && !effectInfo.isUndefined()) {
            int type = readIntProperty(effectInfo, "type");
            float duration = readFloatProperty(effectInfo, "duration");
            float strength = readFloatProperty(effectInfo, "strength");
            float deltaTime = readFloatProperty(effectInfo, "deltaTime");
            int durationCount = readIntProperty(effectInfo, "durationCount");
            Engine.EffectType effectType = Engine.EffectType.NONE;
            Engine.BlendMode blendMode = Engine.BlendMode.BLEND_NORMAL;
            // Types 21 to 27 all select BLEND. Type 21 keeps the BLEND_NORMAL default and 22 to 27
            // pick the modes listed, so type 24 gives BLEND with BLEND_LIGHTEN.
            if (type >= 21 && type <= 27) {
                effectType = Engine.EffectType.BLEND;
                switch (type) {
                    case 22:
                        blendMode = Engine.BlendMode.BLEND_MULTIPLY;
                        break;
                    case 23:
                        blendMode = Engine.BlendMode.BLEND_SCREEN;
                        break;
                    case 24:
                        blendMode = Engine.BlendMode.BLEND_LIGHTEN;
                        break;
                    case 25:
                        blendMode = Engine.BlendMode.BLEND_SUBTRACT;
                        break;
                    case 26:
                        blendMode = Engine.BlendMode.BLEND_COLOR;
                        break;
                    case 27:
                        blendMode = Engine.BlendMode.BLEND_SATURATION;
                        break;
                    default:
                        break;
                }
            } else if (type == 19) {
                effectType = Engine.EffectType.HUE;
            } else if (type == 8) {
                effectType = Engine.EffectType.BLUR;
            } else if (type == 9) {
                effectType = Engine.EffectType.PALPITATION;
            } else if (type == 12) {
                effectType = Engine.EffectType.MOSAIC;
            } else if (type == 13) {
                effectType = Engine.EffectType.GLITCH;
            } else if (type == 15) {
                effectType = Engine.EffectType.SCALE;
            } else if (type == 3) {
                effectType = Engine.EffectType.COLOR;
            }
            // Any type outside 3, 8, 9, 12, 13, 15, 19 and 21 to 27 stays NONE and ends the method
            // here.
            if (effectType == Engine.EffectType.NONE) {
                return;
            }
            Effect effect = new Effect(effectType, duration, deltaTime, strength);
            // durationCount is applied only when positive; 0 or a missing field leaves the
            // Effect's own setting.
            if (durationCount > 0) {
                effect.setDurationCount(durationCount);
            }
            // Only BLEND reads offsetX, offsetY, zoomX, zoomY and alpha, passed in that order, and
            // only HUE and COLOR read r, g, b, gray and hue. The other mapped types use only
            // duration, deltaTime and strength from the constructor.
            if (effectType == Engine.EffectType.BLEND) {
                float offsetX = readFloatProperty(effectInfo, "offsetX");
                float offsetY = readFloatProperty(effectInfo, "offsetY");
                float zoomX = readFloatProperty(effectInfo, "zoomX");
                float zoomY = readFloatProperty(effectInfo, "zoomY");
                float alpha = readFloatProperty(effectInfo, "alpha");
                effect.setBlendMode(blendMode);
                effect.setBlendParams(new float[]{offsetX, offsetY, zoomX, zoomY, alpha});
            } else if (effectType == Engine.EffectType.HUE || effectType == Engine.EffectType.COLOR) {
                effect.setColor(readFloatProperty(effectInfo, "r"), readFloatProperty(effectInfo, "g"),
                        readFloatProperty(effectInfo, "b"), readFloatProperty(effectInfo, "gray"),
                        readIntProperty(effectInfo, "hue"));
            }
            sprite.setEffect(effect);
            return;
        }
        sprite.setEffect(null);
    }

    /**
     * Returns the array at index, or a new empty array in the same runtime when the value is
     * anything else, so callers do not get null from here.
     */
    private V8Array readArray(V8Array array, int index) {
        V8Array fallback = new V8Array(array.getRuntime());
        Object value = array.get(index);
        lastValue = value;
        return value instanceof V8Array ? (V8Array) value : fallback;
    }

    private void setPosition(int id, float x, float y) {
        Object element = elements.get(id);
        if (element instanceof SpriteNode) {
            ((SpriteNode) element).setPosition(x, y);
        }
    }

    /**
     * Returns null for any value that is not a function, and the callbacks treat null as "no
     * callback given".
     */
    private V8Function readFunction(V8Array array, int index) {
        Object value = array.get(index);
        lastValue = value;
        return value instanceof V8Function ? (V8Function) value : null;
    }

    /**
     * The angle is an integer, so the callback's parseIntParam has already cut fractional degrees
     * toward zero, while centerX and centerY keep their fractions.
     */
    private void setRotate(int id, int angle, float centerX, float centerY) {
        Object element = elements.get(id);
        if (element instanceof SpriteNode) {
            ((SpriteNode) element).setRotation(angle, centerX, centerY);
        }
    }

    /**
     * Returns null for values that are not objects. In J2V8, arrays and functions are V8Object
     * subclasses, so they are returned too.
     */
    private V8Object readObject(V8Array array, int index) {
        Object value = array.get(index);
        lastValue = value;
        return value instanceof V8Object ? (V8Object) value : null;
    }

    /**
     * Text nodes and buttons both take the color; other handles are ignored.
     */
    private void setTextColor(int id, int color) {
        Object element = elements.get(id);
        if (element instanceof TextNode) {
            ((TextNode) element).setTextColor(color);
        } else if (element instanceof ImageSpriteNode) {
            ((ImageSpriteNode) element).setTextColor(color);
        }
    }

    /**
     * Broader than readBoolean: true for Boolean true, for the strings "1" and "true", and for
     * numbers whose integer part is 1. So 1 and 1.7 give true, while 2, 0 and "yes" give false.
     */
    private boolean readBooleanProperty(V8Object object, String key) {
        Object value = object.get(key);
        lastValue = value;
        boolean result = false;
        if (value instanceof Boolean) {
            result = (Boolean) value;
        } else if (value instanceof String ? value.equals("1") || lastValue.equals("true")
                : value instanceof Double ? ((Double) value).intValue() == 1
                : value instanceof Integer && ((Integer) value).intValue() == 1) {
            result = true;
        }
        return result;
    }

    /**
     * The script passes first, second and a third value. Text nodes get the third value as letter
     * spacing and first and second as font metrics. Buttons get the third value as alignment (their
     * label's letter spacing) and first and second as text offset (the label's font metrics).
     */
    private void setTextLayout(int id, int first, int second, int align) {
        Object element = elements.get(id);
        if (element instanceof TextNode) {
            TextNode text = (TextNode) element;
            text.setLetterSpacing(align);
            text.setFontMetrics(first, second);
        } else if (element instanceof ImageSpriteNode) {
            ImageSpriteNode button = (ImageSpriteNode) element;
            button.setTextAlign(align);
            button.setTextOffset(first, second);
        }
    }

    /**
     * A missing or non-numeric field reads as 0.0.
     */
    private float readFloatProperty(V8Object object, String key) {
        return readFloatOrDefault(object, key, 0.0F);
    }

    /**
     * Style, color and weight missing from styleInfo read as 0; without styleInfo nothing changes.
     */
    private void setTextStyle(int id, V8Object styleInfo) {
        if (styleInfo == null) {
            return;
        }
        Object element = elements.get(id);
        int style = readIntProperty(styleInfo, "style");
        int color = readIntProperty(styleInfo, "color");
        int weight = readIntProperty(styleInfo, "weight");
        if (element instanceof TextNode) {
            ((TextNode) element).setStyle(style, color, weight);
        } else if (element instanceof ImageSpriteNode) {
            ((ImageSpriteNode) element).setTextColor(style, color, weight);
        }
    }

    /**
     * Only Double and Integer values replace the default, so createActionCallback gets 0.5 for a
     * missing targetX but 3.0 for targetX: 3.
     */
    private float readFloatOrDefault(V8Object object, String key, float defaultValue) {
        Object value = object.get(key);
        lastValue = value;
        if (value instanceof Double) {
            defaultValue = ((Double) value).floatValue();
        } else if (value instanceof Integer) {
            defaultValue = ((Integer) value).floatValue();
        }
        return defaultValue;
    }

    /**
     * The flag turns pixel hit testing on or off for the texture; only TexturedSprite handles
     * respond.
     */
    private void setTransparencyFiltering(int id, boolean enabled) {
        Object element = elements.get(id);
        if (!(element instanceof TexturedSprite)) {
            return;
        }
        ((TexturedSprite) element).setPixelHitTest(enabled);
    }

    /**
     * Same conversion as readInt, applied to an object field: missing or non-numeric values give 0
     * and doubles are truncated toward zero.
     */
    private int readIntProperty(V8Object object, String key) {
        Object value = object.get(key);
        lastValue = value;
        return value instanceof Double ? ((Double) value).intValue()
                : value instanceof Integer ? ((Integer) value).intValue() : 0;
    }

    /**
     * Adds function as a click listener on the node. data is forwarded untouched and may be any
     * script value or null, and options may be null. The touch callbacks check for a function
     * before calling here, so function is not null on that path.
     */
    private void addClickListener(int id, V8Function function, Object data, V8Object options) {
        Object element = elements.get(id);
        if (!(element instanceof SpriteNode)) {
            return;
        }
        ((SpriteNode) element).addListener(TouchType.click, function, data, options);
    }

    /**
     * The success function runs only when a result is present and its "result" is true; otherwise
     * the failure function runs. Both receive the flag and the raw result. Without a session
     * nothing opens and "" is returned.
     */
    private String showAdVideo(V8Function onSuccess, V8Function onFailure, String adInfo) throws JSONException {
        JsonListener listener = new JsonListener() {
            @Override
            public void onJsonReady(JSONObject result) {
                boolean success = false;
                if (result != null && result.optBoolean("result", false)) {
                    success = true;
                }
                // The chosen function is handed to Engine.addScriptCallback together with the flag
                // and the raw result, even when the script passed no function for that outcome, in
                // which case it is null.
                Engine.addScriptCallback(success ? onSuccess : onFailure, success, result);
            }
        };
        // The string returned by openAdPage goes back to the script unchanged.
        return session != null ? session.openAdPage(adInfo, listener) : "";
    }

    /**
     * Same formatting as readString, applied to an object field: numbers become their text and
     * other non-strings become "".
     */
    private String readStringProperty(V8Object object, String key) {
        Object value = object.get(key);
        lastValue = value;
        String result = "";
        if (value instanceof String) {
            result = (String) value;
        } else if (value instanceof Double || value instanceof Integer) {
            result = "" + lastValue;
        }
        return result;
    }

    /**
     * Attaches a node to the root canvas through Engine.addLayerSprite or to a container through
     * addChild. Parent and child are looked up by handle, and any other combination does nothing.
     */
    private void addElement(int parentId, int childId) {
        Object child = elements.get(childId);
        if (!(child instanceof SpriteNode)) {
            return;
        }
        Object parent = elements.get(parentId);
        if (parent instanceof RootElement) {
            Engine.addLayerSprite((SpriteNode) child);
        } else if (parent instanceof ContainerNode) {
            ((ContainerNode) parent).addChild((SpriteNode) child);
        }
    }

    /**
     * Stops a node's actions by calling resetAll on it; other handles are ignored.
     */
    private void stopElementAction(int id) {
        Object element = elements.get(id);
        if (!(element instanceof SpriteNode)) {
            return;
        }
        ((SpriteNode) element).resetAll();
    }

    /**
     * Like readArray for an object field: a missing or non-array value yields a new empty array in
     * the object's runtime.
     */
    private V8Array readArrayProperty(V8Object object, String key) {
        V8Array fallback = new V8Array(object.getRuntime());
        Object value = object.get(key);
        lastValue = value;
        return value instanceof V8Array ? (V8Array) value : fallback;
    }

    private void addTouchCancelListener(int id, V8Function function, Object data, V8Object options) {
        Object element = elements.get(id);
        if (!(element instanceof SpriteNode)) {
            return;
        }
        ((SpriteNode) element).addListener(TouchType.touchCancel, function, data, options);
    }

    /**
     * Queues an upload of the local file at path to url with the given headers. On completion the
     * script function is called with jsArgs, not with the result, and the call is skipped while
     * exiting or when no function was given.
     */
    private void uploadImage(String url, HashMap<String, String> headers, String path, V8Function callback) {
        Engine.queueUpload(url, path, new JsonListener() {
            @Override
            public void onJsonReady(JSONObject result) {
                if (!Engine.isExiting && callback != null) {
                    callback.call(callback, Engine.jsArgs);
                }
            }
        }, headers);
    }

    private void addTouchDownListener(int id, V8Function function, Object data, V8Object options) {
        Object element = elements.get(id);
        if (!(element instanceof SpriteNode)) {
            return;
        }
        ((SpriteNode) element).addListener(TouchType.touchDown, function, data, options);
    }

    /**
     * Builds the canvas-level callbacks: canvas creation, frame rate, the per-frame script hook,
     * fonts, font switching and screen capture.
     */
    private void initCanvasCallbacks() {
        getCanvasCallback = new JavaCallback() {
            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                // getCanvas and setCanvas do the same thing: the third and fourth arguments go to
                // Engine.setSize, each 1 when absent, and a new root handle is registered on every
                // call, so calling twice yields two root handles.
                int length = parameters.length();
                Engine.setSize(length > 2 ? parameters.getInteger(2) : 1, length > 3 ? parameters.getInteger(3) : 1);
                return registerElement(new RootElement());
            }
        };
        setCanvasCallback = new JavaCallback() {
            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                int length = parameters.length();
                Engine.setSize(length > 2 ? parameters.getInteger(2) : 1, length > 3 ? parameters.getInteger(3) : 1);
                return registerElement(new RootElement());
            }
        };
        // Arguments are not read; the call only sets Engine.isDebuggerOpen through enableDebugger.
        openDebuggerCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                enableDebugger(0);
            }
        };
        setFpsCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                // The rate is the second argument, and the first is not read. It defaults to 60,
                // and nothing happens before the game view exists.
                int fps = parameters.length() > 1 ? readInt(parameters, 1) : 60;
                GameView view = Engine.gameView;
                if (view != null) {
                    view.setFPS(fps);
                }
            }
        };
        globalUpdateCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                int length = parameters.length();
                int id = length > 0 ? parameters.getInteger(0) : -1;
                // A missing or non-function second argument reaches globalUpdate as null, which is
                // then passed on for a root handle.
                V8Function function = length > 1 ? readFunction(parameters, 1) : null;
                globalUpdate(id, function);
            }
        };
        setBitmapFontCallback = new JavaCallback() {
            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                int length = parameters.length();
                int rootId = length > 0 ? readInt(parameters, 0) : -1;
                V8Array atlasArray = length > 1 ? readArray(parameters, 1) : null;
                V8Array sources = length > 2 ? readArray(parameters, 2) : null;
                V8Function function = length > 3 ? readFunction(parameters, 3) : null;
                // setAsDefault is true when the fifth argument is absent, so a plain font load
                // replaces the engine's default font of that kind.
                boolean setAsDefault = length > 4 ? readBoolean(parameters, 4) : true;
                return loadFont(rootId, atlasArray, sources, function, setAsDefault);
            }
        };
        getCaptureCallback = new JavaCallback() {
            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                int length = parameters.length();
                // Argument order is the node handles, the output width and height, and a file-name
                // suffix; the script receives the saved key returned by capture.
                V8Array ids = length > 0 ? readArray(parameters, 0) : null;
                int width = length > 1 ? readInt(parameters, 1) : 0;
                int height = length > 2 ? readInt(parameters, 2) : 0;
                String suffix = length > 3 ? readString(parameters, 3) : "";
                return capture(ids, width, height, suffix);
            }
        };
        switchFontCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                // Arguments are taken from the array's comma-joined text rather than read one by
                // one. With no arguments that text is "", which splits into one empty piece, so
                // rootId parses as 0 after parseFloatParam logs a format error; the other
                // comma-split callbacks behave the same way.
                String[] args = parameters.toString().split(",");
                int length = args.length;
                int fontId = 0;
                int rootId = length > 0 ? parseIntParam(args[0]) : 0;
                if (length > 1) {
                    fontId = parseIntParam(args[1]);
                }
                // The first id must name a root. When the second id names a Resource, it is passed
                // to Engine.setFontForAll; otherwise nothing happens.
                if (!(elements.get(rootId) instanceof RootElement)) {
                    return;
                }
                Object font = elements.get(fontId);
                if (font instanceof Resource) {
                    Engine.setFontForAll((Resource) font);
                }
            }
        };
    }

    private void addTouchMoveListener(int id, V8Function function, Object data, V8Object options) {
        Object element = elements.get(id);
        if (!(element instanceof SpriteNode)) {
            return;
        }
        ((SpriteNode) element).addListener(TouchType.touchMove, function, data, options);
    }

    /**
     * Builds the callbacks that create elements and then change or query them by handle.
     */
    private void initElementCallbacks() {
        createAnimationCallback = new JavaCallback() {
            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                // The animation description comes from the arguments' joined text, so the script
                // passes the JSON as a single string argument. Text that fails to parse, or has no
                // frames array, returns -1 and registers nothing.
                String data = parameters.toString();
                JSONObject json;
                try {
                    json = new JSONObject(data);
                } catch (Exception e) {
                    System.out.println("sal animation data error!");
                    json = null;
                }
                if (json == null) {
                    return -1;
                }
                // width, height and loop read as 0 when missing.
                int width = json.optInt("width");
                int height = json.optInt("height");
                int loop = json.optInt("loop");
                JSONArray frames = json.optJSONArray("frames");
                if (frames == null) {
                    return -1;
                }
                List<List<Frame>> list = parseFrameList(frames);
                AnimatedSprite animation = new AnimatedSprite(width, height);
                animation.setLoopMode(loop);
                animation.setFrames(list, true);
                return registerElement(animation);
            }
        };
        createColorCallback = new JavaCallback() {
            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                String[] args = parameters.toString().split(",");
                int length = args.length;
                // The components come from the joined text, are parsed as numbers and truncated,
                // and only their low eight bits are packed. For example r 255, g 128, b 0 and no
                // alpha pack as 0xFFFF8000, which reaches the script as the int -32768; alpha
                // defaults to 255, and 256 would pack as 0.
                int r = length > 0 ? parseIntParam(args[0]) : 0;
                int g = length > 1 ? parseIntParam(args[1]) : 0;
                int b = length > 2 ? parseIntParam(args[2]) : 0;
                // 0xAARRGGBB
                return ((length > 3 ? parseIntParam(args[3]) : 255) & 0xff) << 24 | (r & 0xff) << 16
                        | (g & 0xff) << 8 | b & 0xff;
            }
        };
        createSpriteCallback = new JavaCallback() {
            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                String[] args = parameters.toString().split(",");
                int length = args.length;
                // The path is the first comma piece of the joined text, while the two handlers are
                // read from parameters 1 and 2 directly; either handler may be null.
                String path = length > 0 ? args[0] : "";
                V8Function first = length > 1 ? readFunction(parameters, 1) : null;
                V8Function second = length > 2 ? readFunction(parameters, 2) : null;
                NamedTextureSprite sprite = new NamedTextureSprite();
                // Handlers are attached before the texture name is set, so they are already in
                // place if applying the name raises either of them.
                bindEventHandlers(sprite, first, second);
                sprite.setTextureName(path);
                return registerElement(sprite);
            }
        };
        createTextureCallback = new JavaCallback() {
            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                // Not supported: the call logs its name and hands null to the script without
                // registering anything.
                reportUnsupported("SALTexture");
                return null;
            }
        };
        createButtonCallback = new JavaCallback() {
            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                String[] args = parameters.toString().split(",");
                int length = args.length;
                // The three strings come from the joined text, and the two handlers and the flag
                // from parameters 3 to 5. The flag becomes the first ImageSpriteNode constructor
                // argument; the second is always false.
                String first = length > 0 ? args[0] : "";
                String second = length > 1 ? args[1] : "";
                String third = length > 2 ? args[2] : "";
                V8Function onFirst = length > 3 ? readFunction(parameters, 3) : null;
                V8Function onSecond = length > 4 ? readFunction(parameters, 4) : null;
                boolean flag = length > 5 ? readBoolean(parameters, 5) : false;
                ImageSpriteNode button = new ImageSpriteNode(flag, false);
                bindEventHandlers(button, onFirst, onSecond);
                button.setImagesAndText(first, second, third);
                return registerElement(button);
            }
        };
        createGraphicCallback = new JavaCallback() {
            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                int length = parameters.length();
                // 0: draw type, 1: points array, 2: color
                int type = 0;
                if (length > 0) {
                    type = readInt(parameters, 0);
                }
                V8Array points;
                if (length > 1) {
                    points = readArray(parameters, 1);
                } else {
                    points = null;
                }
                // color defaults to -1, all 32 bits set. points is null only when fewer than two
                // arguments were passed, since readArray returns an empty array for any non-array;
                // in that case -1 is returned and nothing is registered.
                int color = length > 2 ? readInt(parameters, 2) : -1;
                if (points == null) {
                    return -1;
                }
                BufferedSprite graphic = new BufferedSprite();
                // A short or empty points list still registers the graphic, with no geometry set
                // by applyGeometry.
                applyGeometry(graphic, type, points, color);
                return registerElement(graphic);
            }
        };
        createWeatherCallback = new JavaCallback() {
            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                String[] args = parameters.toString().split(",");
                // The particle system is built from the first comma piece, which is "" when no
                // argument was passed.
                String path = args.length > 0 ? args[0] : "";
                ParticleSystem weather = new ParticleSystem(path);
                return registerElement(weather);
            }
        };
        createTextCallback = new JavaCallback() {
            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                int length = parameters.length();
                // The second argument is not read. The two TextNode flags come from the third and
                // fourth arguments through readBoolean, so only true or a positive integer sets
                // them.
                String content = length > 0 ? readString(parameters, 0) : "";
                boolean first = length > 2 ? readBoolean(parameters, 2) : false;
                boolean second = length > 3 ? readBoolean(parameters, 3) : false;
                TextNode text = new TextNode(first, second);
                text.setText(content);
                return registerElement(text);
            }
        };
        createContainerCallback = new JavaCallback() {
            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                String[] args = parameters.toString().split(",");
                int length = args.length;
                int height = 0;
                int width;
                if (length > 0) {
                    width = parseIntParam(args[0]);
                } else {
                    width = 0;
                }
                if (length > 1) {
                    height = parseIntParam(args[1]);
                }
                // A SizedGroup is registered in every case, but its size is set only when both
                // parsed numbers are positive, so "100,0" gives a container with its default size.
                SizedGroup container = new SizedGroup();
                if (width > 0 && height > 0) {
                    container.setSize(width, height);
                }
                return registerElement(container);
            }
        };
        showContainerCallback = new JavaCallback() {
            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                String[] args = parameters.toString().split(",");
                int length = args.length;
                int height = 0;
                int width;
                if (length > 0) {
                    width = parseIntParam(args[0]);
                } else {
                    width = 0;
                }
                if (length > 1) {
                    height = parseIntParam(args[1]);
                }
                // A CachedGroup needs a positive width and height; otherwise nothing is registered
                // and the script receives null instead of a handle.
                if (width > 0 && height > 0) {
                    CachedGroup container = new CachedGroup(width, height);
                    return registerElement(container);
                }
                return null;
            }
        };
        createActionCallback = new JavaCallback() {
            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                int length = parameters.length();
                int type = 0;
                V8Object actionInfo;
                if (length > 0) {
                    actionInfo = readObject(parameters, 0);
                } else {
                    actionInfo = null;
                }
                int id;
                if (actionInfo == null) {
                    id = -1;
                } else {
                    // The action kind is found by substring in the type name: "group" or
                    // "sequence" build a composite; otherwise "zoom" gives 1, "fade" 3, "rotate" 2
                    // and anything else, a missing name included, 0, tested in that order. So
                    // "fadeOut" yields type 3 with an opacity field, while "rotateTo" yields type
                    // 2 with targetX and targetY defaulting to 0.5 plus angle and loop.
                    String typeName = readStringProperty(actionInfo, "type");
                    JSONObject json = new JSONObject();
                    try {
                        if (!typeName.contains("group") && !typeName.contains("sequence")) {
                            if (typeName.contains("zoom")) {
                                type = 1;
                            } else if (typeName.contains("fade")) {
                                type = 3;
                            } else if (typeName.contains("rotate")) {
                                type = 2;
                            }
                            json.put("type", type);
                            json.put("duration", readIntProperty(actionInfo, "duration"));
                            if (type == 3) {
                                json.put("opacity", readFloatProperty(actionInfo, "opacity"));
                            } else {
                                json.put("targetX", readFloatOrDefault(actionInfo, "targetX", 0.5F));
                                json.put("targetY", readFloatOrDefault(actionInfo, "targetY", 0.5F));
                            }
                            if (type == 2) {
                                json.put("angle", readIntProperty(actionInfo, "angle"));
                                json.put("loop", readBooleanProperty(actionInfo, "loop"));
                            }
                        } else {
                            // group or sequence of already created actions
                            V8Array actionIds = readArrayProperty(actionInfo, "actions");
                            List<Integer> removed = new ArrayList<>();
                            // A name containing "group" is type 4 even if it also contains
                            // "sequence"; any other name in this branch is type 5.
                            json.put("type", typeName.contains("group") ? 4 : 5);
                            int count = actionIds.length();
                            Action[] actions = new Action[count];
                            // The array keeps one slot per listed id, and an id that does not
                            // resolve to an Action leaves null in its slot: ids [4, 9, 5] where 9
                            // is not an action give [action 4, null, action 5].
                            for (int i = 0; i < count; i++) {
                                int actionId = readInt(actionIds, i);
                                Object action = elements.get(actionId);
                                if (action instanceof Action) {
                                    actions[i] = (Action) action;
                                    removed.add(Integer.valueOf(actionId));
                                }
                            }
                            json.put("actions", actions);
                            // Child actions leave the handle map once taken, so their ids no
                            // longer work with runAction or as children of another composite.
                            for (int i = 0; i < removed.size(); i++) {
                                elements.remove(removed.get(i));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.out.println("SAL action error!");
                    }
                    // The Action is built and registered even when filling the JSON threw, from
                    // whatever fields were set before the failure.
                    Action action = new Action(json);
                    id = registerElement(action);
                }
                return id;
            }
        };
        addElementCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                String[] args = parameters.toString().split(",");
                int length = args.length;
                // Missing ids default to -1, which no handle uses since handles start at 0.
                int parentId = length > 0 ? parseIntParam(args[0]) : -1;
                int childId = length > 1 ? parseIntParam(args[1]) : -1;
                addElement(parentId, childId);
            }
        };
        setElementIndexCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                String[] args = parameters.toString().split(",");
                int length = args.length;
                int parentId = length > 0 ? parseIntParam(args[0]) : -1;
                int childId = length > 1 ? parseIntParam(args[1]) : -1;
                int index = length > 2 ? parseIntParam(args[2]) : 0;
                setElementIndex(parentId, childId, index);
            }
        };
        removeElementCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                String[] args = parameters.toString().split(",");
                int length = args.length;
                int parentId = length > 0 ? parseIntParam(args[0]) : -1;
                int childId = length > 1 ? parseIntParam(args[1]) : -1;
                removeElement(parentId, childId);
            }
        };
        destroyElementCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                String[] args = parameters.toString().split(",");
                int id = args.length > 0 ? parseIntParam(args[0]) : -1;
                destroyElement(id);
            }
        };
        getElementCountCallback = new JavaCallback() {
            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                String[] args = parameters.toString().split(",");
                int id = args.length > 0 ? parseIntParam(args[0]) : -1;
                return getElementCount(id);
            }
        };
        resetElementCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                int length = parameters.length();
                int id = length > 0 ? readInt(parameters, 0) : -1;
                // The second argument is passed as its raw script value, so resetElement can tell
                // strings, integers, arrays and objects apart.
                Object value = length > 1 ? parameters.get(1) : null;
                resetElement(id, value);
            }
        };
        setPositionCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                String[] args = parameters.toString().split(",");
                int length = args.length;
                int id = length > 0 ? parseIntParam(args[0]) : -1;
                // Coordinates keep their fractions through parseFloatParam; a non-numeric piece
                // logs a message and reads as 0.
                float x = length > 1 ? parseFloatParam(args[1]) : 0.0F;
                float y = length > 2 ? parseFloatParam(args[2]) : 0.0F;
                setPosition(id, x, y);
            }
        };
        setRotateCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                String[] args = parameters.toString().split(",");
                int length = args.length;
                int id = length > 0 ? parseIntParam(args[0]) : -1;
                // The angle is truncated by parseIntParam, so "45.8" becomes 45, while the
                // rotation center keeps its fraction; both center values default to 0.
                int angle = length > 1 ? parseIntParam(args[1]) : 0;
                float centerX = length > 2 ? parseFloatParam(args[2]) : 0.0F;
                float centerY = length > 3 ? parseFloatParam(args[3]) : 0.0F;
                setRotate(id, angle, centerX, centerY);
            }
        };
        setTextColorCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                String[] args = parameters.toString().split(",");
                int length = args.length;
                int id = length > 0 ? parseIntParam(args[0]) : -1;
                // The color arrives as decimal text and is truncated to an int; a missing color is
                // -1.
                int color = length > 1 ? parseIntParam(args[1]) : -1;
                setTextColor(id, color);
            }
        };
        setElementClipCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                String[] args = parameters.toString().split(",");
                int length = args.length;
                int id = length > 0 ? parseIntParam(args[0]) : -1;
                int x = length > 1 ? parseIntParam(args[1]) : 0;
                int y = length > 2 ? parseIntParam(args[2]) : 0;
                int width = length > 3 ? parseIntParam(args[3]) : 0;
                int height = length > 4 ? parseIntParam(args[4]) : 0;
                setElementClip(id, x, y, width, height);
            }
        };
        resetElementClipCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                String[] args = parameters.toString().split(",");
                int id = args.length > 0 ? parseIntParam(args[0]) : -1;
                // Calls reset on TexturedSprite handles, containers included; other handles are
                // ignored.
                Object element = elements.get(id);
                if (element instanceof TexturedSprite) {
                    ((TexturedSprite) element).reset();
                }
            }
        };
        setElementMirrorTypeCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                String[] args = parameters.toString().split(",");
                int length = args.length;
                int id = length > 0 ? parseIntParam(args[0]) : -1;
                int mirrorType = length > 1 ? parseIntParam(args[1]) : 0;
                setElementMirrorType(id, mirrorType);
            }
        };
        setElementAnchorCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                String[] args = parameters.toString().split(",");
                int length = args.length;
                int id = length > 0 ? parseIntParam(args[0]) : -1;
                float x = length > 1 ? parseFloatParam(args[1]) : 0.0F;
                float y = length > 2 ? parseFloatParam(args[2]) : 0.0F;
                setElementAnchor(id, x, y);
            }
        };
        setElementVisibleCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                String[] args = parameters.toString().split(",");
                int length = args.length;
                int id = length > 0 ? parseIntParam(args[0]) : -1;
                // Only the text "true", in any letter case, makes the element visible; "1" or a
                // missing value hides it.
                boolean visible = length > 1 ? parseBooleanParam(args[1]) : false;
                setElementVisible(id, visible);
            }
        };
        setContainerOffsetCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                String[] args = parameters.toString().split(",");
                int length = args.length;
                int id = length > 0 ? parseIntParam(args[0]) : -1;
                int x = length > 1 ? parseIntParam(args[1]) : 0;
                int y = length > 2 ? parseIntParam(args[2]) : 0;
                setContainerOffset(id, x, y);
            }
        };
        setElementSizeCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                String[] args = parameters.toString().split(",");
                int length = args.length;
                int id = length > 0 ? parseIntParam(args[0]) : -1;
                int width = length > 1 ? parseIntParam(args[1]) : 0;
                int height = length > 2 ? parseIntParam(args[2]) : 0;
                setElementSize(id, width, height);
            }
        };
        setElementScaleCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                String[] args = parameters.toString().split(",");
                int length = args.length;
                int id = length > 0 ? parseIntParam(args[0]) : -1;
                // Missing scale factors default to 1.0, so a call with only an x scale sets y to
                // 1.0.
                float scaleX = length > 1 ? parseFloatParam(args[1]) : 1.0F;
                float scaleY = length > 2 ? parseFloatParam(args[2]) : 1.0F;
                setElementScale(id, scaleX, scaleY);
            }
        };
        setElementOpacityCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                String[] args = parameters.toString().split(",");
                int length = args.length;
                int id = length > 0 ? parseIntParam(args[0]) : -1;
                // A call with only the id passes opacity 0.0.
                float opacity = length > 1 ? parseFloatParam(args[1]) : 0.0F;
                setElementOpacity(id, opacity);
            }
        };
        setTextStyleCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                int length = parameters.length();
                // Unlike the comma-split callbacks, this one reads the id and the style object
                // straight from the parameters, so the object's fields stay intact.
                int id = length > 0 ? readInt(parameters, 0) : -1;
                V8Object styleInfo = length > 1 ? readObject(parameters, 1) : null;
                setTextStyle(id, styleInfo);
            }
        };
        setTextFontCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                String[] args = parameters.toString().split(",");
                int length = args.length;
                int id = length > 0 ? parseIntParam(args[0]) : -1;
                int fontId = length > 1 ? parseIntParam(args[1]) : -1;
                setTextFont(id, fontId);
            }
        };
        setTextFontSizeCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                String[] args = parameters.toString().split(",");
                int length = args.length;
                int id = length > 0 ? parseIntParam(args[0]) : -1;
                int first = length > 1 ? parseIntParam(args[1]) : 0;
                int second = length > 2 ? parseIntParam(args[2]) : 0;
                int align = length > 3 ? parseIntParam(args[3]) : 0;
                // The three numbers are passed in script order to setTextLayout, whose comment
                // describes how text nodes and buttons use them.
                setTextLayout(id, first, second, align);
            }
        };
        getElementPosXCallback = new JavaCallback() {
            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                String[] args = parameters.toString().split(",");
                int id = args.length > 0 ? parseIntParam(args[0]) : -1;
                // Returns the node's x as a float, or -1.0 when the handle is not a node; a node
                // placed at x -1 gives the same value.
                return getElementPosX(id);
            }
        };
        getElementPosYCallback = new JavaCallback() {
            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                String[] args = parameters.toString().split(",");
                int id = args.length > 0 ? parseIntParam(args[0]) : -1;
                return getElementPosY(id);
            }
        };
        getElementWidthCallback = new JavaCallback() {
            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                String[] args = parameters.toString().split(",");
                int id = args.length > 0 ? parseIntParam(args[0]) : -1;
                return getElementWidth(id);
            }
        };
        getElementHeightCallback = new JavaCallback() {
            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                String[] args = parameters.toString().split(",");
                int id = args.length > 0 ? parseIntParam(args[0]) : -1;
                return getElementHeight(id);
            }
        };
        getElementCurWidthCallback = new JavaCallback() {
            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                String[] args = parameters.toString().split(",");
                int id = args.length > 0 ? parseIntParam(args[0]) : -1;
                return getElementCurWidth(id);
            }
        };
        getElementCurHeightCallback = new JavaCallback() {
            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                String[] args = parameters.toString().split(",");
                int id = args.length > 0 ? parseIntParam(args[0]) : -1;
                return getElementCurHeight(id);
            }
        };
        getTextSizeCallback = new JavaCallback() {
            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                String[] args = parameters.toString().split(",");
                int id = args.length > 0 ? parseIntParam(args[0]) : -1;
                // An empty array comes back for anything that is not a TextNode; otherwise it
                // holds width and then height from measure.
                V8Array result = new V8Array(receiver.getRuntime());
                Object element = elements.get(id);
                if (element instanceof TextNode) {
                    int[] size = ((TextNode) element).measure();
                    result.push(size[0]);
                    result.push(size[1]);
                }
                return result;
            }
        };
        getContainerSizeCallback = new JavaCallback() {
            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                String[] args = parameters.toString().split(",");
                int id = args.length > 0 ? parseIntParam(args[0]) : -1;
                V8Array result = new V8Array(receiver.getRuntime());
                Object element = elements.get(id);
                if (element instanceof ContainerNode) {
                    // ContainerNode is a subtype of TexturedSprite, as this assignment shows, so
                    // containers also pass the TexturedSprite tests in setElementClip, setMask,
                    // setElementMirrorType, setTransparencyFiltering and resetElementClip.
                    TexturedSprite container = (ContainerNode) element;
                    result.push(container.getWidth());
                    result.push(container.getHeight());
                }
                return result;
            }
        };
        ninePartDivideCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                int length = parameters.length();
                int id = length > 0 ? readInt(parameters, 0) : -1;
                // Padding is read as a real array; ninePartDivide applies it only when it has
                // exactly four entries.
                V8Array padding = length > 1 ? readArray(parameters, 1) : null;
                int width = length > 2 ? readInt(parameters, 2) : 0;
                int height = length > 3 ? readInt(parameters, 3) : 0;
                ninePartDivide(id, padding, width, height);
            }
        };
        runActionCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                int length = parameters.length();
                int id = length > 0 ? readInt(parameters, 0) : -1;
                int actionId = length > 1 ? readInt(parameters, 1) : -1;
                // Both ids default to -1 and the completion function is optional.
                V8Function function = length > 2 ? readFunction(parameters, 2) : null;
                runAction(id, actionId, function);
            }
        };
        stopElementActionCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                String[] args = parameters.toString().split(",");
                int id = args.length > 0 ? parseIntParam(args[0]) : -1;
                stopElementAction(id);
            }
        };
        setTransparencyFilteringCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                String[] args = parameters.toString().split(",");
                int length = args.length;
                int id = length > 0 ? parseIntParam(args[0]) : -1;
                boolean enabled = length > 1 ? parseBooleanParam(args[1]) : false;
                setTransparencyFiltering(id, enabled);
            }
        };
        setMaskCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                int length = parameters.length();
                int id = length > 0 ? readInt(parameters, 0) : -1;
                String path = length > 1 ? readString(parameters, 1) : "";
                V8Object effectInfo = length > 2 ? readObject(parameters, 2) : null;
                setMask(id, path, effectInfo);
            }
        };
        setElementMouseEnableCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                String[] args = parameters.toString().split(",");
                int length = args.length;
                int id = length > 0 ? parseIntParam(args[0]) : -1;
                boolean enabled = length > 1 ? parseBooleanParam(args[1]) : false;
                setElementMouseEnable(id, enabled);
            }
        };
        setElementBlockTouchCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                String[] args = parameters.toString().split(",");
                int length = args.length;
                int id = length > 0 ? parseIntParam(args[0]) : -1;
                boolean block = length > 1 ? parseBooleanParam(args[1]) : false;
                setElementBlockTouch(id, block);
            }
        };
        setAnimationPlayCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                String[] args = parameters.toString().split(",");
                int length = args.length;
                int id = length > 0 ? parseIntParam(args[0]) : -1;
                Object element = elements.get(id);
                if (element != null && element instanceof AnimatedSprite) {
                    // play is true only for the text "true"; any other value, or none, stops the
                    // animation.
                    boolean play = length > 1 ? parseBooleanParam(args[1]) : false;
                    AnimatedSprite animation = (AnimatedSprite) element;
                    if (play) {
                        animation.play();
                    } else {
                        animation.stop();
                    }
                }
            }
        };
        setElementViewportCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                String[] args = parameters.toString().split(",");
                int length = args.length;
                // Missing sizes are passed as -1; only SizedGroup handles respond.
                int second = -1;
                int id = length > 0 ? parseIntParam(args[0]) : -1;
                int first = length > 1 ? parseIntParam(args[1]) : -1;
                if (length > 2) {
                    second = parseIntParam(args[2]);
                }
                Object element = elements.get(id);
                if (element instanceof SizedGroup) {
                    ((SizedGroup) element).setFixedSize(first, second);
                }
            }
        };
        setElementListInfoCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                // Expects an array of entries shaped like {element: id, info: {...}}. The array
                // goes through toJsonArray first, so only plain values and nested arrays and
                // objects survive.
                if (parameters.length() > 0) {
                    V8Array list = readArray(parameters, 0);
                    JSONArray infos = toJsonArray(list);
                    int length = infos.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject entry = infos.optJSONObject(i);
                        if (entry != null) {
                            // An entry without an element field uses handle 0, the optInt default;
                            // entries that are not objects are skipped above.
                            int id = entry.optInt("element");
                            applyElementInfo(id, entry.optJSONObject("info"));
                        }
                    }
                }
            }
        };
    }

    private void addTouchUpListener(int id, V8Function function, Object data, V8Object options) {
        Object element = elements.get(id);
        if (!(element instanceof SpriteNode)) {
            return;
        }
        ((SpriteNode) element).addListener(TouchType.touchUp, function, data, options);
    }

    /**
     * Builds the touch callbacks. The add and remove variants share one argument layout, namely
     * handle, function, data and options.
     */
    private void initTouchCallbacks() {
        addClickCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                int length = parameters.length();
                int id = length > 0 ? readInt(parameters, 0) : -1;
                V8Function function = length > 1 ? readFunction(parameters, 1) : null;
                // Without a function in the second slot the call returns before any listener work.
                if (function == null) {
                    return;
                }
                // data is passed as the raw script value, so numbers, strings, objects and null
                // all reach the listener unchanged.
                Object data = length > 2 ? parameters.get(2) : null;
                V8Object options = length > 3 ? readObject(parameters, 3) : null;
                addClickListener(id, function, data, options);
            }
        };
        addTouchDownCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                int length = parameters.length();
                int id = length > 0 ? readInt(parameters, 0) : -1;
                V8Function function = length > 1 ? readFunction(parameters, 1) : null;
                if (function == null) {
                    return;
                }
                Object data = length > 2 ? parameters.get(2) : null;
                V8Object options = length > 3 ? readObject(parameters, 3) : null;
                addTouchDownListener(id, function, data, options);
            }
        };
        addTouchUpCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                int length = parameters.length();
                int id = length > 0 ? readInt(parameters, 0) : -1;
                V8Function function = length > 1 ? readFunction(parameters, 1) : null;
                if (function == null) {
                    return;
                }
                Object data = length > 2 ? parameters.get(2) : null;
                V8Object options = length > 3 ? readObject(parameters, 3) : null;
                addTouchUpListener(id, function, data, options);
            }
        };
        addTouchCancelCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                int length = parameters.length();
                int id = length > 0 ? readInt(parameters, 0) : -1;
                V8Function function = length > 1 ? readFunction(parameters, 1) : null;
                if (function == null) {
                    return;
                }
                Object data = length > 2 ? parameters.get(2) : null;
                V8Object options = length > 3 ? readObject(parameters, 3) : null;
                addTouchCancelListener(id, function, data, options);
            }
        };
        addTouchMoveCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                int length = parameters.length();
                int id = length > 0 ? readInt(parameters, 0) : -1;
                V8Function function = length > 1 ? readFunction(parameters, 1) : null;
                if (function == null) {
                    return;
                }
                Object data = length > 2 ? parameters.get(2) : null;
                V8Object options = length > 3 ? readObject(parameters, 3) : null;
                addTouchMoveListener(id, function, data, options);
            }
        };
        addTouchEnterCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                // Touch-enter is not supported; the call only logs its name.
                reportUnsupported("SAL_addTouchEnter");
            }
        };
        removeClickCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                int length = parameters.length();
                int id = length > 0 ? readInt(parameters, 0) : -1;
                V8Function function = length > 1 ? readFunction(parameters, 1) : null;
                if (function == null) {
                    return;
                }
                // On removal the data slot is read as an array and options as an object, but the
                // remove methods match on the touch type and the function alone.
                V8Array data = length > 2 ? readArray(parameters, 2) : null;
                V8Object options = length > 3 ? readObject(parameters, 3) : null;
                removeClickListener(id, function, data, options);
            }
        };
        removeTouchDownCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                int length = parameters.length();
                int id = length > 0 ? readInt(parameters, 0) : -1;
                V8Function function = length > 1 ? readFunction(parameters, 1) : null;
                if (function == null) {
                    return;
                }
                V8Array data = length > 2 ? readArray(parameters, 2) : null;
                V8Object options = length > 3 ? readObject(parameters, 3) : null;
                removeTouchDownListener(id, function, data, options);
            }
        };
        removeTouchUpCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                int length = parameters.length();
                int id = length > 0 ? readInt(parameters, 0) : -1;
                V8Function function = length > 1 ? readFunction(parameters, 1) : null;
                if (function == null) {
                    return;
                }
                V8Array data = length > 2 ? readArray(parameters, 2) : null;
                V8Object options = length > 3 ? readObject(parameters, 3) : null;
                removeTouchUpListener(id, function, data, options);
            }
        };
        removeTouchCancelCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                int length = parameters.length();
                int id = length > 0 ? readInt(parameters, 0) : -1;
                V8Function function = length > 1 ? readFunction(parameters, 1) : null;
                if (function == null) {
                    return;
                }
                V8Array data = length > 2 ? readArray(parameters, 2) : null;
                V8Object options = length > 3 ? readObject(parameters, 3) : null;
                removeTouchCancelListener(id, function, data, options);
            }
        };
        removeTouchMoveCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                int length = parameters.length();
                int id = length > 0 ? readInt(parameters, 0) : -1;
                V8Function function = length > 1 ? readFunction(parameters, 1) : null;
                if (function == null) {
                    return;
                }
                V8Array data = length > 2 ? readArray(parameters, 2) : null;
                V8Object options = length > 3 ? readObject(parameters, 3) : null;
                removeTouchMoveListener(id, function, data, options);
            }
        };
        removeTouchEnterCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                reportUnsupported("SAL_removeTouchEnter");
            }
        };
    }

    /**
     * Prints with the same prefix as log; both write only to standard output.
     */
    private void alert(String message) {
        System.out.println("SAL log: " + message);
    }

    /**
     * Builds the callback fields group by group. registerCallbacks must run after this, since
     * before it the fields are still null.
     */
    private void initCallbacks() {
        initCanvasCallbacks();
        initElementCallbacks();
        initTouchCallbacks();
        initStorageCallbacks();
        initNetworkCallbacks();
        initMediaCallbacks();
        initTimerCallbacks();
        initPlatformCallbacks();
    }

    /**
     * Tears down a handle by kind: nodes are queued through Engine.addDestroyedSprite, containers
     * first losing the handles of all their descendants, timers are cancelled and audio players
     * stopped. Only these three kinds lose their handle; fonts, actions, roots, videos and unknown
     * ids return early and stay registered.
     */
    private void destroyElement(int id) {
        Object element = elements.get(id);
        if (element instanceof SpriteNode) {
            if (element instanceof ContainerNode) {
                unregisterChildren((ContainerNode) element);
            }
            Engine.addDestroyedSprite((SpriteNode) element);
        } else if (element instanceof TimedCallback) {
            Engine.cancelTimer((TimedCallback) element);
        } else {
            if (!(element instanceof AudioPlayer)) {
                return;
            }
            ((AudioPlayer) element).stop();
        }
        elements.remove(Integer.valueOf(id));
    }

    /**
     * Builds the audio and video callbacks. Players are created empty and get their file path only
     * when played.
     */
    private void initMediaCallbacks() {
        createAudioCallback = new JavaCallback() {
            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                AudioPlayer player = new AudioPlayer();
                return registerElement(player);
            }
        };
        playAudioCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                int length = parameters.length();
                boolean loop = false;
                JsonListener listener = null;
                AudioPlayer player;
                if (length > 0) {
                    int id = readInt(parameters, 0);
                    Object element = elements.get(id);
                    if (element instanceof AudioPlayer) {
                        player = (AudioPlayer) element;
                    } else {
                        player = null;
                    }
                } else {
                    player = null;
                }
                // A missing or non-audio handle ends the call before any other argument is read.
                if (player == null) {
                    return;
                }
                // Volume defaults to 1.0 and loop to false. The path is read with readString, so a
                // number is used as its text.
                float volume = 1.0F;
                String path = length > 1 ? readString(parameters, 1) : "";
                if (length > 2) {
                    volume = readFloat(parameters, 2);
                }
                if (length > 3) {
                    loop = readBoolean(parameters, 3);
                }
                // A completion function, when given, becomes the player's listener and the player
                // is handed to Engine.addAudioPlayer; without one, neither step runs.
                if (length > 4) {
                    V8Function callback = readFunction(parameters, 4);
                    if (callback != null) {
                        listener = new JsonListener() {
                            @Override
                            public void onJsonReady(JSONObject result) {
                                callback.call(callback, Engine.jsArgs);
                            }
                        };
                    }
                }
                if (listener != null) {
                    player.setListener(listener);
                    Engine.addAudioPlayer(player);
                }
                player.play(path, volume, loop);
            }
        };
        resumeAudioCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                String[] args = parameters.toString().split(",");
                // Resume and pause accept audio and video handles alike; the stop and volume
                // callbacks below accept only audio.
                if (args.length > 0) {
                    int id = parseIntParam(args[0]);
                    Object element = elements.get(id);
                    if (element instanceof AudioPlayer) {
                        ((AudioPlayer) element).resume();
                    } else if (element instanceof VideoPlayer) {
                        ((VideoPlayer) element).resume();
                    }
                }
            }
        };
        pauseAudioCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                String[] args = parameters.toString().split(",");
                if (args.length > 0) {
                    int id = parseIntParam(args[0]);
                    Object element = elements.get(id);
                    if (element instanceof AudioPlayer) {
                        ((AudioPlayer) element).pause();
                    } else if (element instanceof VideoPlayer) {
                        ((VideoPlayer) element).pause();
                    }
                }
            }
        };
        stopAudioCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                String[] args = parameters.toString().split(",");
                AudioPlayer player;
                if (args.length > 0) {
                    int id = parseIntParam(args[0]);
                    Object element = elements.get(id);
                    if (element instanceof AudioPlayer) {
                        player = (AudioPlayer) element;
                    } else {
                        player = null;
                    }
                } else {
                    player = null;
                }
                // A missing id or a handle that is not audio ends the call without effect.
                if (player == null) {
                    return;
                }
                player.stop();
            }
        };
        setAudioVolumeCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                String[] args = parameters.toString().split(",");
                int length = args.length;
                AudioPlayer player;
                if (length > 0) {
                    int id = parseIntParam(args[0]);
                    Object element = elements.get(id);
                    if (element instanceof AudioPlayer) {
                        player = (AudioPlayer) element;
                    } else {
                        player = null;
                    }
                } else {
                    player = null;
                }
                if (player == null) {
                    return;
                }
                // A missing volume sets 1.0.
                player.setVolume(length > 1 ? parseFloatParam(args[1]) : 1.0F);
            }
        };
        createVideoCallback = new JavaCallback() {
            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                int length = parameters.length();
                // The flag is the VideoPlayer constructor argument. Success, failure and close
                // functions are optional, and each one given is queued through
                // Engine.addScriptCallback with true for success, false for failure and close, and
                // no result object.
                boolean flag = false;
                if (length > 0) {
                    flag = readBoolean(parameters, 0);
                }
                JsonListener closeListener = null;
                V8Function onSuccess;
                JsonListener successListener;
                if (length > 1 && (onSuccess = readFunction(parameters, 1)) != null) {
                    successListener = new JsonListener() {
                        @Override
                        public void onJsonReady(JSONObject result) {
                            Engine.addScriptCallback(onSuccess, true, null);
                        }
                    };
                } else {
                    successListener = null;
                }
                V8Function onFailure;
                JsonListener failureListener;
                if (length > 2 && (onFailure = readFunction(parameters, 2)) != null) {
                    failureListener = new JsonListener() {
                        @Override
                        public void onJsonReady(JSONObject result) {
                            Engine.addScriptCallback(onFailure, false, null);
                        }
                    };
                } else {
                    failureListener = null;
                }
                if (length > 3) {
                    V8Function onClose = readFunction(parameters, 3);
                    if (onClose != null) {
                        closeListener = new JsonListener() {
                            @Override
                            public void onJsonReady(JSONObject result) {
                                Engine.addScriptCallback(onClose, false, null);
                            }
                        };
                    }
                }
                VideoPlayer video = new VideoPlayer(flag);
                video.setCallbacks(successListener, failureListener);
                video.setFinishListener(closeListener);
                return registerElement(video);
            }
        };
        playVideoCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                String[] args = parameters.toString().split(",");
                int length = args.length;
                int id = length > 0 ? parseIntParam(args[0]) : -1;
                // The path is the second comma piece of the joined text, "" when absent; playVideo
                // passes it on with false as the second argument.
                String path = length > 1 ? args[1] : "";
                playVideo(id, path);
            }
        };
        videoFinishCallback = new JavaCallback() {
            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                String[] args = parameters.toString().split(",");
                int id = args.length > 0 ? parseIntParam(args[0]) : -1;
                Object element = elements.get(id);
                // Returns false for anything that is not a video handle, so an unknown id looks
                // like a video that has not finished.
                return element instanceof VideoPlayer ? ((VideoPlayer) element).isFinished() : false;
            }
        };
    }

    /**
     * Renders the listed nodes into one bitmap of the given size and saves it as a JPEG in the
     * file cache. Handles that are not nodes are skipped, and the remaining ones keep their listed
     * order for renderToBitmap.
     */
    private String capture(V8Array ids, int width, int height, String suffix) {
        List<SpriteNode> nodes = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) {
            int id = readInt(ids, i);
            Object element = elements.get(id);
            if (element instanceof SpriteNode) {
                nodes.add((SpriteNode) element);
            }
        }
        Bitmap bitmap = GlRenderer.getInstance().renderToBitmap(nodes, width, height);
        // The key is "Cap", the suffix, "?v=" and the current time in milliseconds, so captures
        // with the same suffix made at different moments get different keys.
        String path = "Cap" + suffix + "?v=" + System.currentTimeMillis();
        FileCache.getInstance().saveBitmap(path, bitmap, Bitmap.CompressFormat.JPEG);
        return path;
    }

    /**
     * Builds the request and upload callbacks; both return nothing to the script and report
     * through the given function later.
     */
    private void initNetworkCallbacks() {
        requestCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                int length = parameters.length();
                String url = length > 0 ? readString(parameters, 0) : "";
                String method = length > 1 ? readString(parameters, 1) : "";
                String dataType = length > 2 ? readString(parameters, 2) : "";
                // headers stays null unless at least six arguments are passed; a sixth argument
                // that is not an object then gives an empty map, since copyStringMap ignores null.
                HashMap<String, String> headers = null;
                V8Function function = length > 3 ? readFunction(parameters, 3) : null;
                V8Object body = length > 4 ? readObject(parameters, 4) : null;
                if (length > 5) {
                    headers = new HashMap<>();
                    V8Object headerObject = readObject(parameters, 5);
                    copyStringMap(headers, headerObject);
                }
                // Argument order is url, method, dataType, function, body, headers and useCache;
                // useCache defaults to false.
                boolean useCache = length > 6 ? readBoolean(parameters, 6) : false;
                request(url, method, dataType, function, body, headers, useCache);
            }
        };
        uploadImageCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                int length = parameters.length();
                // Here headers is always a map, empty when the second argument is missing or not
                // an object.
                HashMap<String, String> headers = new HashMap<>();
                String url = length > 0 ? readString(parameters, 0) : "";
                if (length > 1) {
                    V8Object headerObject = readObject(parameters, 1);
                    copyStringMap(headers, headerObject);
                }
                String path = length > 2 ? readString(parameters, 2) : "";
                V8Function function = length > 3 ? readFunction(parameters, 3) : null;
                uploadImage(url, headers, path, function);
            }
        };
    }

    /**
     * The root canvas counts through Engine.getSpriteCount and a container through getChildCount;
     * any other handle counts as 0.
     */
    private int getElementCount(int id) {
        Object element = elements.get(id);
        return element instanceof RootElement ? Engine.getSpriteCount()
                : element instanceof ContainerNode ? ((ContainerNode) element).getChildCount() : 0;
    }

    /**
     * Builds logging, preload, visibility and session-backed callbacks. Those that need the
     * session do nothing, or answer with an empty or fixed value, while it is null.
     */
    private void initPlatformCallbacks() {
        logCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                String message = parameters.length() > 0 ? readString(parameters, 0) : "";
                log(message);
            }
        };
        alertCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                String message = parameters.length() > 0 ? readString(parameters, 0) : "";
                alert(message);
            }
        };
        addUploadLogCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                reportUnsupported("SAL_addUploadLog");
            }
        };
        preloadCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                int length = parameters.length();
                int id = length > 0 ? readInt(parameters, 0) : -1;
                V8Array paths = length > 1 ? readArray(parameters, 1) : null;
                V8Function function = length > 2 ? readFunction(parameters, 2) : null;
                // The fourth argument is not read. useLoader comes from the fifth, and preload
                // passes 0 to Engine.queuePreload when it is true and 1 otherwise.
                boolean useLoader = length > 4 ? readBoolean(parameters, 4) : false;
                preload(id, paths, function, useLoader);
            }
        };
        setVisibleChangeListenerCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                // A missing or non-function argument passes null to
                // Engine.setVisibleChangeCallback.
                V8Function function = parameters.length() > 0 ? readFunction(parameters, 0) : null;
                registerVisibleListener(function);
            }
        };
        localToGlobalCallback = new JavaCallback() {
            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                // Not supported: logs its name and returns null to the script.
                reportUnsupported("SAL_localToGlobal");
                return null;
            }
        };
        openWebViewCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                int length = parameters.length();
                String url = length > 0 ? readString(parameters, 0) : "";
                JsonListener listener = null;
                V8Function function;
                if (length > 1) {
                    function = readFunction(parameters, 1);
                } else {
                    function = null;
                }
                if (function != null) {
                    V8Function callback = function;
                    listener = new JsonListener() {
                        @Override
                        public void onJsonReady(JSONObject result) {
                            // Success is the result's "_result_" flag, false when absent; the
                            // function and the whole result go to Engine.addScriptCallback.
                            boolean success = result.optBoolean("_result_");
                            Engine.addScriptCallback(callback, success, result);
                        }
                    };
                }
                // Without a session the url is not opened and the function does not run.
                if (session != null) {
                    session.openWebView(url, listener);
                }
            }
        };
        manualGcCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                int length = parameters.length();
                int id = length > 0 ? readInt(parameters, 0) : -1;
                int level = length > 1 ? readInt(parameters, 1) : 2;
                manualGc(id, level);
            }
        };
        shareCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                if (session != null) {
                    int length = parameters.length();
                    // The content is the first argument and the title the second; the function
                    // receives false as its flag along with the session's result.
                    String title = "";
                    String content = length > 0 ? readString(parameters, 0) : "";
                    if (length > 1) {
                        title = readString(parameters, 1);
                    }
                    JsonListener listener = null;
                    V8Function function;
                    if (length > 2) {
                        function = readFunction(parameters, 2);
                    } else {
                        function = null;
                    }
                    if (function != null) {
                        V8Function callback = function;
                        listener = new JsonListener() {
                            @Override
                            public void onJsonReady(JSONObject result) {
                                Engine.addScriptCallback(callback, false, result);
                            }
                        };
                    }
                    session.share(content, title, listener);
                }
            }
        };
        openShareMenuCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                reportUnsupported("SAL_openShareMenu");
            }
        };
        showAdVideoCallback = new JavaCallback() {
            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                int length = parameters.length();
                V8Function onSuccess = length > 0 ? readFunction(parameters, 0) : null;
                V8Function onFailure = length > 1 ? readFunction(parameters, 1) : null;
                // Both functions are optional and the ad info defaults to "". A JSONException from
                // showAdVideo is rethrown as a RuntimeException.
                String adInfo = length > 2 ? readString(parameters, 2) : "";
                try {
                    return showAdVideo(onSuccess, onFailure, adInfo);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        };
        recorderCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                reportUnsupported("SAL_Recorder");
            }
        };
        getCurrencyCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                V8Function function;
                if (parameters.length() > 0) {
                    function = readFunction(parameters, 0);
                } else {
                    function = null;
                }
                if (function == null) {
                    return;
                }
                // The function is called right away with two zeros as its arguments; no session is
                // involved.
                function.call(function, new V8Array(function.getRuntime()).push(0).push(0));
            }
        };
        rechargeCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                // Arguments are ignored; without a session nothing happens.
                if (session != null) {
                    session.recharge();
                }
            }
        };
        loginCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                // The optional function receives false and the login result through
                // Engine.addScriptCallback.
                if (session != null) {
                    int length = parameters.length();
                    JsonListener listener = null;
                    V8Function function;
                    if (length > 0) {
                        function = readFunction(parameters, 0);
                    } else {
                        function = null;
                    }
                    if (function != null) {
                        V8Function callback = function;
                        listener = new JsonListener() {
                            @Override
                            public void onJsonReady(JSONObject result) {
                                Engine.addScriptCallback(callback, false, result);
                            }
                        };
                    }
                    session.login(listener);
                }
            }
        };
        isLoginCallback = new JavaCallback() {
            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                reportUnsupported("SAL_isLogin");
                // Answers false after logging that the call is unsupported.
                return Boolean.FALSE;
            }
        };
        checkSessionCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                reportUnsupported("SAL_checkSession");
            }
        };
        payMoneyCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                if (session != null) {
                    int length = parameters.length();
                    // Argument order is item id, item info as JSON text, an object mapping keys to
                    // image paths, an unread fourth argument, and the completion function. Info
                    // text that does not parse is printed and becomes null, which also skips the
                    // image step below.
                    int itemId = length > 0 ? readInt(parameters, 0) : 0;
                    JsonListener listener = null;
                    JSONObject itemInfo;
                    if (length > 1) {
                        String json = readString(parameters, 1);
                        try {
                            itemInfo = new JSONObject(json);
                        } catch (Exception e) {
                            e.printStackTrace();
                            System.out.println("no item info!");
                            itemInfo = null;
                        }
                    } else {
                        itemInfo = null;
                    }
                    if (length > 2 && itemInfo != null) {
                        // image paths are converted to data urls
                        V8Object images = parameters.getObject(2);
                        String[] keys = images.getKeys();
                        String dataUrl = "";
                        for (int i = 0; i < keys.length; i++) {
                            String key = keys[i];
                            String path = images.getString(key);
                            Bitmap bitmap = FileCache.getInstance().loadBitmap(path);
                            if (bitmap != null) {
                                dataUrl = FileCache.getInstance().toDataUrl(bitmap, 100);
                            }
                            try {
                                itemInfo.put(key, dataUrl);
                            } catch (Exception e) {
                                e.printStackTrace();
                                System.out.println("image convert error: " + i);
                            }
                        }
                    }
                    V8Function function;
                    if (length > 4) {
                        function = readFunction(parameters, 4);
                    } else {
                        function = null;
                    }
                    if (function != null) {
                        V8Function callback = function;
                        listener = new JsonListener() {
                            @Override
                            public void onJsonReady(JSONObject result) {
                                // Success is the result's "_result_" flag, as in openWebView.
                                boolean success = result.optBoolean("_result_");
                                Engine.addScriptCallback(callback, success, result);
                            }
                        };
                    }
                    // pay runs whether or not a function was given, and itemInfo may be null here.
                    session.pay(itemId, itemInfo, listener);
                }
            }
        };
        getUserDataCallback = new JavaCallback() {
            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                // Returns a new script object filled from session.getDeviceInfo, or an empty
                // object without a session; the game info callback below does the same with
                // getPlatformInfo.
                V8Object result = new V8Object(receiver.getRuntime());
                if (session != null) {
                    pushJsonObject(result, session.getDeviceInfo());
                }
                return result;
            }
        };
        getGameInfoCallback = new JavaCallback() {
            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                V8Object result = new V8Object(receiver.getRuntime());
                if (session != null) {
                    pushJsonObject(result, session.getPlatformInfo());
                }
                return result;
            }
        };
        getHttpProtocolCallback = new JavaCallback() {
            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                // Returns the HttpClient base URL string as it is.
                return HttpClient.getInstance().getBaseUrl();
            }
        };
        exitCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                // Exit needs a session; without one the call does nothing. openMenu below also
                // needs one and gives its function false and the result.
                if (session != null) {
                    session.exitGame();
                }
            }
        };
        openMenuCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                if (session != null) {
                    int length = parameters.length();
                    JsonListener listener = null;
                    V8Function function;
                    if (length > 0) {
                        function = readFunction(parameters, 0);
                    } else {
                        function = null;
                    }
                    if (function != null) {
                        V8Function callback = function;
                        listener = new JsonListener() {
                            @Override
                            public void onJsonReady(JSONObject result) {
                                Engine.addScriptCallback(callback, false, result);
                            }
                        };
                    }
                    session.openMenu(listener);
                }
            }
        };
        getScreenStateCallback = new JavaCallback() {
            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                reportUnsupported("SAL_getScreenState");
                // Answers 1 after logging that the call is unsupported.
                return 1;
            }
        };
        exitOrFullScreenCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                reportUnsupported("SAL_exitOrFullScreen");
            }
        };
        checkSrcPreloadedCallback = new JavaCallback() {
            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                // Answers true when the id is not a root handle or the path is empty, and
                // otherwise whether FileCache holds the path. So a root handle with "a.png" asks
                // the cache, while id -1 with "a.png" answers true without looking.
                String[] args = parameters.toString().split(",");
                int length = args.length;
                int id = length > 0 ? parseIntParam(args[0]) : -1;
                String path;
                if (length > 1) {
                    path = args[1];
                } else {
                    path = "";
                }
                return !(elements.get(Integer.valueOf(id)) instanceof RootElement) || path.length() <= 0
                        || FileCache.getInstance().isCached(path);
            }
        };
        collectCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                int length = parameters.length();
                // The first argument is the event text and the second an optional function that
                // receives false and the session's result.
                String data = length > 0 ? readString(parameters, 0) : "";
                JsonListener listener = null;
                V8Function function;
                if (length > 1) {
                    function = readFunction(parameters, 1);
                } else {
                    function = null;
                }
                if (function != null) {
                    V8Function callback = function;
                    listener = new JsonListener() {
                        @Override
                        public void onJsonReady(JSONObject result) {
                            Engine.addScriptCallback(callback, false, result);
                        }
                    };
                }
                // The event arrives as JSON text; text that does not parse is passed on as null.
                JSONObject event;
                try {
                    event = new JSONObject(data);
                } catch (JSONException e) {
                    event = null;
                }
                if (session != null) {
                    session.onEvent(event, listener);
                }
            }
        };
        sendMessageCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                int length = parameters.length();
                String message = length > 0 ? readString(parameters, 0) : "";
                JsonListener listener = null;
                V8Function function;
                if (length > 1) {
                    function = readFunction(parameters, 1);
                } else {
                    function = null;
                }
                if (function != null) {
                    V8Function callback = function;
                    listener = new JsonListener() {
                        @Override
                        public void onJsonReady(JSONObject result) {
                            Engine.addScriptCallback(callback, false, result);
                        }
                    };
                }
                // A JSONException from the session is rethrown as a RuntimeException; without a
                // session the message is dropped and the function does not run.
                try {
                    if (session != null) {
                        session.handleMessage(message, listener);
                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        };
        callInputCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                int length = parameters.length();
                // Every key of the first argument is copied as text through readStringProperty, so
                // numbers become their text and other non-strings become ""; a missing or
                // non-object argument leaves inputInfo empty.
                JSONObject inputInfo = new JSONObject();
                if (length > 0) {
                    V8Object info = readObject(parameters, 0);
                    String[] keys = info != null ? info.getKeys() : null;
                    if (keys != null) {
                        for (int i = 0; i < keys.length; i++) {
                            try {
                                inputInfo.put(keys[i], readStringProperty(info, keys[i]));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                JsonListener listener = null;
                V8Function function;
                if (length > 1) {
                    function = readFunction(parameters, 1);
                } else {
                    function = null;
                }
                if (function != null) {
                    V8Function callback = function;
                    listener = new JsonListener() {
                        @Override
                        public void onJsonReady(JSONObject result) {
                            Engine.addScriptCallback(callback, false, result);
                        }
                    };
                }
                if (session != null) {
                    session.callInput(inputInfo, listener);
                }
            }
        };
        getSignCallback = new JavaCallback() {
            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                String data = parameters.length() > 0 ? readString(parameters, 0) : "";
                // Gives "" when there is no session.
                return session != null ? session.getLocalData(data) : "";
            }
        };
    }

    /**
     * Height scaled by the node's world Y scale and truncated. Containers use their content
     * height, other nodes getHeight, the root 1 and anything else -1, with scale 1 for non-nodes.
     * A node 33 high at world scale 1.5 gives (int) 49.5 = 49, and an unknown id gives -1.
     */
    private int getElementCurHeight(int id) {
        Object element = elements.get(id);
        boolean isNode = element instanceof SpriteNode;
        float scale = isNode ? ((SpriteNode) element).getWorldScaleY() : 1.0F;
        int height = 1;
        if (element instanceof ContainerNode) {
            height = ((ContainerNode) element).computeContentSize()[1];
        } else if (isNode) {
            height = ((SpriteNode) element).getHeight();
        } else if (!(element instanceof RootElement)) {
            height = -1;
        }
        return (int) (height * scale);
    }

    /**
     * Builds the key-value storage callbacks on top of FileCache.
     */
    private void initStorageCallbacks() {
        clearStorageCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                // Only prints a message; stored files are left in place.
                System.out.println("this function is not available now!");
            }
        };
        setStorageCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                int length = parameters.length();
                String value = "";
                String key;
                if (length > 0) {
                    key = readString(parameters, 0);
                } else {
                    key = "";
                }
                if (length > 1) {
                    value = readString(parameters, 1);
                }
                V8Function function;
                if (length > 2) {
                    function = readFunction(parameters, 2);
                } else {
                    function = null;
                }
                // An empty key saves nothing. While queueSaves is set, the save is queued
                // together with the callback; otherwise it is written at once.
                if (key != null && key.length() > 0) {
                    System.out.println("save file: " + key);
                    // The key is mapped to a storage path first, and the value is written as
                    // given, "" when the second argument is missing.
                    String path = FileCache.getInstance().resolvePath(key);
                    if (Engine.queueSaves) {
                        Engine.pendingSaves.add(new AsyncSaver(path, value, function));
                    } else {
                        FileCache.getInstance().saveString(path, value, false, true);
                    }
                }
                // While queueSaves is unset, the callback runs here after the synchronous write,
                // even for an empty key. Otherwise the queued saver holds the callback instead.
                if (!Engine.queueSaves && function != null) {
                    function.call(receiver.getRuntime(), Engine.jsArgs);
                }
            }
        };
        getStorageCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                int length = parameters.length();
                String key = length > 0 ? readString(parameters, 0) : "";
                V8Function function;
                if (length > 1) {
                    function = readFunction(parameters, 1);
                } else {
                    function = null;
                }
                if (function != null) {
                    // The stored value is read with readEncrypted only when a function is given,
                    // and passed to it as its single argument.
                    String value = FileCache.getInstance().readEncrypted(key);
                    V8Array result = new V8Array(receiver.getRuntime());
                    result.push(value);
                    function.call(receiver.getRuntime(), result);
                }
            }
        };
        removeStorageCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                int length = parameters.length();
                String key = length > 0 ? readString(parameters, 0) : "";
                V8Function function;
                if (length > 1) {
                    function = readFunction(parameters, 1);
                } else {
                    function = null;
                }
                // The file for the key is deleted even when no function is given; a given function
                // then runs with jsArgs.
                FileCache.getInstance().deleteFile(key, true);
                if (function != null) {
                    function.call(receiver.getRuntime(), Engine.jsArgs);
                }
            }
        };
        getStorageInfoCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                int length = parameters.length();
                V8Function function;
                if (length > 0) {
                    function = readFunction(parameters, 0);
                } else {
                    function = null;
                }
                if (function != null) {
                    V8Array result = new V8Array(receiver.getRuntime());
                    // The function receives one array holding the names from FileCache.listFiles
                    // in the order returned.
                    String[] files = FileCache.getInstance().listFiles();
                    for (int i = 0; i < files.length; i++) {
                        result.push(files[i]);
                    }
                    function.call(receiver, result);
                }
            }
        };
    }

    /**
     * Width counterpart of getElementCurHeight: the same choice of base size, multiplied by the
     * world X scale and truncated, so the root gives 1 and an unknown id -1.
     */
    private int getElementCurWidth(int id) {
        Object element = elements.get(id);
        boolean isNode = element instanceof SpriteNode;
        float scale = isNode ? ((SpriteNode) element).getWorldScaleX() : 1.0F;
        return (int) ((element instanceof ContainerNode ? ((ContainerNode) element).computeContentSize()[0]
                : isNode ? ((SpriteNode) element).getWidth() : element instanceof RootElement ? 1 : -1) * scale);
    }

    /**
     * Builds setTimeout, setInterval and one clear callback, which registerCallbacks binds to both
     * clear names.
     */
    private void initTimerCallbacks() {
        setTimeoutCallback = new JavaCallback() {
            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                int length = parameters.length();
                V8Function function;
                if (length > 0) {
                    function = readFunction(parameters, 0);
                } else {
                    function = null;
                }
                // The delay defaults to 1000 when missing. Without a function -1 is returned and
                // no timer is created. Timer handles come from the same counter as elements, so
                // destroyElement also accepts them.
                int delay = length > 1 ? readInt(parameters, 1) : 1000;
                if (function == null) {
                    return -1;
                }
                TimedCallback timer = createTimer(function, delay, -1);
                return registerElement(timer);
            }
        };
        setIntervalCallback = new JavaCallback() {
            @Override
            public Object invoke(V8Object receiver, V8Array parameters) {
                int length = parameters.length();
                V8Function function;
                if (length > 0) {
                    function = readFunction(parameters, 0);
                } else {
                    function = null;
                }
                // setInterval passes delay 0 and the interval, which defaults to 1000.
                int interval = length > 1 ? readInt(parameters, 1) : 1000;
                int id;
                if (function == null) {
                    id = -1;
                } else {
                    TimedCallback timer = createTimer(function, 0, interval);
                    id = registerElement(timer);
                }
                return id;
            }
        };
        clearTimerCallback = new JavaVoidCallback() {
            @Override
            public void invoke(V8Object receiver, V8Array parameters) {
                int id;
                if (parameters.length() > 0) {
                    id = readInt(parameters, 0);
                } else {
                    id = -1;
                }
                Object element = elements.get(id);
                // Only timer handles are cancelled and removed; clearing a sprite's id, for
                // example, does nothing.
                if (element instanceof TimedCallback) {
                    Engine.cancelTimer((TimedCallback) element);
                    elements.remove(Integer.valueOf(id));
                }
            }
        };
    }

    /**
     * Unscaled height: content height for containers, getHeight for other nodes, 1 for the root
     * canvas and -1 for missing or other handles. The container test comes first, so a container
     * reports its content height.
     */
    private int getElementHeight(int id) {
        Object element = elements.get(id);
        int height = 1;
        if (element instanceof ContainerNode) {
            height = ((ContainerNode) element).computeContentSize()[1];
        } else if (element instanceof SpriteNode) {
            height = ((SpriteNode) element).getHeight();
        } else if (!(element instanceof RootElement)) {
            height = -1;
        }
        return height;
    }

    /**
     * Appends JSON array items to a script array: ints, doubles, strings and booleans directly,
     * and nested objects and arrays as new script values filled recursively. Items of other types,
     * Long included, are not pushed, so later items move down one slot.
     */
    private void pushJsonArray(V8Array target, JSONArray source) {
        if (target != null && source != null) {
            for (int i = 0; i < source.length(); i++) {
                Object value = source.opt(i);
                if (value instanceof Integer) {
                    target.push(((Integer) value).intValue());
                } else if (value instanceof Double) {
                    target.push(((Double) value).doubleValue());
                } else if (value instanceof String) {
                    target.push((String) value);
                } else if (value instanceof Boolean) {
                    target.push(((Boolean) value).booleanValue());
                } else {
                    V8Object child;
                    if (value instanceof JSONObject) {
                        child = new V8Object(target.getRuntime());
                        pushJsonObject(child, (JSONObject) value);
                    } else {
                        if (!(value instanceof JSONArray)) {
                            // JSONObject.NULL is pushed as 0, not as a script null.
                            if (value == JSONObject.NULL) {
                                target.push(0);
                            }
                            continue;
                        }
                        V8Array childArray = new V8Array(target.getRuntime());
                        child = childArray;
                        pushJsonArray(childArray, (JSONArray) value);
                    }
                    target.push(child);
                }
            }
        }
    }

    /**
     * Returns the node's y counterpart below; both give -1.0 for handles that are not nodes.
     */
    private float getElementPosX(int id) {
        Object element = elements.get(id);
        return element instanceof SpriteNode ? ((SpriteNode) element).getX() : -1.0F;
    }

    /**
     * Copies a JSON object's entries onto a script object: Integer as int, Long and Double as
     * double, strings and booleans as they are, nested objects and arrays recursively, and
     * JSONObject.NULL as a null property. Entries of other types are left out, and key order
     * follows the JSONObject's iterator.
     */
    private void pushJsonObject(V8Object target, JSONObject source) {
        if (target != null && source != null) {
            Iterator<String> iterator = source.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                Object value = source.opt(key);
                if (value instanceof Integer) {
                    target.add(key, ((Integer) value).intValue());
                    continue;
                }
                double number;
                // A Long becomes a double, so values above 2^53 can change: 9007199254740993
                // arrives as 9007199254740992.
                if (value instanceof Long) {
                    number = ((Long) value).longValue();
                } else {
                    if (!(value instanceof Double)) {
                        if (value instanceof String) {
                            target.add(key, (String) value);
                            continue;
                        }
                        if (value instanceof Boolean) {
                            target.add(key, ((Boolean) value).booleanValue());
                            continue;
                        }
                        V8Object child;
                        if (value instanceof JSONObject) {
                            child = new V8Object(target.getRuntime());
                            pushJsonObject(child, (JSONObject) value);
                        } else {
                            if (!(value instanceof JSONArray)) {
                                if (value == JSONObject.NULL) {
                                    target.addNull(key);
                                }
                                continue;
                            }
                            V8Array childArray = new V8Array(target.getRuntime());
                            child = childArray;
                            pushJsonArray(childArray, (JSONArray) value);
                        }
                        target.add(key, child);
                        continue;
                    }
                    number = ((Double) value).doubleValue();
                }
                target.add(key, number);
            }
        }
    }

    private float getElementPosY(int id) {
        Object element = elements.get(id);
        return element instanceof SpriteNode ? ((SpriteNode) element).getY() : -1.0F;
    }

    /**
     * Only "true" in any letter case gives true; "1", "yes", "" and null give false.
     */
    private boolean parseBooleanParam(String value) {
        boolean result;
        try {
            result = Boolean.parseBoolean(value);
        } catch (Exception e) {
            System.out.println("sal error param type, boolean");
            result = false;
        }
        return result;
    }

    /**
     * Content width for containers, getWidth for other nodes, 1 for the root canvas and -1 for
     * missing or other handles.
     */
    private int getElementWidth(int id) {
        Object element = elements.get(id);
        return element instanceof ContainerNode ? ((ContainerNode) element).computeContentSize()[0]
                : element instanceof SpriteNode ? ((SpriteNode) element).getWidth()
                : element instanceof RootElement ? 1 : -1;
    }

    /**
     * Parses one comma piece as a float. Text that does not parse, including the empty piece from
     * a call without arguments, logs a message and gives 0.0; Float.parseFloat accepts surrounding
     * spaces.
     */
    private float parseFloatParam(String value) {
        float result;
        try {
            result = Float.parseFloat(value);
        } catch (Exception e) {
            System.out.println("sal error param type, float");
            result = 0.0F;
        }
        return result;
    }

    /**
     * Installs the per-frame script function only for a root handle; a null function is passed
     * through unchanged.
     */
    private void globalUpdate(int id, V8Function function) {
        if (elements.get(id) instanceof RootElement) {
            Engine.setFrameCallback(function);
        }
    }

    /**
     * Goes through the float parser and truncates toward zero, so "12.9" gives 12, "-3.5" gives -3
     * and "1e3" gives 1000; values beyond the int range clamp to Integer.MAX_VALUE or MIN_VALUE
     * under the float-to-int cast.
     */
    private int parseIntParam(String value) {
        return (int) parseFloatParam(value);
    }

    private void log(String message) {
        System.out.println("SAL log: " + message);
    }

    /**
     * Prints the script name of a call that is not implemented; callers that must answer then
     * return null, false or a fixed value.
     */
    private void reportUnsupported(String name) {
        System.out.println("SAL not supported function: " + name);
    }

    private void manualGc(int id, int level) {}

    /**
     * Binds the callback fields to their global script names on the runtime; initCallbacks must
     * have run first.
     */
    private void registerCallbacks() {
        runtime.registerJavaMethod(openDebuggerCallback, "SAL_openDebugger");
        runtime.registerJavaMethod(setFpsCallback, "SAL_setFPS");
        runtime.registerJavaMethod(globalUpdateCallback, "SAL_globalUpdate");
        runtime.registerJavaMethod(getCanvasCallback, "SAL_getCanvas");
        runtime.registerJavaMethod(setCanvasCallback, "SAL_setCanvas");
        runtime.registerJavaMethod(setBitmapFontCallback, "SAL_setBitmapFont");
        runtime.registerJavaMethod(getCaptureCallback, "SAL_getCapture");
        runtime.registerJavaMethod(switchFontCallback, "SAL_switchFont");
        runtime.registerJavaMethod(createAnimationCallback, "SALAnimation");
        runtime.registerJavaMethod(createColorCallback, "SALColor");
        runtime.registerJavaMethod(createSpriteCallback, "SALSprite");
        runtime.registerJavaMethod(createTextureCallback, "SALTexture");
        runtime.registerJavaMethod(createButtonCallback, "SALButton");
        runtime.registerJavaMethod(createGraphicCallback, "SALGraphic");
        runtime.registerJavaMethod(createWeatherCallback, "SALWeather");
        runtime.registerJavaMethod(createTextCallback, "SALText");
        runtime.registerJavaMethod(createContainerCallback, "SALContainer");
        runtime.registerJavaMethod(showContainerCallback, "SALShowContainer");
        runtime.registerJavaMethod(createActionCallback, "SALAction");
        runtime.registerJavaMethod(addElementCallback, "SAL_addElement");
        runtime.registerJavaMethod(setElementIndexCallback, "SAL_setElementIndex");
        runtime.registerJavaMethod(removeElementCallback, "SAL_removeElement");
        runtime.registerJavaMethod(setPositionCallback, "SAL_setPosition");
        runtime.registerJavaMethod(setRotateCallback, "SAL_setRotate");
        runtime.registerJavaMethod(resetElementCallback, "SAL_resetElement");
        runtime.registerJavaMethod(runActionCallback, "SAL_runAction");
        runtime.registerJavaMethod(getElementPosXCallback, "SAL_getElementPosX");
        runtime.registerJavaMethod(getElementPosYCallback, "SAL_getElementPosY");
        runtime.registerJavaMethod(getElementWidthCallback, "SAL_getElementWidth");
        runtime.registerJavaMethod(getElementHeightCallback, "SAL_getElementHeight");
        runtime.registerJavaMethod(getElementCurWidthCallback, "SAL_getElementCurWidth");
        runtime.registerJavaMethod(getElementCurHeightCallback, "SAL_getElementCurHeight");
        runtime.registerJavaMethod(ninePartDivideCallback, "SAL_ninePartDivide");
        runtime.registerJavaMethod(destroyElementCallback, "SAL_destroyElement");
        runtime.registerJavaMethod(setTextColorCallback, "SAL_setTextColor");
        runtime.registerJavaMethod(setElementClipCallback, "SAL_setElementClip");
        runtime.registerJavaMethod(resetElementClipCallback, "SAL_resetElementClip");
        runtime.registerJavaMethod(setElementMirrorTypeCallback, "SAL_setElementMirrorType");
        runtime.registerJavaMethod(setElementAnchorCallback, "SAL_setElementAnchor");
        runtime.registerJavaMethod(setElementVisibleCallback, "SAL_setElementVisible");
        runtime.registerJavaMethod(setContainerOffsetCallback, "SAL_setContainerOffset");
        runtime.registerJavaMethod(setElementSizeCallback, "SAL_setElementSize");
        runtime.registerJavaMethod(setElementScaleCallback, "SAL_setElementScale");
        runtime.registerJavaMethod(setElementOpacityCallback, "SAL_setElementOpacity");
        runtime.registerJavaMethod(setTextFontCallback, "SAL_setTextFont");
        runtime.registerJavaMethod(setTextStyleCallback, "SAL_setTextStyle");
        runtime.registerJavaMethod(getTextSizeCallback, "SAL_getTextSize");
        runtime.registerJavaMethod(setTextFontSizeCallback, "SAL_setTextFontSize");
        runtime.registerJavaMethod(stopElementActionCallback, "SAL_stopElementAction");
        runtime.registerJavaMethod(getElementCountCallback, "SAL_getElementCount");
        runtime.registerJavaMethod(getContainerSizeCallback, "SAL_getContainerSize");
        runtime.registerJavaMethod(setTransparencyFilteringCallback, "SAL_setTransparencyFiltering");
        runtime.registerJavaMethod(setMaskCallback, "SAL_setMask");
        runtime.registerJavaMethod(setElementMouseEnableCallback, "SAL_setElementMouseEnable");
        runtime.registerJavaMethod(setElementBlockTouchCallback, "SAL_setElementBlockTouch");
        runtime.registerJavaMethod(setAnimationPlayCallback, "SAL_setAnimationPlay");
        runtime.registerJavaMethod(setElementViewportCallback, "SAL_setElementViewport");
        runtime.registerJavaMethod(setElementListInfoCallback, "SAL_setElementListInfo");
        runtime.registerJavaMethod(addClickCallback, "SAL_addClick");
        runtime.registerJavaMethod(addTouchDownCallback, "SAL_addTouchDown");
        runtime.registerJavaMethod(addTouchUpCallback, "SAL_addTouchUp");
        runtime.registerJavaMethod(addTouchCancelCallback, "SAL_addTouchCancel");
        runtime.registerJavaMethod(addTouchMoveCallback, "SAL_addTouchMove");
        runtime.registerJavaMethod(removeClickCallback, "SAL_removeClick");
        runtime.registerJavaMethod(removeTouchDownCallback, "SAL_removeTouchDown");
        runtime.registerJavaMethod(removeTouchUpCallback, "SAL_removeTouchUp");
        runtime.registerJavaMethod(removeTouchCancelCallback, "SAL_removeTouchCancel");
        runtime.registerJavaMethod(removeTouchMoveCallback, "SAL_removeTouchMove");
        runtime.registerJavaMethod(addTouchEnterCallback, "SAL_addTouchEnter");
        runtime.registerJavaMethod(removeTouchEnterCallback, "SAL_removeTouchEnter");
        runtime.registerJavaMethod(clearStorageCallback, "SAL_clearStorage");
        runtime.registerJavaMethod(setStorageCallback, "SAL_setStorage");
        runtime.registerJavaMethod(getStorageCallback, "SAL_getStorage");
        runtime.registerJavaMethod(removeStorageCallback, "SAL_removeStorage");
        runtime.registerJavaMethod(getStorageInfoCallback, "SAL_getStorageInfo");
        runtime.registerJavaMethod(requestCallback, "SAL_request");
        runtime.registerJavaMethod(uploadImageCallback, "SAL_uploadImage");
        runtime.registerJavaMethod(createAudioCallback, "SALAudio");
        runtime.registerJavaMethod(playAudioCallback, "SAL_playAudio");
        runtime.registerJavaMethod(resumeAudioCallback, "SAL_resumeAudio");
        runtime.registerJavaMethod(pauseAudioCallback, "SAL_pauseAudio");
        runtime.registerJavaMethod(stopAudioCallback, "SAL_stopAudio");
        runtime.registerJavaMethod(setAudioVolumeCallback, "SAL_setAudioVolume");
        runtime.registerJavaMethod(createVideoCallback, "SALVideo");
        runtime.registerJavaMethod(playVideoCallback, "SAL_playVideo");
        runtime.registerJavaMethod(videoFinishCallback, "SAL_videoFinish");
        runtime.registerJavaMethod(setTimeoutCallback, "SAL_setTimeout");
        runtime.registerJavaMethod(setIntervalCallback, "SAL_setInterval");
        // clearTimerCallback is bound under both clear names, so either name clears a timeout or
        // an interval.
        runtime.registerJavaMethod(clearTimerCallback, "SAL_clearTimeout");
        runtime.registerJavaMethod(clearTimerCallback, "SAL_clearInterval");
        runtime.registerJavaMethod(logCallback, "SAL_log");
        runtime.registerJavaMethod(alertCallback, "SAL_alert");
        runtime.registerJavaMethod(addUploadLogCallback, "SAL_addUploadLog");
        runtime.registerJavaMethod(preloadCallback, "SAL_preload");
        runtime.registerJavaMethod(setVisibleChangeListenerCallback, "SAL_setVisibleChangeListener");
        runtime.registerJavaMethod(localToGlobalCallback, "SAL_localToGlobal");
        runtime.registerJavaMethod(openWebViewCallback, "SAL_openWebView");
        runtime.registerJavaMethod(manualGcCallback, "SAL_manualGC");
        runtime.registerJavaMethod(shareCallback, "SAL_share");
        runtime.registerJavaMethod(openShareMenuCallback, "SAL_openShareMenu");
        runtime.registerJavaMethod(showAdVideoCallback, "SAL_showADVideo");
        runtime.registerJavaMethod(recorderCallback, "SAL_Recorder");
        runtime.registerJavaMethod(getCurrencyCallback, "SAL_getCurrency");
        runtime.registerJavaMethod(rechargeCallback, "SAL_recharge");
        runtime.registerJavaMethod(loginCallback, "SAL_Login");
        runtime.registerJavaMethod(isLoginCallback, "SAL_isLogin");
        runtime.registerJavaMethod(checkSessionCallback, "SAL_checkSession");
        runtime.registerJavaMethod(payMoneyCallback, "SAL_payMoney");
        runtime.registerJavaMethod(getUserDataCallback, "SAL_getUserData");
        runtime.registerJavaMethod(getGameInfoCallback, "SAL_getGameInfo");
        runtime.registerJavaMethod(getHttpProtocolCallback, "SAL_getHTTPProtocol");
        runtime.registerJavaMethod(exitCallback, "SAL_exit");
        runtime.registerJavaMethod(openMenuCallback, "SAL_openMenu");
        runtime.registerJavaMethod(getScreenStateCallback, "SAL_getScreenState");
        runtime.registerJavaMethod(exitOrFullScreenCallback, "SAL_exitOrFullScreen");
        runtime.registerJavaMethod(checkSrcPreloadedCallback, "SAL_checkSRCPreloaded");
        runtime.registerJavaMethod(collectCallback, "SAL_collect");
        runtime.registerJavaMethod(sendMessageCallback, "SAL_sendMessage");
        runtime.registerJavaMethod(callInputCallback, "SAL_callInput");
        runtime.registerJavaMethod(getSignCallback, "SAL_getSign");
    }

    /**
     * Applies nine-part padding to a NamedTextureSprite: exactly four numbers, for example [8, 8,
     * 16, 16], set the padding for the given width and height, and any other count or a missing
     * array clears it. Other handle types are ignored.
     */
    private void ninePartDivide(int id, V8Array padding, int width, int height) {
        Object element = elements.get(id);
        if (element instanceof NamedTextureSprite) {
            if (padding != null && padding.length() == 4) {
                int[] values = new int[4];
                for (int i = 0; i < 4; i++) {
                    values[i] = readInt(padding, i);
                }
                ((TexturedSprite) element).setPadding(values, width, height);
            } else {
                ((TexturedSprite) element).clearPadding();
            }
        }
    }

    /**
     * Stops every registered audio player, then empties the handle map, restarts handles at 0 and
     * drops the session.
     */
    private void clear() {
        for (Integer key : elements.keySet()) {
            int id = key;
            Object element = elements.get(id);
            if (element instanceof AudioPlayer) {
                ((AudioPlayer) element).stop();
            }
        }
        elements.clear();
        nextId = 0;
        session = null;
    }

    private void enableDebugger(int flag) {
        Engine.isDebuggerOpen = true;
    }

    /**
     * Walks a container depth first and removes the handle stored in each descendant's index
     * field. The count comes from getChildren and each child is fetched with getChild; null
     * children are skipped. The container's own handle is removed by destroyElement or by the
     * level above.
     */
    private void unregisterChildren(ContainerNode container) {
        List<SpriteNode> children = container.getChildren();
        int count = children == null ? 0 : children.size();
        for (int i = 0; i < count; i++) {
            SpriteNode child = container.getChild(i);
            if (child != null) {
                if (child instanceof ContainerNode) {
                    unregisterChildren((ContainerNode) child);
                }
                elements.remove(Integer.valueOf(child.index));
            }
        }
    }

    private void playVideo(int id, String path) {
        Object element = elements.get(id);
        if (!(element instanceof VideoPlayer)) {
            return;
        }
        ((VideoPlayer) element).play(path, false);
    }

    /**
     * A null function leaves that slot without a listener. Each listener calls its function with
     * jsArgs and is skipped while Engine.isExiting is set.
     */
    private void bindEventHandlers(SpriteNode node, V8Function onFirst, V8Function onSecond) {
        node.setCallbacks(onFirst != null ? new JsonListener() {
            @Override
            public void onJsonReady(JSONObject result) {
                if (!Engine.isExiting) {
                    onFirst.call(onFirst, Engine.jsArgs);
                }
            }
        } : null, onSecond != null ? new JsonListener() {
            @Override
            public void onJsonReady(JSONObject result) {
                if (!Engine.isExiting) {
                    onSecond.call(onSecond, Engine.jsArgs);
                }
            }
        } : null);
    }

    /**
     * Queues a list of files for a root handle and reports progress to the script. With paths
     * given but an id that is not a root, nothing is queued and the function does not run.
     */
    private void preload(int id, V8Array paths, V8Function callback, boolean useLoader) {
        if (paths != null && paths.length() > 0) {
            if (!(elements.get(id) instanceof RootElement)) {
                return;
            }
            int length = paths.length();
            String[] files = new String[length];
            for (int i = 0; i < length; i++) {
                files[i] = readString(paths, i);
            }
            // Progress is truncated to four decimals: "process" 0.123456 becomes 1234.56, then
            // 1234, then 0.1234. A missing process reads as NaN, which the int cast turns into 0.
            Engine.queuePreload(files, callback != null ? new JsonListener() {
                @Override
                public void onJsonReady(JSONObject result) {
                    if (!Engine.isExiting) {
                        V8Array args = new V8Array(callback.getRuntime());
                        // progress rounded to four decimals
                        callback.call(callback,
                                args.push((int) (result.optDouble("process") * 10000.0) * 1.0F / 10000.0F));
                    }
                }
            } : null, !useLoader ? 1 : 0);
            return;
        }
        // With no paths the function runs at once with 1, without the root check, unless the
        // engine is exiting.
        if (!Engine.isExiting && callback != null) {
            callback.call(callback, new V8Array(callback.getRuntime()).push(1));
        }
    }

    /**
     * Applies only the fields present in info to a node. An angle rotates about centerX and
     * centerY, each 0.5 by default.
     */
    private void applyElementInfo(int id, JSONObject info) {
        if (info == null) {
            return;
        }
        Object element = elements.get(id);
        if (!(element instanceof SpriteNode)) {
            return;
        }
        SpriteNode node = (SpriteNode) element;
        if (info.has("opacity")) {
            node.setAlpha((float) info.optDouble("opacity"));
        }
        // The bounds are read after the opacity change and before position, scale and size are
        // applied, so fallback values are those from before this call: {x: 10} moves the node to
        // (10, its current y).
        Bounds rect = node.getRect();
        if (info.has("x") || info.has("y")) {
            node.setPosition((float) info.optDouble("x", rect.x), (float) info.optDouble("y", rect.y));
        }
        if (info.has("scaleX") || info.has("scaleY")) {
            node.setScale((float) info.optDouble("scaleX", rect.scaleX), (float) info.optDouble("scaleY", rect.scaleY));
        }
        if (info.has("width") || info.has("height")) {
            // Unlike position and scale, a lone width or height sets the other to 0, so {width:
            // 100} sets size (100, 0).
            node.setSize(info.optInt("width", 0), info.optInt("height", 0));
        }
        if (info.has("angle")) {
            node.setRotation(info.optInt("angle"), (float) info.optDouble("centerX", 0.5),
                    (float) info.optDouble("centerY", 0.5));
        }
    }

    private void removeClickListener(int id, V8Function function, V8Array data, V8Object options) {
        Object element = elements.get(id);
        if (!(element instanceof SpriteNode)) {
            return;
        }
        ((SpriteNode) element).removeListener(TouchType.click, function);
    }

    /**
     * Draws the shape selected by type from a flat number list, doing nothing when the list is
     * shorter than that type needs or the type is not 0 to 4. Type 0 is a rectangle [x, y, w, h];
     * 1 plain vertices, at least six; 2 a ring sector [x, y, radius, start, end], with angles 0
     * and 360 when fewer than five values are given; 3 textured vertices, at least two; 4 a
     * rectangle or, with a fifth value, a corner frame.
     */
    private void applyGeometry(BufferedSprite graphic, int type, V8Array points, int color) {
        int length = points.length();
        if (type != 0) {
            if (type != 1) {
                if (type != 2) {
                    if (type != 3) {
                        if (type == 4 && length >= 4) {
                            int[] values = new int[length];
                            for (int i = 0; i < length; i++) {
                                values[i] = readInt(points, i);
                            }
                            graphic.setPosition(values[0], values[1]);
                            if (length > 4) {
                                // With five or more values the fifth goes to setCornerFrame, with
                                // 0 as its fourth argument; values after the fifth are read but
                                // not passed on.
                                graphic.setCornerFrame(values[2], values[3], values[4], 0, color);
                            } else {
                                graphic.setRectangle(values[2], values[3], color);
                            }
                        }
                    } else if (length >= 2) {
                        float[] vertices = new float[length];
                        for (int i = 0; i < length; i++) {
                            vertices[i] = readInt(points, i);
                        }
                        graphic.setTexturedVertices(vertices, color);
                    }
                } else if (length >= 3) {
                    graphic.setPosition(readInt(points, 0), readInt(points, 1));
                    int radius = readInt(points, 2);
                    int start = 0;
                    int end = 360;
                    if (points.length() > 4) {
                        start = readInt(points, 3);
                        end = readInt(points, 4);
                    }
                    graphic.setRingSector(radius, start, end, color);
                }
            } else if (length >= 6) {
                // Vertex values pass through readInt before becoming floats, so 10.7 is stored as
                // 10.0.
                float[] vertices = new float[length];
                for (int i = 0; i < length; i++) {
                    vertices[i] = readInt(points, i);
                }
                graphic.setPlainVertices(vertices, color);
            }
        } else if (length >= 4) {
            graphic.setPosition(readInt(points, 0), readInt(points, 1));
            graphic.setRectangle(readInt(points, 2), readInt(points, 3), color);
        }
    }

    /**
     * Counterpart of addElement: detaches a node from the root through Engine.removeSprite or from
     * a container through removeChild. The handle stays registered, so the node can be added
     * again; destroyElement is what releases it.
     */
    private void removeElement(int parentId, int childId) {
        Object child = elements.get(childId);
        if (!(child instanceof SpriteNode)) {
            return;
        }
        Object parent = elements.get(parentId);
        if (parent instanceof RootElement) {
            Engine.removeSprite((SpriteNode) child);
        } else if (parent instanceof ContainerNode) {
            ((ContainerNode) parent).removeChild((SpriteNode) child);
        }
    }

    private void removeTouchCancelListener(int id, V8Function function, V8Array data, V8Object options) {
        Object element = elements.get(id);
        if (!(element instanceof SpriteNode)) {
            return;
        }
        ((SpriteNode) element).removeListener(TouchType.touchCancel, function);
    }

    private void registerVisibleListener(V8Function function) {
        Engine.setVisibleChangeCallback(function);
    }

    /**
     * Forwards data to the session's logError. The field is read once into a local, so the null
     * check and the call use the same session.
     */
    public void notifySession(String data) {
        Session current = session;
        if (current != null) {
            current.logError(data);
        }
    }

    /**
     * Stops audio and drops the handles and the session through clear, then forgets the shared
     * instance so the next getInstance starts with a new bridge.
     */
    public void release() {
        clear();
        instance = null;
    }

    /**
     * jsArgs is created first because listeners built by the callbacks pass it to script
     * functions. The callback objects must exist before registerCallbacks hands them to the
     * runtime, so these two steps cannot swap. Engine.isExiting is cleared last; until then,
     * listeners skip calling into the script.
     */
    public void initialize(V8 runtime) {
        this.runtime = runtime;
        Engine.jsArgs = new V8Array(runtime);
        initCallbacks();
        registerCallbacks();
        Engine.isExiting = false;
    }

    /**
     * Session used by the platform callbacks. It may be set before or after initialize, and clear
     * resets it to null.
     */
    public void setSession(Session session) {
        this.session = session;
    }

    // marks the handle of the root canvas
    class RootElement {}
}
