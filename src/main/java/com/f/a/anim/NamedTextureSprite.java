/*
 * Shows a texture looked up by name, loading it at once when the name is empty or already cached
 * and otherwise after a queued preload finishes. reloadTexture swaps the renderer's texture and
 * sizes the sprite to it. It then refreshes texture coordinates and geometry and fires start on
 * success or end on failure.
 */
package com.f.a.anim;

import com.f.a.storage.FileCache;
import com.f.a.storage.GlRenderer;
import com.f.core.Engine;
import com.f.core.JsonListener;

import org.json.JSONObject;

public class NamedTextureSprite extends TexturedSprite {
    public String textureName = null;

    private void reloadTexture()
    {
        if (texture != null) {
            GlRenderer.getInstance().releaseTexture(texture);
        }

        texture = GlRenderer.getInstance().acquireTexture(textureName);

        if (texture == null) {
            width = 0;
            height = 0;
        } else {
            width = texture.width;
            height = texture.height;
        }

        updateTexCoords(orientation);
        markDirty();

        // An empty name that yields no texture fires neither event.
        if (texture != null) {
            fireStart();
        } else if (textureName.length() > 0) {
            fireEnd();
        }
    }

    public void setTextureName(final String name)
    {
        // Asking for the current name again only repeats the start event; name must not be null.
        if (name.equals(textureName)) {
            if (name.length() > 0) {
                fireStart();
            }

            return;
        }

        textureName = name;

        boolean isLocalOrCached = (name.length() <= 0 || FileCache.getInstance().isCached(textureName));

        if (isLocalOrCached) {
            reloadTexture();
        } else {
            Engine.queuePreload(new String[]{textureName}, new JsonListener() {
                @Override
                public void onJsonReady(JSONObject json) {
                    // A sprite released or given another name while the preload ran ignores the
                    // result.
                    if (released) {
                        return;
                    }

                    if (name.equals(textureName)) {
                        reloadTexture();
                    }
                }

            }, 1);
        }
    }
}
