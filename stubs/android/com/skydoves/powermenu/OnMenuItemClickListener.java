// Replacement for PowerMenu's item click listener (com.skydoves.powermenu).
package com.skydoves.powermenu;

public interface OnMenuItemClickListener<T> {
    void onItemClick(int position, T item);
}
