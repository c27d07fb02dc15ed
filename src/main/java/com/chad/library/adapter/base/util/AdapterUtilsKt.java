/*
 * Inflates a layout resource using the parent's context and layout params without attaching the
 * view to the parent.
 */
package com.chad.library.adapter.base.util;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class AdapterUtilsKt {
   public static final View getItemView(ViewGroup parent, int layoutResId) {
      return LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
   }
}
