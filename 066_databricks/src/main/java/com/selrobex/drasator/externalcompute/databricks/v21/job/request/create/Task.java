/*
 * Describes one task of a Databricks create request: its key, description, dependencies, cluster
 * settings, a Spark JAR or notebook task, libraries, and timeout and retry settings. Jackson reads
 * and writes each property through the @JsonProperty key on its getter and setter. The fields are
 * set independently with no cross-checks, and any null reference is omitted from the JSON. equals,
 * hashCode and toString all cover the same thirteen fields.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.request.create;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A class that represents the fields of a single task that is part of a CreateRequest that will be submitted to Databricks.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Task {
    private String taskKey;
    private String description;
    /**
     * Null leaves depends_on out of the JSON entirely, whereas an empty list is written as an
     * empty array; equals also treats null and empty as different.
     */
    private List<DependsOn> dependsOn;
    private String existingClusterID;
    private SparkJarTask sparkJarTask;
    private List<Library> libraries;
    /**
     * The four primitive fields from here down are never null, so each is always serialized; unset
     * counts go out as 0 and retry_on_timeout as false.
     */
    private long timeoutSeconds;
    private long maxRetries;
    private long minRetryIntervalMillis;
    private boolean retryOnTimeout;
    /**
     * jobClusterKey, newCluster and existingClusterID are independent fields; setting more than
     * one sends every non-null one in the JSON.
     */
    private String jobClusterKey;
    private NewCluster newCluster;
    private NotebookTask notebookTask;

    @JsonProperty("task_key")
    public String getTaskKey() {
        return taskKey;
    }

    @JsonProperty("task_key")
    public void setTaskKey(String value) {
        this.taskKey = value;
    }

    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    @JsonProperty("description")
    public void setDescription(String value) {
        this.description = value;
    }

    /**
     * Returns the stored list itself, so adding to it changes this task's equals and hashCode.
     */
    @JsonProperty("depends_on")
    public List<DependsOn> getDependsOn() {
        return dependsOn;
    }

    @JsonProperty("depends_on")
    public void setDependsOn(List<DependsOn> value) {
        this.dependsOn = value;
    }

    @JsonProperty("existing_cluster_id")
    public String getExistingClusterID() {
        return existingClusterID;
    }

    @JsonProperty("existing_cluster_id")
    public void setExistingClusterID(String value) {
        this.existingClusterID = value;
    }

    @JsonProperty("spark_jar_task")
    public SparkJarTask getSparkJarTask() {
        return sparkJarTask;
    }

    @JsonProperty("spark_jar_task")
    public void setSparkJarTask(SparkJarTask value) {
        this.sparkJarTask = value;
    }

    @JsonProperty("libraries")
    public List<Library> getLibraries() {
        return libraries;
    }

    @JsonProperty("libraries")
    public void setLibraries(List<Library> value) {
        this.libraries = value;
    }

    @JsonProperty("timeout_seconds")
    public long getTimeoutSeconds() {
        return timeoutSeconds;
    }

    @JsonProperty("timeout_seconds")
    public void setTimeoutSeconds(long value) {
        this.timeoutSeconds = value;
    }

    @JsonProperty("max_retries")
    public long getMaxRetries() {
        return maxRetries;
    }

    @JsonProperty("max_retries")
    public void setMaxRetries(long value) {
        this.maxRetries = value;
    }

    @JsonProperty("min_retry_interval_millis")
    public long getMinRetryIntervalMillis() {
        return minRetryIntervalMillis;
    }

    @JsonProperty("min_retry_interval_millis")
    public void setMinRetryIntervalMillis(long value) {
        this.minRetryIntervalMillis = value;
    }

    @JsonProperty("retry_on_timeout")
    public boolean getRetryOnTimeout() {
        return retryOnTimeout;
    }

    @JsonProperty("retry_on_timeout")
    public void setRetryOnTimeout(boolean value) {
        this.retryOnTimeout = value;
    }

    @JsonProperty("job_cluster_key")
    public String getJobClusterKey() {
        return jobClusterKey;
    }

    @JsonProperty("job_cluster_key")
    public void setJobClusterKey(String value) {
        this.jobClusterKey = value;
    }

    @JsonProperty("new_cluster")
    public NewCluster getNewCluster() {
        return newCluster;
    }

    @JsonProperty("new_cluster")
    public void setNewCluster(NewCluster value) {
        this.newCluster = value;
    }

    @JsonProperty("notebook_task")
    public NotebookTask getNotebookTask() {
        return notebookTask;
    }

    @JsonProperty("notebook_task")
    public void setNotebookTask(NotebookTask value) {
        this.notebookTask = value;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Task)) {
            return false;
        }

        Task otherTask = (Task) other;

        // The four primitives are compared before any reference field because they need no null
        // handling and can end the check early.
        if (this.getTimeoutSeconds() != otherTask.getTimeoutSeconds()) return false;

        if (this.getMaxRetries() != otherTask.getMaxRetries()) return false;

        if (this.getMinRetryIntervalMillis() != otherTask.getMinRetryIntervalMillis()) return false;

        if (this.getRetryOnTimeout() != otherTask.getRetryOnTimeout()) return false;

        // Reference fields use the null-safe pattern: both null match, one null does not, else the
        // field's own equals decides; the order of these checks changes only speed, not the
        // result.
        if (this.getTaskKey() != null ? !this.getTaskKey().equals(otherTask.getTaskKey()) : otherTask.getTaskKey() != null) return false;

        if (this.getDescription() != null ? !this.getDescription().equals(otherTask.getDescription()) : otherTask.getDescription() != null) return false;

        // List equals compares element by element in order, so the same dependencies in a
        // different order make two tasks unequal.
        if (this.getDependsOn() != null ? !this.getDependsOn().equals(otherTask.getDependsOn()) : otherTask.getDependsOn() != null) return false;

        if (this.getExistingClusterID() != null ? !this.getExistingClusterID().equals(otherTask.getExistingClusterID()) : otherTask.getExistingClusterID() != null) return false;

        if (this.getSparkJarTask() != null ? !this.getSparkJarTask().equals(otherTask.getSparkJarTask()) : otherTask.getSparkJarTask() != null) return false;

        if (this.getLibraries() != null ? !this.getLibraries().equals(otherTask.getLibraries()) : otherTask.getLibraries() != null) return false;

        if (this.getJobClusterKey() != null ? !this.getJobClusterKey().equals(otherTask.getJobClusterKey()) : otherTask.getJobClusterKey() != null) return false;

        if (this.getNewCluster() != null ? !this.getNewCluster().equals(otherTask.getNewCluster()) : otherTask.getNewCluster() != null) return false;

        return this.getNotebookTask() != null ? this.getNotebookTask().equals(otherTask.getNotebookTask()) : otherTask.getNotebookTask() == null;

    }

    @Override
    public int hashCode() {
        // Fields are mixed in declaration order with 31 as multiplier and 0 for null; the thirteen
        // fields hashed are exactly those equals checks, so equal tasks hash alike.
        int result = (this.getTaskKey() != null ? this.getTaskKey().hashCode() : 0);
        result = 31 * result + (this.getDescription() != null ? this.getDescription().hashCode() : 0);
        result = 31 * result + (this.getDependsOn() != null ? this.getDependsOn().hashCode() : 0);
        result = 31 * result + (this.getExistingClusterID() != null ? this.getExistingClusterID().hashCode() : 0);
        result = 31 * result + (this.getSparkJarTask() != null ? this.getSparkJarTask().hashCode() : 0);
        result = 31 * result + (this.getLibraries() != null ? this.getLibraries().hashCode() : 0);
        // Each long is folded to an int by XOR of its high and low 32 bits; for maxRetries = 3 the
        // high half is 0, so 3 is added unchanged.
        result = 31 * result + (int) (this.getTimeoutSeconds() ^ (this.getTimeoutSeconds() >>> 32));
        result = 31 * result + (int) (this.getMaxRetries() ^ (this.getMaxRetries() >>> 32));
        result = 31 * result + (int) (this.getMinRetryIntervalMillis() ^ (this.getMinRetryIntervalMillis() >>> 32));
        // true contributes 1 and false contributes 0.
        result = 31 * result + (this.getRetryOnTimeout() ? 1 : 0);
        result = 31 * result + (this.getJobClusterKey() != null ? this.getJobClusterKey().hashCode() : 0);
        result = 31 * result + (this.getNewCluster() != null ? this.getNewCluster().hashCode() : 0);
        result = 31 * result + (this.getNotebookTask() != null ? this.getNotebookTask().hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // String fields are wrapped in quotes, so a null key prints taskKey='null'; lists and
        // nested objects print through their own toString.
        return "Task{" +
                "taskKey='" + taskKey + '\'' +
                ", description='" + description + '\'' +
                ", dependsOn=" + dependsOn +
                ", existingClusterID='" + existingClusterID + '\'' +
                ", sparkJarTask=" + sparkJarTask +
                ", libraries=" + libraries +
                ", timeoutSeconds=" + timeoutSeconds +
                ", maxRetries=" + maxRetries +
                ", minRetryIntervalMillis=" + minRetryIntervalMillis +
                ", retryOnTimeout=" + retryOnTimeout +
                ", jobClusterKey='" + jobClusterKey + '\'' +
                ", newCluster=" + newCluster +
                ", notebookTask=" + notebookTask +
                '}';
    }
}
