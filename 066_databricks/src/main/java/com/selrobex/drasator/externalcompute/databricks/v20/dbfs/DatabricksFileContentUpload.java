/*
 * Holds an upload body for Jackson to write as JSON. Each getter and setter pair is bound to one
 * key: path, contents or overwrite. Because of NON_NULL, a field left unset is left out of the
 * written object instead of being sent as null. Equality and the hash code use all three fields,
 * so two bodies are equal only when path, contents and overwrite all match, with null matching
 * null.
 */
package com.selrobex.drasator.externalcompute.databricks.v20.dbfs;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * The body of a DBFS put request: the path, the base64 contents and whether to overwrite.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DatabricksFileContentUpload {
    private String path;
    private String contents;
    /**
     * A Boolean rather than a boolean, so an unset flag can stay null and be omitted, while an
     * explicit false is still written.
     */
    private Boolean overwrite;

    @JsonProperty("path")
    public String getPath() {
        return path;
    }

    @JsonProperty("path")
    public void setPath(String value) {
        this.path = value;
    }

    @JsonProperty("contents")
    public String getContents() {
        return contents;
    }

    @JsonProperty("contents")
    public void setContents(String value) {
        this.contents = value;
    }

    @JsonProperty("overwrite")
    public Boolean getOverwrite() {
        return overwrite;
    }

    @JsonProperty("overwrite")
    public void setOverwrite(Boolean value) {
        this.overwrite = value;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DatabricksFileContentUpload)) return false;
        DatabricksFileContentUpload that = (DatabricksFileContentUpload) other;
        return Objects.equals(path, that.path)
            && Objects.equals(contents, that.contents)
            && Objects.equals(overwrite, that.overwrite);
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, contents, overwrite);
    }
}
