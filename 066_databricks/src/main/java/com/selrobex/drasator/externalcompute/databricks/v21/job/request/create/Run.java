/*
 * Holds the settings of one run inside a Databricks create request and maps them to and from JSON
 * through Jackson. Each getter and setter pair is bound by @JsonProperty to one snake_case key,
 * such as run_name or tasks. Under NON_NULL, a reference field left null is dropped from the
 * output, while the primitive timeout is always written. equals, hashCode and toString all read
 * the same six properties, so runs built from equal values compare equal and hash alike.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.request.create;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

/**
 * A class that represents the fields of a single run that is part of a CreateRequest that will be submitted to Databricks.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Run implements Serializable {
    private String runName;
    private GitSource gitSource;
    /**
     * Primitive, so it is never null and is always serialized; an unset timeout goes out as
     * timeout_seconds 0.
     */
    private long timeoutSeconds;
    private String idempotency_token;
    private AccessControlList accessControlList;
    /**
     * Serialized under the key tasks, not taskList; the getter hands back this same list object,
     * so edits made through it change equals and hashCode of this run.
     */
    private List<Task> taskList;

    @JsonProperty("run_name")
    public String getRunName() {
        return runName;
    }

    @JsonProperty("run_name")
    public void setRunName(String theRunName) {
        runName = theRunName;
    }

    @JsonProperty("git_source")
    public GitSource getGitSource() {
        return gitSource;
    }

    @JsonProperty("git_source")
    public void setGitSource(GitSource theGitSource) {
        gitSource = theGitSource;
    }

    @JsonProperty("timeout_seconds")
    public long getTimeoutSeconds() {
        return timeoutSeconds;
    }

    @JsonProperty("timeout_seconds")
    public void setTimeoutSeconds(long theTimeoutSeconds) {
        timeoutSeconds = theTimeoutSeconds;
    }

    @JsonProperty("idempotency_token")
    public String getIdempotency_token() {
        return idempotency_token;
    }

    @JsonProperty("idempotency_token")
    public void setIdempotency_token(String theIdempotency_token) {
        idempotency_token = theIdempotency_token;
    }

    @JsonProperty("access_control_list")
    public AccessControlList getAccessControlList() {
        return accessControlList;
    }

    @JsonProperty("access_control_list")
    public void setAccessControlList(AccessControlList theAccessControlList) {
        accessControlList = theAccessControlList;
    }

    @JsonProperty("tasks")
    public List<Task> getTaskList() {
        return taskList;
    }

    @JsonProperty("tasks")
    public void setTaskList(List<Task> theTaskList) {
        taskList = theTaskList;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Run)) {
            return false;
        }

        Run otherRun = (Run) other;

        // The primitive timeout is compared first because it needs no null check and can end the
        // comparison early.
        if (this.getTimeoutSeconds() != otherRun.getTimeoutSeconds()) return false;

        // Each reference field uses the same null-safe test: two nulls count as equal, one null
        // against a value does not, and otherwise the field's own equals decides.
        if (this.getRunName() != null ? !this.getRunName().equals(otherRun.getRunName()) : otherRun.getRunName() != null) return false;

        if (this.getGitSource() != null ? !this.getGitSource().equals(otherRun.getGitSource()) : otherRun.getGitSource() != null) return false;

        if (this.getIdempotency_token() != null ? !this.getIdempotency_token().equals(otherRun.getIdempotency_token()) : otherRun.getIdempotency_token() != null) return false;

        if (this.getAccessControlList() != null ? !this.getAccessControlList().equals(otherRun.getAccessControlList()) : otherRun.getAccessControlList() != null) return false;

        // List equality goes element by element in order, so the same tasks listed in a different
        // order make two runs unequal.
        return this.getTaskList() != null ? this.getTaskList().equals(otherRun.getTaskList()) : otherRun.getTaskList() == null;

    }

    @Override
    public int hashCode() {
        int aresult = (this.getRunName() != null ? this.getRunName().hashCode() : 0);
        aresult = 31 * aresult + (this.getGitSource() != null ? this.getGitSource().hashCode() : 0);
        // A long is folded into an int by XOR of its upper and lower 32 bits; 3600 has zero upper
        // bits and adds 3600, while 4294967297 (2^32 + 1) folds to 1 ^ 1 = 0.
        aresult = 31 * aresult + (int) (this.getTimeoutSeconds() ^ (this.getTimeoutSeconds() >>> 32));
        aresult = 31 * aresult + (this.getIdempotency_token() != null ? this.getIdempotency_token().hashCode() : 0);
        aresult = 31 * aresult + (this.getAccessControlList() != null ? this.getAccessControlList().hashCode() : 0);
        aresult = 31 * aresult + (this.getTaskList() != null ? this.getTaskList().hashCode() : 0);
        return aresult;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes, so a null name prints as runName='null';
        // nested values print through their own toString.
        return "Run{" +
                "runName='" + runName + '\'' +
                ", gitSource=" + gitSource +
                ", timeoutSeconds=" + timeoutSeconds +
                ", idempotency_token='" + idempotency_token + '\'' +
                ", accessControlList=" + accessControlList +
                ", taskList=" + taskList +
                '}';
    }
}
