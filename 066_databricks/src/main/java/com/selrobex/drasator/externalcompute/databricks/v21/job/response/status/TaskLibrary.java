/*
 * Wraps a single "jar" JSON value for a task's library list, read and written by Jackson, with
 * null left out of the output; equality and hash depend only on that value.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.response.status;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * A library to use for a job run
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TaskLibrary implements Serializable {
    private String jar;

    public TaskLibrary() {
    }

    @JsonProperty("jar")
    public String getJar() {
        return jar;
    }

    @JsonProperty("jar")
    public void setJar(final String value) {
        this.jar = value;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof TaskLibrary)) return false;

        final TaskLibrary otherTaskLibrary = (TaskLibrary)other;
        // Two libraries with null jars are equal; a null jar on only one side makes them unequal.
        return this.getJar() != null ? this.getJar().equals(otherTaskLibrary.getJar()) : otherTaskLibrary.getJar() == null;
    }

    @Override
    public int hashCode() {
        // Returns the string's own hash, or 0 for null, which keeps equal libraries hashing alike.
        return getJar() != null ? getJar().hashCode() : 0;
    }

    @Override
    public String toString() {
        return "TaskLibrary{" +
                "jar='" + jar + '\'' +
                '}';
    }
}
