/*
 * Animates three effects chosen by a mode number. Sparks and snow are textured quads in this
 * sprite and in two extra layers with their own random positions and dimmer tints. Each update
 * moves every quad on the CPU, wraps those that leave the screen and reuploads the buffers. Rain
 * instead fills a GPU vertex buffer once with random per-particle values and leaves the animation
 * to GlRenderer.drawParticles, advancing only a time value. The texture named at construction
 * supplies the handle rain drawing needs.
 */
package com.f.a.anim;

import android.graphics.Color;
import android.opengl.GLES20;

import com.f.a.storage.FileCache;
import com.f.a.storage.GlRenderer;
import com.f.a.storage.GlUtil;
import com.f.core.Engine;
import com.f.core.JsonListener;
import com.f.core.Texture;

import org.json.JSONObject;

/**
 * Particle effect drawn as this sprite plus two BufferedSprite layers of its own. setMode stores
 * requestedMode, and update applies it through lastMode.
 */
public class ParticleSystem extends BufferedSprite {
    /**
     * Both start at 0, which draws and steps nothing until setMode is followed by an update.
     */
    private int requestedMode = 0;
    private int lastMode = 0;
    /**
     * Quads per sprite layer, reset by each pattern: 10 sparks, 30 snow, 90 rain.
     */
    private int particleCount = 30;
    private int particleHeight = 0;
    private int particleWidth = 0;
    /**
     * Stepping indexes the layers' vertices by the same particle index, so each layer must hold as
     * many quads as particleCount.
     */
    private BufferedSprite[] particles = null;
    /**
     * -1 means not yet loaded or created; uploadSimulation does nothing while either handle is -1.
     */
    private int textureHandle = -1;
    private int bufferHandle = -1;
    private float speed = 0;
    private float drift = 0;
    /**
     * Rain parameters handed to drawParticles; time grows by 0.001 on each rain update.
     */
    private float time = 0;
    private String textureName = null;

    public ParticleSystem(String textureName)
    {
        particles = new BufferedSprite[2];
        particles[0] = new BufferedSprite();
        particles[1] = new BufferedSprite();

        if (textureName != null && textureName.length() > 0) {
            this.textureName = textureName;

            // An uncached texture is fetched first and its handle taken in the preload callback,
            // and until then rain draws nothing; a null or empty name leaves textureHandle at -1
            // for good.
            if (!FileCache.getInstance().isCached(this.textureName)) {
                Engine.queuePreload(new String[]{this.textureName},
                        new JsonListener() {
                    @Override
                    public void onJsonReady(JSONObject json) {
                        loadTextureHandle();
                    }

                }, 0);
            } else {
                loadTextureHandle();
            }
        }
    }

    private void uploadSimulation()
    {
        if (textureHandle == -1 || bufferHandle == -1) {
            return;
        }

        // Rain is drawn entirely by the renderer from the GPU buffer; this sprite's own vertices
        // are not drawn in that mode.
        GlRenderer.getInstance().drawParticles(textureHandle,
                time, drift, speed, bufferHandle, particleCount);
    }

    private void initSnowPattern()
    {
        // Snow quads are 4 pixels wide and 30 tall, each given as two corner points, so each quad
        // takes 4 floats.
        particleCount = 30;
        particleWidth = 4;
        particleHeight = particleCount;

        float[] snowVertices = new float[particleCount * 4];
        // The screen width is split into one column per particle, e.g. width 720 gives range 24,
        // and each particle sits in its own column shifted by a shared random offset.
        int range = Engine.scaledWidth / particleCount;
        int offset = (int) (Math.random() * range);

        for (int i = 0; i < particleCount; i++) {
            int yTop = (int) (Math.random() * Engine.scaledHeight);
            int yBottom = yTop + particleHeight;
            int xRight = (i * range) + offset;
            int xLeft = xRight - particleWidth;

            snowVertices[i << 2] = xRight;
            snowVertices[(i << 2) + 1] = yTop;
            snowVertices[(i << 2) + 2] = xLeft;
            snowVertices[(i << 2) + 3] = yBottom;
        }

        setTexturedVertices(snowVertices, Color.WHITE);

        int length = particles.length;

        for (int p = 0; p < length; p++) {
            // Layer tints fall with the index: for two layers, layer 0 gets ((1 + 1) * 255) / 2 =
            // 255 and layer 1 gets 382, masked to 126.
            int alpha = ((((length >> 1) + (p + 1)) * 255) / length) & 0xff;

            for (int k = 0; k < particleCount; k++) {
                offset = (int) (Math.random() * range);

                int yTop = (int) (Math.random() * Engine.scaledHeight);
                int yBottom = yTop + particleHeight;
                int xRight = offset + (k * range);
                int xLeft = xRight - particleWidth;

                snowVertices[k << 2] = xRight;
                snowVertices[(k << 2) + 1] = yTop;
                snowVertices[(k << 2) + 2] = xLeft;
                snowVertices[(k << 2) + 3] = yBottom;
            }

            // The alpha byte is repeated in all four channels, so the tint is a grey as light as
            // it is opaque, e.g. 0x7E7E7E7E for layer 1.
            int packedColor = (alpha << 24) |
                              (alpha << 16) |
                              (alpha << 8) |
                              alpha;

            // snowVertices can be refilled for each layer because setTexturedVertices clones the
            // array it is given.
            particles[p].setTexturedVertices(snowVertices, packedColor);
        }
    }

