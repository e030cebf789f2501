/*
 * Mutable pair of a text label and an int position.
 */
package com.peltalio.laguremixdancel.model;

public class ItemInfo {
    public String label;
    public int position;
}
