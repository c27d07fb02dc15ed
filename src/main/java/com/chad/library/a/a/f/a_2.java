package com.chad.library.a.a.f;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class a_2 {
   public static final View getItemView(ViewGroup parent, int layoutResId) {
      // Passing false leaves the view unattached; parent only supplies layout params.
      View view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
      return view;
   }
}
