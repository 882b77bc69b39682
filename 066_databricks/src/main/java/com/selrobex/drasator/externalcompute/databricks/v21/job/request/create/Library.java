/*
 * Names one jar under the jar property and leaves the property out when it is null; two instances
 * are equal when their jar strings match or both are null.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.request.create;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Library {

    private String jar;

    @JsonProperty("jar")
    public String getJar() {
        return jar;
    }

    @JsonProperty("jar")
    public void setJar(String value) {
        this.jar = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Library)) return false;

        Library that = (Library) o;

        return getJar() != null ? getJar().equals(that.getJar()) : that.getJar() == null;
    }

    /**
     * Returns the jar string's hash, or 0 for a null jar, which keeps it consistent with equals.
     */
    @Override
    public int hashCode() {
        return getJar() != null ? getJar().hashCode() : 0;
    }

    @Override
    public String toString() {
        return "Library{" +
                "jar='" + jar + '\'' +
                '}';
    }
}
