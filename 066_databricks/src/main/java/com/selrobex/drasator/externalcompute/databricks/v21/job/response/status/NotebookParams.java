package com.selrobex.drasator.externalcompute.databricks.v21.job.response.status;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The notebook parameters a run was triggered with, by name. Written as a JSON object of string keys and values.
 */
public class NotebookParams implements Serializable {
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
        return this == other || (other instanceof NotebookParams && values.equals(((NotebookParams) other).values));
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return "NotebookParams" + values;
    }
}
