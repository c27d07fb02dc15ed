package com.engine.core.render;

/**
 * Callback interface for notifying when the {@link GameView} is ready.
 * <p>
 * Implement this interface and pass it to the {@link GameView} constructor.
 * </p>
 */
public interface ReadyCallback {

    /**
     * Called once the rendering surface has been created and the script
     * runtime has been initialised.
     */
    void onReady();
}
