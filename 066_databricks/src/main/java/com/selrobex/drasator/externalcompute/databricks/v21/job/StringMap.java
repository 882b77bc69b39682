package com.selrobex.drasator.externalcompute.databricks.v21.job;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request or response field that is a JSON object of string keys and values, kept in their order.
 * Two are equal when they are of the same class and hold the same pairs.
 */
public abstract class StringMap implements Serializable {
    private final Map<String, String> values = new LinkedHashMap<>();

    @JsonAnyGetter
    public Map<String, String> getValues() {
        return values;
    }

    @JsonAnySetter
    public void put(String key, String value) {
        values.put(key, value);
    }

    public String get(String key) {
        return values.get(key);
    }

    @Override
    public boolean equals(Object other) {
        return this == other
               || (other != null && other.getClass() == getClass() && values.equals(((StringMap) other).values));
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + values;
    }
}
