/*
 * Single-method callback handing one int position to its implementer.
 */
package com.peltalio.laguremixdancel.listeners;

public interface OnPositionListener {
    void onPosition(int position);
}