    private void initRainState()
    {
        particleCount = 90;
        time = 0;
        speed = 3.0f;
        drift = 0.5f;

        // Each rain particle takes 10 random floats: three in [-1, 1), two in [1, 2), one in [0,
        // 1), an angle in [0, 2π), then values in [0, 20), [0, 10) and [5, 15). They are written
        // straight into vertices, skipping storeVertices, so no NDC conversion happens and
        // vertexCount keeps its earlier value.
        vertices = new float[10 * particleCount];
        
        for (int i = 0; i < particleCount; i++) {
            vertices[i*10]     = (float) ((Math.random() * 2.0) - 1.0);
            vertices[i*10 + 1] = (float) ((Math.random() * 2.0) - 1.0);
            vertices[i*10 + 2] = (float) ((Math.random() * 2.0) - 1.0);
            vertices[i*10 + 3] = (float) (Math.random() + 1.0);
            vertices[i*10 + 4] = (float) (Math.random() + 1.0);
            vertices[i*10 + 5] = (float) (Math.random());
            vertices[i*10 + 6] = (float) (Math.random() * 2.0 * Math.PI);
            vertices[i*10 + 7] = (float) (Math.random() * 20.0);
            vertices[i*10 + 8] = (float) (Math.random() * 10.0);
            vertices[i*10 + 9] = (float) ((Math.random() * 10.0) + 5);
        }

        // Copies the values into vertexBuffer, which createVertexBuffer then takes as its source.
        uploadVertexBuffer();
        // The buffer of an earlier rain goes before the new one replaces its handle.
        GlRenderer.getInstance().deleteBuffer(bufferHandle);
        bufferHandle = GlRenderer.getInstance().createVertexBuffer(vertexBuffer, 4);
    }

    /**
     * Reinitialises only when the requested mode changes. 1 means sparks, 2 snow and 3 rain. Any
     * other value is stored but initialises nothing, and update and draw then skip.
     */
    private void applyModeChange()
    {
        if (requestedMode == lastMode) {
            return;
        }

        lastMode = requestedMode;

        switch (lastMode) {
            case 1: initSparkPattern(); break;
            case 2: initSnowPattern(); break;
            case 3: initRainState(); break;
        }
    }

    private void initSparkPattern()
    {
        particleCount = 10;
        particleWidth = 30;
        particleHeight = 16;

        float[] sparkVertices = new float[particleCount << 2];
        // Rows are spaced so ten sparks cover the height plus a thirtieth of the width, e.g. 1280
        // by 720 gives (1280 + 24) / 10 = 130 pixels each, with one random offset for this
        // sprite's sparks.
        int sparkSpacing = (Engine.scaledHeight + (Engine.scaledWidth / 30)) / particleCount;
        int range = sparkSpacing;
        int offset = (int) (Math.random() * range);

        for (int i = 0; i < particleCount; i++) {
            int xStart = (int) (Math.random() * Engine.scaledWidth);
            // Each spark is 120 pixels wide and reaches 64 pixels above yTop, four times
            // particleWidth and particleHeight.
            int xEnd = xStart + (particleWidth << 2);
            int yTop = (i * sparkSpacing) + offset;
            int yBottom = yTop - (particleHeight << 2);

            sparkVertices[i << 2] = xStart;
            sparkVertices[(i << 2) + 1] = yTop;
            sparkVertices[(i << 2) + 2] = xEnd;
            sparkVertices[(i << 2) + 3] = yBottom;
        }

        setTexturedVertices(sparkVertices, Color.WHITE);

        int length = particles.length;

        for (int p = 0; p < length; p++) {
            // Same layer alpha as the snow pattern: 255, then 126.
            int alpha = ((((length >> 1) + (p + 1)) * 255) / length) & 0xff;

            for (int k = 0; k < particleCount; k++) {
                // Each layer draws a new offset per spark, unlike this sprite's single shared
                // offset.
                offset = (int) (Math.random() * range);

                int xStart = (int) (Math.random() * Engine.scaledWidth);
                int xEnd = xStart + (particleWidth << 2);
                int yTop = offset + (k * sparkSpacing);
                int yBottom = yTop - (particleHeight << 2);

                sparkVertices[k << 2] = xStart;
                sparkVertices[(k << 2) + 1] = yTop;
                sparkVertices[(k << 2) + 2] = xEnd;
                sparkVertices[(k << 2) + 3] = yBottom;
            }

            int packedColor = (alpha << 24) |
                              (alpha << 16) |
                              (alpha << 8) |
                              alpha;

            particles[p].setTexturedVertices(sparkVertices, packedColor);
        }
    }

