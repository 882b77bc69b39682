/*
 * Holds one run's status as Jackson reads it from JSON or writes it back. It has twenty-five
 * private fields, each reached through a getter and setter pair that carries the same snake_case
 * property name. The nested parts of the response, such as State, Schedule, the task and cluster
 * lists and the repair history, are held as references to other types in the same package, and
 * every setter can change the object. equals and hashCode both cover all twenty-five fields, so
 * two instances match only when every field matches under the nested types' own equality. Because
 * of NON_NULL, null reference fields are left out when writing, while the long fields are always
 * written.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.response.status;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL;

/**
 * 
 * Object representing a status response of a run from Databricks API
 * 
 */

@JsonInclude(NON_NULL)
public class RunStatus implements Serializable {
    /**
     * The identifier and counter fields are primitive longs, so a key missing from the JSON leaves
     * them at 0, and a 0 cannot be told apart from an absent key; NON_NULL never leaves them out
     * of the output.
     */
    private long jobID;
    private long runID;
    private long numberInJob;
    private String creatorUserName;
    private long originalAttemptRunID;
    /**
     * Null until the response carries a state object; equals and hashCode compare it through
     * State's own equality, which covers its four fields.
     */
    private State state;
    private Schedule schedule;
    /**
     * Lists keep the JSON array order, and List equality depends on order, so the same tasks in
     * another order make two RunStatus objects unequal.
     */
    private List<Task> tasks;
    private List<JobCluster> jobClusters;
    private ClusterSpec clusterSpec;
    private ClusterInstance clusterInstance;
    /**
     * Typed as Object, so Jackson fills it with whatever generic structure the JSON holds, such as
     * a Map for a JSON object; equality then uses that structure's equals.
     */
    private Object gitSource;
    private OverridingParameters overridingParameters;
    /**
     * Timing values are stored exactly as received, as longs; no unit conversion or check between
     * start, end and the three durations happens here.
     */
    private long startTime;
    private long setupDuration;
    private long executionDuration;
    private long cleanupDuration;
    private long endTime;
    private String trigger;
    private String runName;
    private String runPageURL;
    private String runType;
    private long attemptNumber;
    private List<RepairHistory> repairHistory;
    private String format;

    /**
     * Each accessor pair repeats the same JSON key on the getter and the setter so that reading
     * and writing bind to one name; changing the key on only one side would split the value across
     * two property names.
     */
    @JsonProperty("job_id")
    public long getJobID() {
        return jobID;
    }

    @JsonProperty("job_id")
    public void setJobID(long value) {
        this.jobID = value;
    }

    @JsonProperty("run_id")
    public long getRunID() {
        return runID;
    }

    @JsonProperty("run_id")
    public void setRunID(long value) {
        this.runID = value;
    }

    @JsonProperty("number_in_job")
    public long getNumberInJob() {
        return numberInJob;
    }

    @JsonProperty("number_in_job")
    public void setNumberInJob(long value) {
        this.numberInJob = value;
    }

    @JsonProperty("creator_user_name")
    public String getCreatorUserName() {
        return creatorUserName;
    }

    @JsonProperty("creator_user_name")
    public void setCreatorUserName(String value) {
        this.creatorUserName = value;
    }

    @JsonProperty("original_attempt_run_id")
    public long getOriginalAttemptRunID() {
        return originalAttemptRunID;
    }

    @JsonProperty("original_attempt_run_id")
    public void setOriginalAttemptRunID(long value) {
        this.originalAttemptRunID = value;
    }

    /**
     * Returns the stored reference, not a copy, so changes made through it also change this run's
     * equals and hashCode results.
     */
    @JsonProperty("state")
    public State getState() {
        return state;
    }

    @JsonProperty("state")
    public void setState(State value) {
        this.state = value;
    }

    @JsonProperty("schedule")
    public Schedule getSchedule() {
        return schedule;
    }

    @JsonProperty("schedule")
    public void setSchedule(Schedule value) {
        this.schedule = value;
    }

    /**
     * Returns the list held in the field; setTasks stores the caller's list itself, so later
     * changes to that list show up here and in equality.
     */
    @JsonProperty("tasks")
    public List<Task> getTasks() {
        return tasks;
    }

