package com.selrobex.drasator.externalcompute.databricks.v21.job.request.run;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

/**
 * The JobRun defines a single run definition within a job run request.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class JobRun implements Serializable {
    /**
     * With NON_NULL, unset object fields are left out of the request JSON, but jobID is a
     * primitive and is always written, as 0 when never set.
     */
    private long jobID;
    /**
     * Jackson writes the UUID in its standard hyphenated text form.
     */
    private java.util.UUID idempotencyToken;
    private List<String> jarParams;
    private NotebookParams notebookParams;
    private List<String> pythonParams;
    private List<String> sparkSubmitParams;
    private PythonNamedParams pythonNamedParams;
    private PipelineParams pipelineParams;

    /**
     * The canonical identifier for the job to be run.
     * @return (long) job identifier
     */
    @JsonProperty("job_id")
    public long getJobID() {
        return jobID;
    }

    @JsonProperty("job_id")
    public void setJobID(long value) {
        this.jobID = value;
    }

    /**
     * An idempotency token for this run request.
     * @return (UUID) idempotency token
     */
    @JsonProperty("idempotency_token")
    public UUID getIdempotencyToken() {
        return idempotencyToken;
    }

    @JsonProperty("idempotency_token")
    public void setIdempotencyToken(UUID value) {
        this.idempotencyToken = value;
    }

    /**
     * A list of parameters to pass to JAR tasks.
     * @return (List<String>) JAR-task parameters
     */
    @JsonProperty("jar_params")
    public List<String> getJarParams() {
        return jarParams;
    }

    @JsonProperty("jar_params")
    public void setJarParams(List<String> value) {
        this.jarParams = value;
    }

    /**
     * A map from keys to values for notebook tasks.
     * @return (NotebookParams) notebook task parameters
     */
    @JsonProperty("notebook_params")
    public NotebookParams getNotebookParams() {
        return notebookParams;
    }

    @JsonProperty("notebook_params")
    public void setNotebookParams(NotebookParams value) {
        this.notebookParams = value;
    }

    /**
     * A list of parameters to pass into the Python file.
     * @return (List<String>) Python task parameters
     */
    @JsonProperty("python_params")
    public List<String> getPythonParams() {
        return pythonParams;
    }

    @JsonProperty("python_params")
    public void setPythonParams(List<String> value) {
        this.pythonParams = value;
    }

    /**
     * A list of spark-submit style parameters.
     * @return (List<String>) spark-submit task parameters
     */
    @JsonProperty("spark_submit_params")
    public List<String> getSparkSubmitParams() {
        return sparkSubmitParams;
    }

    @JsonProperty("spark_submit_params")
    public void setSparkSubmitParams(List<String> value) {
        this.sparkSubmitParams = value;
    }

    /**
     * Keyword-based string arguments that will be passed to the Python file.
     * @return (PythonNamedParams) Python task named parameters
     */
    @JsonProperty("python_named_params")
    public PythonNamedParams getPythonNamedParams() {
        return pythonNamedParams;
    }

    @JsonProperty("python_named_params")
    public void setPythonNamedParams(PythonNamedParams value) {
        this.pythonNamedParams = value;
    }


    /**
     * Parameters passed to the pipeline.
     * @return (PipelineParams) pipeline task parameters
     */
    @JsonProperty("pipeline_params")
    public PipelineParams getPipelineParams() {
        return pipelineParams;
    }

    @JsonProperty("pipeline_params")
    public void setPipelineParams(PipelineParams value) {
        this.pipelineParams = value;
    }

    /**
     * Two runs are equal only when every field matches; a null field matches only null, so a null
     * list and an empty list are not equal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof JobRun)) return false;

        JobRun otherJobRun = (JobRun) other;

        if (this.getJobID() != otherJobRun.getJobID()) return false;
        if (this.getIdempotencyToken() != null ? !this.getIdempotencyToken().equals(otherJobRun.getIdempotencyToken()) : otherJobRun.getIdempotencyToken() != null) return false;
        // Parameter lists are positional, so they are compared in order; the other side's null is
        // tested first.
        if (this.getJarParams() != null ? (otherJobRun.getJarParams() == null || !this.getJarParams().equals(otherJobRun.getJarParams())) : otherJobRun.getJarParams() != null) return false;
        if (this.getNotebookParams() != null ? !this.getNotebookParams().equals(otherJobRun.getNotebookParams()) : otherJobRun.getNotebookParams() != null) return false;
        if (this.getPythonParams() != null ? (otherJobRun.getPythonParams() == null || !this.getPythonParams().equals(otherJobRun.getPythonParams())) : otherJobRun.getPythonParams() != null) return false;
        if (this.getSparkSubmitParams() != null ? (otherJobRun.getSparkSubmitParams() == null || !this.getSparkSubmitParams().equals(otherJobRun.getSparkSubmitParams())) : otherJobRun.getSparkSubmitParams() != null) return false;
        if (this.getPythonNamedParams() != null ? !this.getPythonNamedParams().equals(otherJobRun.getPythonNamedParams()) : otherJobRun.getPythonNamedParams() != null) return false;
        return this.getPipelineParams() != null ? this.getPipelineParams().equals(otherJobRun.getPipelineParams()) : otherJobRun.getPipelineParams() == null;
    }

    @Override
    public int hashCode() {
        // Folds the high and low 32 bits of the id together, as Long.hashCode does; for example
        // 4294967297 (2^32 + 1) gives 1 ^ 1 = 0.
        int result = (int) (getJobID() ^ (getJobID() >>> 32));
        // Each further field multiplies the running value by 31 and adds its own hash, with 0 for
        // null, so the order of these lines changes the result.
        result = 31 * result + (getIdempotencyToken() != null ? getIdempotencyToken().hashCode() : 0);
        result = 31 * result + (getJarParams() != null ? getJarParams().hashCode() : 0);
        result = 31 * result + (getNotebookParams() != null ? getNotebookParams().hashCode() : 0);
        result = 31 * result + (getPythonParams() != null ? getPythonParams().hashCode() : 0);
        result = 31 * result + (getSparkSubmitParams() != null ? getSparkSubmitParams().hashCode() : 0);
        result = 31 * result + (getPythonNamedParams() != null ? getPythonNamedParams().hashCode() : 0);
        result = 31 * result + (getPipelineParams() != null ? getPipelineParams().hashCode() : 0);

        return result;
    }

    @Override
    public String toString() {
        // Prints fields directly, so nulls show as the text null rather than being skipped.
        return "JobRun{" +
                "jobID=" + jobID +
                ", idempotencyToken=" + idempotencyToken +
                ", jarParams=" + jarParams +
                ", notebookParams=" + notebookParams +
                ", pythonParams=" + pythonParams +
                ", sparkSubmitParams=" + sparkSubmitParams +
                ", pythonNamedParams=" + pythonNamedParams +
                ", pipelineParams=" + pipelineParams +
                '}';
    }
}
