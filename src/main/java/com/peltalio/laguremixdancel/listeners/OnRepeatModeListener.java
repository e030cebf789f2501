package com.peltalio.laguremixdancel.listeners;

/**
 * Callback carrying the new repeat mode as an int.
 */
public interface OnRepeatModeListener {
    /**
     * The range of mode values is not enforced here.
     */
    void onRepeatModeChanged(int mode);
}