    @JsonProperty("tasks")
    public void setTasks(List<Task> value) {
        this.tasks = value;
    }

    @JsonProperty("job_clusters")
    public List<JobCluster> getJobClusters() {
        return jobClusters;
    }

    @JsonProperty("job_clusters")
    public void setJobClusters(List<JobCluster> value) {
        this.jobClusters = value;
    }

    @JsonProperty("cluster_spec")
    public ClusterSpec getClusterSpec() {
        return clusterSpec;
    }

    @JsonProperty("cluster_spec")
    public void setClusterSpec(ClusterSpec value) {
        this.clusterSpec = value;
    }

    @JsonProperty("cluster_instance")
    public ClusterInstance getClusterInstance() {
        return clusterInstance;
    }

    @JsonProperty("cluster_instance")
    public void setClusterInstance(ClusterInstance value) {
        this.clusterInstance = value;
    }

    @JsonProperty("git_source")
    public Object getGitSource() {
        return gitSource;
    }

    @JsonProperty("git_source")
    public void setGitSource(Object value) {
        this.gitSource = value;
    }

    @JsonProperty("overriding_parameters")
    public OverridingParameters getOverridingParameters() {
        return overridingParameters;
    }

    @JsonProperty("overriding_parameters")
    public void setOverridingParameters(OverridingParameters value) {
        this.overridingParameters = value;
    }

    @JsonProperty("start_time")
    public long getStartTime() {
        return startTime;
    }

    @JsonProperty("start_time")
    public void setStartTime(long value) {
        this.startTime = value;
    }

    @JsonProperty("setup_duration")
    public long getSetupDuration() {
        return setupDuration;
    }

    @JsonProperty("setup_duration")
    public void setSetupDuration(long value) {
        this.setupDuration = value;
    }

    @JsonProperty("execution_duration")
    public long getExecutionDuration() {
        return executionDuration;
    }

    @JsonProperty("execution_duration")
    public void setExecutionDuration(long value) {
        this.executionDuration = value;
    }

    @JsonProperty("cleanup_duration")
    public long getCleanupDuration() {
        return cleanupDuration;
    }

    @JsonProperty("cleanup_duration")
    public void setCleanupDuration(long value) {
        this.cleanupDuration = value;
    }

    @JsonProperty("end_time")
    public long getEndTime() {
        return endTime;
    }

    @JsonProperty("end_time")
    public void setEndTime(long value) {
        this.endTime = value;
    }

    @JsonProperty("trigger")
    public String getTrigger() {
        return trigger;
    }

    @JsonProperty("trigger")
    public void setTrigger(String value) {
        this.trigger = value;
    }

    @JsonProperty("run_name")
    public String getRunName() {
        return runName;
    }

    @JsonProperty("run_name")
    public void setRunName(String value) {
        this.runName = value;
    }

    @JsonProperty("run_page_url")
    public String getRunPageURL() {
        return runPageURL;
    }

    @JsonProperty("run_page_url")
    public void setRunPageURL(String value) {
        this.runPageURL = value;
    }

    @JsonProperty("run_type")
    public String getRunType() {
        return runType;
    }

    @JsonProperty("run_type")
    public void setRunType(String value) {
        this.runType = value;
    }

    @JsonProperty("attempt_number")
    public long getAttemptNumber() {
        return attemptNumber;
    }

    @JsonProperty("attempt_number")
    public void setAttemptNumber(long value) {
        this.attemptNumber = value;
    }

    @JsonProperty("repair_history")
    public List<RepairHistory> getRepairHistory() {
        return repairHistory;
    }

    @JsonProperty("repair_history")
    public void setRepairHistory(List<RepairHistory> value) {
        this.repairHistory = value;
    }

    @JsonProperty("format")
    public String getFormat() {
        return format;
    }

    @JsonProperty("format")
    public void setFormat(String theFormat) {
        format = theFormat;
    }

