package com.dorlero.farfaria.data.internal;

/**
 * One highlighted span of the read-along text. The token "a:b:c" gives the time in ms after the
 * previous hotspot, the start index in the text and the length.
 */
public class Hotspot {
    public int timeMillis;
    public int startIndex;
    public int length;

    public Hotspot(String token, Hotspot previous) {
        String[] parts = token.split(":");
        timeMillis = (previous != null ? previous.timeMillis : 0) + Integer.parseInt(parts[0]);
        startIndex = Integer.parseInt(parts[1]);
        length = Integer.parseInt(parts[2]);
    }
}
