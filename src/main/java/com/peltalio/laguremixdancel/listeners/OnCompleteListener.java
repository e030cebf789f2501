/*
 * Single-method callback with no arguments; implementers act inside onComplete.
 */
package com.peltalio.laguremixdancel.listeners;

public interface OnCompleteListener {
    void onComplete();
}
