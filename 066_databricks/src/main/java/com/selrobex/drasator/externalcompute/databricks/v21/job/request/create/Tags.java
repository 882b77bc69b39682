package com.selrobex.drasator.externalcompute.databricks.v21.job.request.create;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The tags of a job, as key-value pairs. Written as a JSON object of string keys and values.
 */
public class Tags implements Serializable {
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
        return this == other || (other instanceof Tags && values.equals(((Tags) other).values));
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return "Tags" + values;
    }
}