    /**
     * Compares field by field and returns false at the first mismatch: the ten long fields are
     * checked first with !=, then the fifteen reference fields, each with a null-safe test. A null
     * argument fails the instanceof test and yields false.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof RunStatus)) {
            return false;
        }

        RunStatus otherRunStatus = (RunStatus) other;

        if (getJobID() != otherRunStatus.getJobID()) {
            return false;
        }
        if (getRunID() != otherRunStatus.getRunID()) {
            return false;
        }
        if (getNumberInJob() != otherRunStatus.getNumberInJob()) {
            return false;
        }
        if (getOriginalAttemptRunID() != otherRunStatus.getOriginalAttemptRunID()) {
            return false;
        }
        if (getStartTime() != otherRunStatus.getStartTime()) {
            return false;
        }
        if (getSetupDuration() != otherRunStatus.getSetupDuration()) {
            return false;
        }
        if (getExecutionDuration() != otherRunStatus.getExecutionDuration()) {
            return false;
        }
        if (getCleanupDuration() != otherRunStatus.getCleanupDuration()) {
            return false;
        }
        if (getEndTime() != otherRunStatus.getEndTime()) {
            return false;
        }
        if (getAttemptNumber() != otherRunStatus.getAttemptNumber()) {
            return false;
        }

        // The null-safe test used for every reference field works like this: if this side is null,
        // the other side must also be null; otherwise equals decides. For example, a null
        // creatorUserName against an empty one is a mismatch.
        if (getCreatorUserName() != null ? !getCreatorUserName().equals(otherRunStatus.getCreatorUserName()) : otherRunStatus.getCreatorUserName() != null) {
            return false;
        }
        if (getState() != null ? !getState().equals(otherRunStatus.getState()) : otherRunStatus.getState() != null) {
            return false;
        }
        if (getSchedule() != null ? !getSchedule().equals(otherRunStatus.getSchedule()) : otherRunStatus.getSchedule() != null) {
            return false;
        }
        // Order-sensitive list comparison that also relies on Task's equals for each element;
        // jobClusters and repairHistory are compared the same way.
        if (getTasks() != null ? !getTasks().equals(otherRunStatus.getTasks()) : otherRunStatus.getTasks() != null) {
            return false;
        }
        if (getJobClusters() != null ? !getJobClusters().equals(otherRunStatus.getJobClusters()) : otherRunStatus.getJobClusters() != null) {
            return false;
        }
        if (getClusterSpec() != null ? !getClusterSpec().equals(otherRunStatus.getClusterSpec()) : otherRunStatus.getClusterSpec() != null) {
            return false;
        }
        if (getClusterInstance() != null ? !getClusterInstance().equals(otherRunStatus.getClusterInstance()) : otherRunStatus.getClusterInstance() != null) {
            return false;
        }
        if (getGitSource() != null ? !getGitSource().equals(otherRunStatus.getGitSource()) : otherRunStatus.getGitSource() != null) {
            return false;
        }
        if (getOverridingParameters() != null ? !getOverridingParameters().equals(otherRunStatus.getOverridingParameters()) : otherRunStatus.getOverridingParameters() != null) {
            return false;
        }
        if (getTrigger() != null ? !getTrigger().equals(otherRunStatus.getTrigger()) : otherRunStatus.getTrigger() != null) {
            return false;
        }
        if (getRunName() != null ? !getRunName().equals(otherRunStatus.getRunName()) : otherRunStatus.getRunName() != null) {
            return false;
        }
        if (getRunPageURL() != null ? !getRunPageURL().equals(otherRunStatus.getRunPageURL()) : otherRunStatus.getRunPageURL() != null) {
            return false;
        }
        if (getRunType() != null ? !getRunType().equals(otherRunStatus.getRunType()) : otherRunStatus.getRunType() != null) {
            return false;
        }
        if (getRepairHistory() != null ? !getRepairHistory().equals(otherRunStatus.getRepairHistory()) : otherRunStatus.getRepairHistory() != null) {
            return false;
        }
        // The last field's test is returned directly instead of falling through, so adding a field
        // means turning this line back into an if and putting a new final test after it.
        return getFormat() != null ? getFormat().equals(otherRunStatus.getFormat()) : otherRunStatus.getFormat() == null;
    }

    /**
     * Combines the same twenty-five fields that equals compares, each step multiplying the running
     * result by 31 and adding the field's hash. Equal objects therefore get equal hashes, as long
     * as the nested types keep their own equals and hashCode consistent. The field order here
     * differs from equals, which does not break that rule, but reordering would change the hash
     * values produced.
     */
    @Override
    public int hashCode() {
        // Each long is folded to an int by XOR-ing its upper 32 bits into the lower 32; for
        // example, 0x0000000100000005 gives 1 XOR 5 = 4, the same result as Long.hashCode.
        int result = (int) (getJobID() ^ (getJobID() >>> 32));
        result = 31 * result + (int) (getRunID() ^ (getRunID() >>> 32));
        result = 31 * result + (int) (getNumberInJob() ^ (getNumberInJob() >>> 32));
        // A null reference field adds 0, so a null and an object whose own hash is 0 contribute
        // the same amount; equals still tells them apart.
        result = 31 * result + (getCreatorUserName() != null ? getCreatorUserName().hashCode() : 0);
        result = 31 * result + (int) (getOriginalAttemptRunID() ^ (getOriginalAttemptRunID() >>> 32));
        result = 31 * result + (getState() != null ? getState().hashCode() : 0);
        result = 31 * result + (getSchedule() != null ? getSchedule().hashCode() : 0);
        result = 31 * result + (getTasks() != null ? getTasks().hashCode() : 0);
        result = 31 * result + (getJobClusters() != null ? getJobClusters().hashCode() : 0);
        result = 31 * result + (getClusterSpec() != null ? getClusterSpec().hashCode() : 0);
        result = 31 * result + (getClusterInstance() != null ? getClusterInstance().hashCode() : 0);
        result = 31 * result + (getGitSource() != null ? getGitSource().hashCode() : 0);
        result = 31 * result + (getOverridingParameters() != null ? getOverridingParameters().hashCode() : 0);
        result = 31 * result + (int) (getStartTime() ^ (getStartTime() >>> 32));
        result = 31 * result + (int) (getSetupDuration() ^ (getSetupDuration() >>> 32));
        result = 31 * result + (int) (getExecutionDuration() ^ (getExecutionDuration() >>> 32));
        result = 31 * result + (int) (getCleanupDuration() ^ (getCleanupDuration() >>> 32));
        result = 31 * result + (int) (getEndTime() ^ (getEndTime() >>> 32));
        result = 31 * result + (getTrigger() != null ? getTrigger().hashCode() : 0);
        result = 31 * result + (getRunName() != null ? getRunName().hashCode() : 0);
        result = 31 * result + (getRunPageURL() != null ? getRunPageURL().hashCode() : 0);
        result = 31 * result + (getRunType() != null ? getRunType().hashCode() : 0);
        result = 31 * result + (int) (getAttemptNumber() ^ (getAttemptNumber() >>> 32));
        result = 31 * result + (getRepairHistory() != null ? getRepairHistory().hashCode() : 0);
        result = 31 * result + (getFormat() != null ? getFormat().hashCode() : 0);
        return result;
    }

