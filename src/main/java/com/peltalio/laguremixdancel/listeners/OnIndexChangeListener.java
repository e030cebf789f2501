/*
 * Single-method callback handing one int index to its implementer.
 */
package com.peltalio.laguremixdancel.listeners;

public interface OnIndexChangeListener {
    void onIndexChange(int index);
}
