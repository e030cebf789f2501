/*
 * Three independent longs; nothing here keeps duration equal to end minus start.
 */
package com.peltalio.laguremixdancel.model;

public class TimeRange {
    public long start;
    public long end;
    public long duration;
}
