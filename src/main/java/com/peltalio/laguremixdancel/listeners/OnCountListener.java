package com.peltalio.laguremixdancel.listeners;

/**
 * Callback carrying a count value; negatives are not rejected here.
 */
public interface OnCountListener {
    void onCount(int count);
}
