/*
 * Names a notebook by its notebook_path and attaches its base_parameters object; null members are
 * left out of the JSON, and equality and hashing cover both.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.request.create;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class NotebookTask {
    private String notebookPath;
    private BaseParameters baseParameters;

    @JsonProperty("notebook_path")
    public String getNotebookPath() {
        return notebookPath;
    }

    @JsonProperty("notebook_path")
    public void setNotebookPath(String value) {
        this.notebookPath = value;
    }

    @JsonProperty("base_parameters")
    public BaseParameters getBaseParameters() {
        return baseParameters;
    }

    @JsonProperty("base_parameters")
    public void setBaseParameters(BaseParameters value) {
        this.baseParameters = value;
    }

    /**
     * The path is compared first, then the parameters object through its own equals; a null on one
     * side matches only a null on the other.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NotebookTask)) return false;

        NotebookTask that = (NotebookTask) o;

        if (getNotebookPath() != null ? !getNotebookPath().equals(that.getNotebookPath()) : that.getNotebookPath() != null)
            return false;
        return getBaseParameters() != null ? getBaseParameters().equals(that.getBaseParameters()) : that.getBaseParameters() == null;
    }

    /**
     * A null path contributes 0, so a task with only parameters set hashes to that object's hash,
     * and one with only a path hashes to 31 times the path's hash.
     */
    @Override
    public int hashCode() {
        int result = getNotebookPath() != null ? getNotebookPath().hashCode() : 0;
        result = 31 * result + (getBaseParameters() != null ? getBaseParameters().hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "NotebookTask{" +
                "notebookPath='" + notebookPath + '\'' +
                ", baseParameters=" + baseParameters +
                '}';
    }
}
