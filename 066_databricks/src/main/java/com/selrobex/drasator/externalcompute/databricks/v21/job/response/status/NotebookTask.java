package com.selrobex.drasator.externalcompute.databricks.v21.job.response.status;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Notebook task of a job run
 */
@JsonInclude (JsonInclude.Include.NON_NULL)
public class NotebookTask implements Serializable {
    // Stays null when the JSON has no notebook_path, and the class-level NON_NULL rule then leaves
    // it out on output.
    private String notebookPath;

    /**
     * Name of the relative path to the databricks notebook file which will be executed for this run
     * @return
     * The notebookPath
     */
    @JsonProperty("notebook_path")
    public String getNotebookPath() {
        return notebookPath;
    }

    /**
     * Name of the relative path to the databricks notebook file which will be executed for this run
     * @param notebookPath
     * The notebook_path
     */
    @JsonProperty("notebook_path")
    public void setNotebookPath(String notebookPath) {
        this.notebookPath = notebookPath;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }

        // Uses instanceof rather than getClass, so a subclass instance can compare equal to this
        // one; null is never an instance, so it gives false.
        if (!(other instanceof NotebookTask)) {
            return false;
        }

        NotebookTask otherNotebookTask = ((NotebookTask) other);

        // Null-safe comparison: two tasks whose paths are both null are equal, which is why
        // hashCode maps a null path to 0.
        return this.getNotebookPath() != null ? this.getNotebookPath().equals(otherNotebookTask.getNotebookPath())
                                              : otherNotebookTask.getNotebookPath() == null;
    }

    @Override
    public int hashCode() {
        return this.getNotebookPath() != null ? this.getNotebookPath().hashCode()
                                              : 0;
    }

    @Override
    public String toString() {
        return "NotebookTask{" +
               "notebookPath='" + notebookPath + '\'' +
               '}';
    }
}
