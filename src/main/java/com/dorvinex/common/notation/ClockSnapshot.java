/*
 * Serializable holder for a timestamp, a remaining time and a list of move values, with the list
 * kept by reference as passed.
 */
package com.dorvinex.common.notation;

import java.io.Serializable;
import java.util.List;

public class ClockSnapshot implements Serializable {

    public long timestamp;
    public long remaining;
    public List<Integer> moves;

    public ClockSnapshot(long time, List<Integer> moves, long remaining) {
        this.timestamp = time;
        this.moves = moves;
        this.remaining = remaining;
    }
}
