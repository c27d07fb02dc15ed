// Stand-in for BaseRecyclerViewAdapterHelper's child click listener (see com.chad.library.a.a.a_2).
package com.chad.library.adapter.base.listener;

import android.view.View;

import com.chad.library.a.a.a_2;

public interface OnItemChildClickListener {
    void onItemChildClick(a_2 adapter, View view, int position);
}
