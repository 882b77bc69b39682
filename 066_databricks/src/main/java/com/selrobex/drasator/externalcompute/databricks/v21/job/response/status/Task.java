/*
 * Holds one task entry of a job run status response, mapped to and from snake_case JSON keys by
 * Jackson through the @JsonProperty annotation on each getter and setter pair. Jackson fills the
 * fields through the setters when reading and reads them back through the getters when writing.
 * Because of NON_NULL, null references are left out of the output, but the primitive long fields
 * are never null and so are always written, as 0 when unset. equals and hashCode use the same
 * nineteen fields, so equal tasks hash alike and can be used as map keys or set members.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.response.status;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

/**
 * The task for a job run
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Task implements Serializable {
    /**
     * Primitive rather than boxed, so a response without "run_id" leaves this at 0 instead of null
     * and cannot be told apart from a real 0.
     */
    private long runID;
    private String taskKey;
    private String description;
    private String jobClusterKey;
    private SparkJarTask sparkJarTask;
    /**
     * Null when the JSON has no "libraries" key, which is different from an empty list in both
     * equals and the serialized output.
     */
    private List<TaskLibrary> libraries;
    private State state;
    private String runPageURL;
    /**
     * Like the other long timing fields, defaults to 0 when absent; no unit is converted here, so
     * the value is exactly the number in the JSON.
     */
    private long startTime;
    private long setupDuration;
    private long executionDuration;
    private long cleanupDuration;
    private long endTime;
    private ClusterInstance clusterInstance;
    private long attemptNumber;
    /**
     * Entries are compared in list order by equals, so the same dependencies in a different order
     * make two tasks unequal.
     */
    private List<DependsOn> dependsOn;
    private JobClusterNewCluster newCluster;
    private NotebookTask notebookTask;
    private String existingClusterID;

    /**
     * The key must match on both getter and setter; renaming only one of them would make reading
     * and writing use different JSON keys.
     */
    @JsonProperty("run_id")
    public long getRunID() {
        return runID;
    }

    @JsonProperty("run_id")
    public void setRunID(final long value) {
        this.runID = value;
    }

    @JsonProperty("task_key")
    public String getTaskKey() {
        return taskKey;
    }

    @JsonProperty("task_key")
    public void setTaskKey(final String value) {
        this.taskKey = value;
    }

    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    @JsonProperty("description")
    public void setDescription(final String value) {
        this.description = value;
    }

    @JsonProperty("job_cluster_key")
    public String getJobClusterKey() {
        return jobClusterKey;
    }

    @JsonProperty("job_cluster_key")
    public void setJobClusterKey(final String value) {
        this.jobClusterKey = value;
    }

    @JsonProperty("spark_jar_task")
    public SparkJarTask getSparkJarTask() {
        return sparkJarTask;
    }

    @JsonProperty("spark_jar_task")
    public void setSparkJarTask(final SparkJarTask value) {
        this.sparkJarTask = value;
    }

    /**
     * Returns the stored list itself, so changes made by a caller are seen by this task and alter
     * its equals and hashCode results.
     */
    @JsonProperty("libraries")
    public List<TaskLibrary> getLibraries() {
        return libraries;
    }

    @JsonProperty("libraries")
    public void setLibraries(final List<TaskLibrary> value) {
        this.libraries = value;
    }

    @JsonProperty("state")
    public State getState() {
        return state;
    }

    @JsonProperty("state")
    public void setState(final State value) {
        this.state = value;
    }

    @JsonProperty("run_page_url")
    public String getRunPageURL() {
        return runPageURL;
    }

    @JsonProperty("run_page_url")
    public void setRunPageURL(final String value) {
        this.runPageURL = value;
    }

    @JsonProperty("start_time")
    public long getStartTime() {
        return startTime;
    }

    @JsonProperty("start_time")
    public void setStartTime(final long value) {
        this.startTime = value;
    }

    @JsonProperty("setup_duration")
    public long getSetupDuration() {
        return setupDuration;
    }

    @JsonProperty("setup_duration")
    public void setSetupDuration(final long value) {
        this.setupDuration = value;
    }

    @JsonProperty("execution_duration")
    public long getExecutionDuration() {
        return executionDuration;
    }

    @JsonProperty("execution_duration")
    public void setExecutionDuration(final long value) {
        this.executionDuration = value;
    }

    @JsonProperty("cleanup_duration")
    public long getCleanupDuration() {
        return cleanupDuration;
    }

    @JsonProperty("cleanup_duration")
    public void setCleanupDuration(final long value) {
        this.cleanupDuration = value;
    }

    @JsonProperty("end_time")
    public long getEndTime() {
        return endTime;
    }

    @JsonProperty("end_time")
    public void setEndTime(final long value) {
        this.endTime = value;
    }

    @JsonProperty("cluster_instance")
    public ClusterInstance getClusterInstance() {
        return clusterInstance;
    }

    @JsonProperty("cluster_instance")
    public void setClusterInstance(final ClusterInstance value) {
        this.clusterInstance = value;
    }

    @JsonProperty("attempt_number")
    public long getAttemptNumber() {
        return attemptNumber;
    }

    @JsonProperty("attempt_number")
    public void setAttemptNumber(final long value) {
        this.attemptNumber = value;
    }

    @JsonProperty("depends_on")
    public List<DependsOn> getDependsOn() {
        return dependsOn;
    }

    @JsonProperty("depends_on")
    public void setDependsOn(final List<DependsOn> value) {
        this.dependsOn = value;
    }

    @JsonProperty("new_cluster")
    public JobClusterNewCluster getNewCluster() {
        return newCluster;
    }

    @JsonProperty("new_cluster")
    public void setNewCluster(final JobClusterNewCluster value) {
        this.newCluster = value;
    }

    @JsonProperty("notebook_task")
    public NotebookTask getNotebookTask() {
        return notebookTask;
    }

    @JsonProperty("notebook_task")
    public void setNotebookTask(final NotebookTask value) {
        this.notebookTask = value;
    }

    @JsonProperty("existing_cluster_id")
    public String getExistingClusterID() {
        return existingClusterID;
    }

    @JsonProperty("existing_cluster_id")
    public void setExistingClusterID(final String value) {
        this.existingClusterID = value;
    }

    /**
     * Compares the seven long fields first with !=, then the twelve reference fields, delegating
     * to each nested type's own equals method.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        // instanceof is false for null, so equals(null) returns false without a null check;
        // instances of subclasses still pass this test.
        if (!(other instanceof Task)) return false;

        final Task otherTask = (Task)other;
        if (this.getRunID() != otherTask.getRunID()) return false;
        if (this.getStartTime() != otherTask.getStartTime()) return false;
        if (this.getSetupDuration() != otherTask.getSetupDuration()) return false;
        if (this.getExecutionDuration() != otherTask.getExecutionDuration()) return false;
        if (this.getCleanupDuration() != otherTask.getCleanupDuration()) return false;
        if (this.getEndTime() != otherTask.getEndTime()) return false;
        if (this.getAttemptNumber() != otherTask.getAttemptNumber()) return false;
        // Null-safe comparison: two nulls are equal, and a null on only one side is unequal; for
        // example taskKey "a" against null returns false.
        if (this.getTaskKey() != null ? !this.getTaskKey().equals(otherTask.getTaskKey()) : otherTask.getTaskKey() != null) return false;
        if (this.getDescription() != null ? !this.getDescription().equals(otherTask.getDescription()) : otherTask.getDescription() != null) return false;
        if (this.getJobClusterKey() != null ? !this.getJobClusterKey().equals(otherTask.getJobClusterKey()) : otherTask.getJobClusterKey() != null) return false;
        if (this.getSparkJarTask() != null ? !this.getSparkJarTask().equals(otherTask.getSparkJarTask()) : otherTask.getSparkJarTask() != null) return false;
        if (this.getLibraries() != null ? !this.getLibraries().equals(otherTask.getLibraries()) : otherTask.getLibraries() != null) return false;
        if (this.getState() != null ? !this.getState().equals(otherTask.getState()) : otherTask.getState() != null) return false;
        if (this.getRunPageURL() != null ? !this.getRunPageURL().equals(otherTask.getRunPageURL()) : otherTask.getRunPageURL() != null) return false;
        if (this.getClusterInstance() != null ? !this.getClusterInstance().equals(otherTask.getClusterInstance()) : otherTask.getClusterInstance() != null) return false;
        if (this.getDependsOn() != null ? !this.getDependsOn().equals(otherTask.getDependsOn()) : otherTask.getDependsOn() != null) return false;
        if (this.getNewCluster() != null ? !this.getNewCluster().equals(otherTask.getNewCluster()) : otherTask.getNewCluster() != null) return false;
        if (this.getNotebookTask() != null ? !this.getNotebookTask().equals(otherTask.getNotebookTask()) : otherTask.getNotebookTask() != null) return false;
        // The last field's result is returned directly instead of through an if, using the same
        // null-safe rule as the lines above.
        return getExistingClusterID() != null ? this.getExistingClusterID().equals(otherTask.getExistingClusterID()) : otherTask.getExistingClusterID() == null;
    }

    /**
     * Combines all nineteen fields with the usual multiply-by-31 chain, so any field that equals
     * compares also changes the hash.
     */
    @Override
    public int hashCode() {
        // Folds the 64-bit value into 32 bits by XOR of its high and low halves; for runID 5 the
        // result is 5, and for runID 4294967296 (2^32) it is 1.
        int result = (int)(getRunID() ^ (getRunID() >>> 32));
        // A null field adds 0 after the multiply; with runID 5 and a null taskKey the result
        // becomes 31 * 5 + 0 = 155.
        result = 31 * result + (getTaskKey() != null ? getTaskKey().hashCode() : 0);
        result = 31 * result + (getDescription() != null ? getDescription().hashCode() : 0);
        result = 31 * result + (getJobClusterKey() != null ? getJobClusterKey().hashCode() : 0);
        result = 31 * result + (getSparkJarTask() != null ? getSparkJarTask().hashCode() : 0);
        result = 31 * result + (getLibraries() != null ? getLibraries().hashCode() : 0);
        result = 31 * result + (getState() != null ? getState().hashCode() : 0);
        result = 31 * result + (getRunPageURL() != null ? getRunPageURL().hashCode() : 0);
        // Same high-low fold as for runID, applied to each long field so that large timestamps
        // still affect the hash.
        result = 31 * result + (int)(getStartTime() ^ (getStartTime() >>> 32));
        result = 31 * result + (int)(getSetupDuration() ^ (getSetupDuration() >>> 32));
        result = 31 * result + (int)(getExecutionDuration() ^ (getExecutionDuration() >>> 32));
        result = 31 * result + (int)(getCleanupDuration() ^ (getCleanupDuration() >>> 32));
        result = 31 * result + (int)(getEndTime() ^ (getEndTime() >>> 32));
        result = 31 * result + (getClusterInstance() != null ? getClusterInstance().hashCode() : 0);
        result = 31 * result + (int)(getAttemptNumber() ^ (getAttemptNumber() >>> 32));
        result = 31 * result + (getDependsOn() != null ? getDependsOn().hashCode() : 0);
        result = 31 * result + (getNewCluster() != null ? getNewCluster().hashCode() : 0);
        result = 31 * result + (getNotebookTask() != null ? getNotebookTask().hashCode() : 0);
        result = 31 * result + (getExistingClusterID() != null ? getExistingClusterID().hashCode() : 0);
        return result;
    }

    /**
     * Reads the fields directly rather than through the getters, printing "null" for unset
     * references and 0 for unset longs.
     */
    @Override
    public String toString() {
        // String fields are wrapped in single quotes so an empty string shows as '' and stays
        // distinct from a null, which prints unquoted.
        return "Task{" +
                "runID=" + runID +
                ", taskKey='" + taskKey + '\'' +
                ", description='" + description + '\'' +
                ", jobClusterKey='" + jobClusterKey + '\'' +
                ", sparkJarTask=" + sparkJarTask +
                ", libraries=" + libraries +
                ", state=" + state +
                ", runPageURL='" + runPageURL + '\'' +
                ", startTime=" + startTime +
                ", setupDuration=" + setupDuration +
                ", executionDuration=" + executionDuration +
                ", cleanupDuration=" + cleanupDuration +
                ", endTime=" + endTime +
                ", clusterInstance=" + clusterInstance +
                ", attemptNumber=" + attemptNumber +
                ", dependsOn=" + dependsOn +
                ", newCluster=" + newCluster +
                ", notebookTask=" + notebookTask +
                ", existingClusterID='" + existingClusterID + '\'' +
                '}';
    }
}
