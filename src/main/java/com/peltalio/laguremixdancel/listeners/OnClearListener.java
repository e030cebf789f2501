/*
 * Single-method callback with no arguments; implementers act inside onClear.
 */
package com.peltalio.laguremixdancel.listeners;

public interface OnClearListener {
    void onClear();
}
