/*
 * Keeps sprites in a list ordered by ascending zOrder and applies operations to all of them:
 * update, draw, font changes, dirty marking and teardown. The order holds only while items enter
 * through addSorted; moveToLayer re-sorts a sprite after its zOrder changes.
 */
package com.f.core;

import com.f.a.anim.ContainerNode;
import com.f.a.anim.SpriteNode;
import com.f.a.anim.TexturedSprite;
import com.f.a.font.Resource;

import java.util.ArrayList;
import java.util.List;

public class ElementList {
   private boolean enabled;
   private List<SpriteNode> items;

   public ElementList() {
      this.items = new ArrayList<>();
      this.enabled = true;
   }

   // Inserts before the first item with a higher zOrder, or appends at the end
   public void addSorted(SpriteNode sprite) {
      boolean append = false;
      int index = 0;

      while (true) {
         if (index >= this.items.size()) {
            append = true;
            break;
         }

         // The strict comparison puts a new sprite after existing ones with the same zOrder. For
         // zOrders [1, 2, 2, 5], a new 2 goes in at index 3, before the 5, and a new 9 reaches the
         // end and is appended.
         if (this.items.get(index).zOrder > sprite.zOrder) {
            this.items.add(index, sprite);
            break;
         }

         index++;
      }

      if (append) {
         this.items.add(sprite);
      }

   }

   /**
    * Destroys every sprite before emptying the list.
    */
   public void clearAll() {
      for(int index = 0; index < this.items.size(); index++) {
         this.items.get(index).destroy();
      }

      this.items.clear();
   }

   /**
    * A null sprite is ignored. Otherwise the sprite is destroyed first, then removed from this
    * list, or from its parent when it is not an item here and the parent is a ContainerNode.
    */
   public void detach(SpriteNode sprite) {
      if (sprite != null) {
         sprite.destroy();
         if (this.items.contains(sprite)) {
            this.removeFromList(sprite);
         } else {
            TexturedSprite parent = sprite.parent;
            if (parent instanceof ContainerNode) {
               ((ContainerNode)parent).removeChild(sprite);
            }
         }
      }

   }

   public void updateAll() {
      // Walks from the end, so sprites update from highest zOrder to lowest, the reverse of
      // drawAll.
      for(int index = this.items.size() - 1; index >= 0; --index) {
         this.items.get(index).update();
      }

   }

   public List<SpriteNode> getItems() {
      return this.items;
   }

   public boolean isEnabled() {
      return this.enabled;
   }

   public void moveToLayer(SpriteNode sprite, int zOrder) {
      // zOrder must be set before re-insertion because addSorted reads it. A sprite not yet in the
      // list is simply inserted.
      sprite.zOrder = zOrder;
      this.removeFromList(sprite);
      this.addSorted(sprite);
   }

   public void setFontForAll(Resource font) {
      for(int index = 0; index < this.items.size(); ++index) {
         SpriteNode sprite = this.items.get(index);
         // Only TexturedSprite items receive the font. A null font is passed through unchanged.
         if (sprite instanceof TexturedSprite) {
            ((TexturedSprite)sprite).setFont(font);
         }
      }

   }

   public void removeFromList(SpriteNode sprite) {
      // Matches by equals, and does nothing when the sprite is absent.
      if (this.items.contains(sprite)) {
         this.items.remove(sprite);
      }

   }

   public int size() {
      return this.items.size();
   }

   public void markAllDirty() {
      for(int index = 0; index < this.items.size(); ++index) {
         SpriteNode sprite = this.items.get(index);
         // Null entries are skipped here but not in the other loops.
         if (sprite != null) {
            sprite.markDirty();
         }
      }

   }

   public void drawAll() {
      for(int index = 0; index < this.items.size(); ++index) {
         this.items.get(index).draw();
      }

   }
}
