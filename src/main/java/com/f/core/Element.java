/*
 * Mutable public fields with no behaviour, all starting at Java defaults.
 */
package com.f.core;

public class Element {
   public int index;
   public int layer;
   public String name;
   public boolean hidden;
   public int priority;
   public boolean locked;
}
