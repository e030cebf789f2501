package com.peltalio.laguremixdancel.listeners;

/**
 * Callback carrying a size value as an int.
 */
public interface OnSizeListener {
    void onSize(int size);
}
