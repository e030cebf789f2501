/*
 * Single-method callback with no arguments; implementers act inside onRefresh.
 */
package com.peltalio.laguremixdancel.listeners;

public interface OnRefreshListener {
    void onRefresh();
}
