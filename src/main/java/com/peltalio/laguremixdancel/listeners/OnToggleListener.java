/*
 * Single-method callback handing one boolean state to its implementer.
 */
package com.peltalio.laguremixdancel.listeners;

public interface OnToggleListener {
    void onToggle(boolean toggle);
}
