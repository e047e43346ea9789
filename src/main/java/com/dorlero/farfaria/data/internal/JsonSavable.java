package com.dorlero.farfaria.data.internal;

/**
 * A model that keeps the raw JSON it was parsed from.
 */
public interface JsonSavable {
    void setRawJson(String json);
}
