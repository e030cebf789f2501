/*
 * Single-method callback handing one String value to its implementer.
 */
package com.peltalio.laguremixdancel.listeners;

public interface OnTextListener {
    void onText(String text);
}
