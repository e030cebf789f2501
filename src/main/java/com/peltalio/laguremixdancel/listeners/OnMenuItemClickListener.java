package com.peltalio.laguremixdancel.listeners;

/**
 * Callback carrying the index of the tapped menu item; negatives are not rejected here.
 */
public interface OnMenuItemClickListener {
    /**
     * Implementations check the index range themselves.
     */
    void onMenuItemClick(int index);
}
