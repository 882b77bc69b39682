/*
 * Holds the path and the recursive flag of a delete body for Jackson, each written under its own
 * JSON key. Either one left null is omitted from the output because of NON_NULL. Equality and the
 * hash code compare both fields with null-safe checks.
 */
package com.selrobex.drasator.externalcompute.databricks.v20.dbfs;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * The body of a DBFS delete request: the path of the file or directory, and whether a directory is
 * deleted with its contents.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DatabricksFileDelete {
    private String path;
    /**
     * Boxed, so an unset flag is omitted from the JSON instead of being written as false.
     */
    private Boolean recursive;

    @JsonProperty("path")
    public String getPath() {
        return path;
    }

    @JsonProperty("path")
    public void setPath(String value) {
        this.path = value;
    }

    @JsonProperty("recursive")
    public Boolean getRecursive() {
        return recursive;
    }

    @JsonProperty("recursive")
    public void setRecursive(Boolean value) {
        this.recursive = value;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DatabricksFileDelete)) return false;
        DatabricksFileDelete that = (DatabricksFileDelete) other;
        return Objects.equals(path, that.path)
            && Objects.equals(recursive, that.recursive);
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, recursive);
    }
}
