/*
 * Holds a GL texture id with its size, frame count and pivot. fromBitmap and load upload a bitmap
 * through the shared GlRenderer and take its dimensions. The private constructor means instances
 * come only from create or fromBitmap.
 */
package com.f.core;

import android.graphics.Bitmap;

import com.f.a.storage.GlRenderer;

public class Texture {
   public int frames = 1;
   public int height;
   public int pivotX = 0;
   public int pivotY = 0;
   public int textureId;
   public int width;

   private Texture(int textureId, int width, int height) {
      this.textureId = textureId;
      this.width = width;
      this.height = height;
   }

   public static Texture create(int textureId, int width, int height) {
      return new Texture(textureId, width, height);
   }

   public static Texture fromBitmap(Bitmap bitmap) {
      if (bitmap == null) {
         return null;
      } else {
         // Starts with id -1 and zero size, which load replaces.
         Texture texture = new Texture(-1, 0, 0);
         texture.load(bitmap);
         return texture;
      }
   }

   // Uploads the bitmap and recycles it afterwards
   public void load(Bitmap bitmap) {
      // A null bitmap leaves id and size unchanged.
      if (bitmap == null) {
         return;
      }

      this.textureId = GlRenderer.getInstance().loadBitmapTexture(bitmap);
      this.width = bitmap.getWidth();
      this.height = bitmap.getHeight();
      // Callers must not use the bitmap after load returns, because it is recycled here.
      bitmap.recycle();
   }

   public void setPivot(int pivotX, int pivotY) {
      this.pivotX = pivotX;
      this.pivotY = pivotY;
   }
}