    private void loadTextureHandle()
    {
        Texture texture = GlRenderer.getInstance().acquireTexture(textureName);

        // A failed lookup leaves textureHandle at -1, so rain stays undrawn.
        if (texture != null) {
            textureHandle = texture.textureId;
        }
    }

    private void stepRain()
    {
        // Steps are the particle size as a fraction of the screen, e.g. 4 / 720 across and 30 /
        // 1280 down per update for snow; subtracting them moves each quad left and down.
        float deltaX = particleWidth * 1.0f / Engine.scaledWidth;
        float deltaY = particleHeight * 1.0f / Engine.scaledHeight;
        int range = Engine.scaledWidth / particleCount;

        for (int i = 0; i < particleCount; i++) {
            // A quad whose top y has reached -1, the bottom of the NDC range, restarts at y 1 in
            // its own column, two steps tall.
            if (vertices[(i << 2) + 1] <= -1f) {
                // reset particle to top of screen at random X
                vertices[i << 2] = GlUtil.getInstance().screenToNdcX((i * range) + (int) (Math.random() * range));
                vertices[(i << 2) + 2] = vertices[i << 2] - deltaX;
                vertices[(i << 2) + 1] = 1f;
                vertices[(i << 2) + 3] = 1.f - (deltaY * 2);
            } else {
                // move down and to the left
                vertices[i << 2] -= deltaX;
                vertices[(i << 2) + 2] -= deltaX;
                vertices[(i << 2) + 1] -= deltaY;
                vertices[(i << 2) + 3] -= deltaY;
            }

            // Each layer keeps its own positions, so its quads wrap independently of this
            // sprite's.
            for (int k = 0; k < particles.length; k++) {
                if (particles[k].vertices[(i << 2) + 1] <= -1f) {
                    particles[k].vertices[i << 2] = GlUtil.getInstance().screenToNdcX((i * range) + (int) (Math.random() * range));
                    particles[k].vertices[(i << 2) + 2] = particles[k].vertices[i << 2] - deltaX;
                    particles[k].vertices[(i << 2) + 1] = 1f;
                    particles[k].vertices[(i << 2) + 3] = 1.f - (deltaY * 2);
                } else {
                    particles[k].vertices[i << 2] -= deltaX;
                    particles[k].vertices[(i << 2) + 2] -= deltaX;
                    particles[k].vertices[(i << 2) + 1] -= deltaY;
                    particles[k].vertices[(i << 2) + 3] -= deltaY;
                }
            }
        }

        // Buffers are refilled only after every quad has moved; the base update then runs for this
        // sprite and for each layer.
        uploadVertexBuffer();

        for (int k = 0; k < particles.length; k++) {
            particles[k].uploadVertexBuffer();
        }

        super.update();

        for (int k = 0; k < particles.length; k++) {
            particles[k].update();
        }
    }

    private void stepIdle()
    {
        time += 0.001f;
    }

    private void stepMode()
    {
        // Stepping follows lastMode: 1 moves sparks left and down with a wrap at the left edge, 2
        // moves snow down through stepRain, and 3 only advances time for the GPU-driven rain.
        switch (lastMode) {
            case 1: stepSparks(); break;
            case 2: stepRain(); break;
            case 3: stepIdle(); break;
        }
    }