    /**
     * Builds a single line with every field. Strings are wrapped in single quotes, nulls print as
     * null, and nested objects and lists print through their own toString, so the output grows
     * with the number of tasks and repairs.
     */
    @Override
    public String toString() {
        return "RunStatus{" +
                "jobID=" + jobID +
                ", runID=" + runID +
                ", numberInJob=" + numberInJob +
                ", creatorUserName='" + creatorUserName + '\'' +
                ", originalAttemptRunID=" + originalAttemptRunID +
                ", state=" + state +
                ", schedule=" + schedule +
                ", tasks=" + tasks +
                ", jobClusters=" + jobClusters +
                ", clusterSpec=" + clusterSpec +
                ", clusterInstance=" + clusterInstance +
                ", gitSource=" + gitSource +
                ", overridingParameters=" + overridingParameters +
                ", startTime=" + startTime +
                ", setupDuration=" + setupDuration +
                ", executionDuration=" + executionDuration +
                ", cleanupDuration=" + cleanupDuration +
                ", endTime=" + endTime +
                ", trigger='" + trigger + '\'' +
                ", runName='" + runName + '\'' +
                ", runPageURL='" + runPageURL + '\'' +
                ", runType='" + runType + '\'' +
                ", attemptNumber=" + attemptNumber +
                ", repairHistory=" + repairHistory +
                ", format='" + format + '\'' +
                '}';
    }
}