    private void stepSparks()
    {
        float deltaX = particleWidth * 1.0f / Engine.scaledWidth;
        float deltaY = particleHeight * 1.0f / Engine.scaledHeight;
        // particleSlices is the column count times the spark height, e.g. 720 / 30 = 24 columns
        // times 16 is 384. A respawned spark gets a row of (1280 + 384) / 10 = 166 pixels, lifted
        // up by those 384 pixels.
        int particleColumns = (Engine.scaledWidth / particleWidth);
        int particleSlices = (particleColumns * particleHeight);
        int range = (Engine.scaledHeight + particleSlices) / particleCount;

        for (int i = 0; i < particleCount; i++) {
            // The test reads the quad's second x. On a wrap the first x goes to 1, the second to
            // eight steps left of it, and the lower y to eight steps below the new top.
            if (vertices[(i << 2) + 2] <= -1f) {
                // wrap back to the right edge at a new height
                vertices[i << 2] = 1f;
                vertices[(i << 2) + 2] = 1f - (deltaX * 8);
                vertices[(i << 2) + 1] = GlUtil.getInstance().screenToNdcY(((i * range) + (int) (range * Math.random())) - particleSlices);
                vertices[(i << 2) + 3] = vertices[(i << 2) + 1] - (deltaY * 8);
            } else {
                // move left and down
                vertices[i << 2] -= deltaX;
                vertices[(i << 2) + 2] -= deltaX;
                vertices[(i << 2) + 1] -= deltaY;
                vertices[(i << 2) + 3] -= deltaY;
            }

            for (int k = 0; k < particles.length; k++) {
                if (particles[k].vertices[(i << 2) + 2] <= -1f) {
                    particles[k].vertices[i << 2] = 1f;
                    particles[k].vertices[(i << 2) + 2] = 1f - (deltaX * 8);
                    particles[k].vertices[(i << 2) + 1] = GlUtil.getInstance().screenToNdcY(((i * range) + (int) (range * Math.random())) - particleSlices);
                    particles[k].vertices[(i << 2) + 3] = particles[k].vertices[(i << 2) + 1] - (deltaY * 8);
                } else {
                    particles[k].vertices[i << 2] -= deltaX;
                    particles[k].vertices[(i << 2) + 2] -= deltaX;
                    particles[k].vertices[(i << 2) + 1] -= deltaY;
                    particles[k].vertices[(i << 2) + 3] -= deltaY;
                }
            }
        }

        uploadVertexBuffer();

        for (int k = 0; k < particles.length; k++) {
            particles[k].uploadVertexBuffer();
        }

        super.update();

        for (int k = 0; k < particles.length; k++) {
            particles[k].update();
        }
    }

    public void setMode(int mode)
    {
        this.requestedMode = mode;
    }

    @Override
    public void destroy()
    {
        super.destroy();

        if (particles != null) {
            for (int i = 0; i < particles.length; i++) {
                particles[i].destroy();
                particles[i] = null;
            }

            particles = null;
        }

        // Resources are released by name and handle, then the handles go back to -1 so
        // uploadSimulation does nothing afterwards.
        GlRenderer.getInstance().releaseTextureByName(textureName);
        GlRenderer.getInstance().deleteBuffer(bufferHandle);

        textureHandle = -1;
        bufferHandle = -1;
        speed = 0;
        drift = 0;
        time = 0;
        textureName = "";
    }

    @Override
    public void draw()
    {
        if (lastMode <= 0 || lastMode > 3) {
            return;
        }

        Texture texture = null;

        if (parent != null) {
            texture = parent.getTexture();
        }

        if (texture != null) {
            if (texture.textureId != -1) {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, texture.textureId);
            }

            // This viewport covers the whole parent texture with no pivot inset.
            GLES20.glViewport(0, 0, texture.width, texture.height);
        }

        // Sparks and snow draw this sprite's quads, then each layer's; rain draws only the
        // renderer's simulation.
        if (lastMode != 3) {
            super.draw();

            for (int i = 0; i < particles.length; i++) {
                particles[i].draw();
            }
        } else {
            uploadSimulation();
        }

        if (texture != null) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glViewport(Engine.offsetX, Engine.offsetY,
                    (int) (Engine.scaledWidth * Engine.scale),
                    (int) (Engine.scaledHeight * Engine.scale));
        }
    }
    
    @Override
    public void update()
    {
        // The pending mode is applied before stepping, so a new pattern is initialised and moved
        // in the same update.
        applyModeChange();

        if (lastMode <= 0 || lastMode > 3) {
            return;
        }

        stepMode();
    }
}
