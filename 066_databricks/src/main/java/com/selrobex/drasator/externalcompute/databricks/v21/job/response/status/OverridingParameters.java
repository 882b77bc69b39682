package com.selrobex.drasator.externalcompute.databricks.v21.job.response.status;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

/**
 * Job parameters for run now databricks api method
 * One of these is expected in the request if submit job was initiated with one of the following
 * jar_task, notebook_task, spark_submit_task, python_task, pipeline_task
 */
@JsonInclude (JsonInclude.Include.NON_NULL)
public class OverridingParameters implements Serializable {
    // Every field is a reference type, so a parameter kind absent from the JSON stays null and the
    // NON_NULL rule leaves it out when serialized, rather than writing an empty value.
    private List<String> jarParams;
    private NotebookParams notebookParams;
    private List<String> pythonParams;
    private List<String> sparkSubmitParams;
    private PythonNamedParams pythonNamedParams;
    private PipelineParams pipelineParams;

    /**
     * A list of parameters for jobs with Spark JAR tasks, for example "jar_params": ["john doe", "35"].
     * The parameters will be used to invoke the main function of the main class specified in the Spark JAR task.
     * If not specified upon run-now, it will default to an empty list.
     * jar_params cannot be specified in conjunction with notebook_params. The JSON representation of this field (for example {"jar_params":["john doe","35"]})
     * cannot exceed 10,000 bytes.
     * @return
     * The jarParams
     */
    @JsonProperty("jar_params")
    public List<String> getJarParams() {
        return jarParams;
    }

    /**
     * A list of parameters for jobs with Spark JAR tasks, for example "jar_params": ["john doe", "35"].
     * The parameters will be used to invoke the main function of the main class specified in the Spark JAR task.
     * If not specified upon run-now, it will default to an empty list.
     * jar_params cannot be specified in conjunction with notebook_params. The JSON representation of this field (for example {"jar_params":["john doe","35"]})
     * cannot exceed 10,000 bytes.
     * @param jarParams
     * The jar_params
     */
    @JsonProperty("jar_params")
    public void setJarParams(List<String> jarParams) {
        // Stores the caller's list itself; later changes to that list show through this object and
        // alter its equals and hashCode.
        this.jarParams = jarParams;
    }

    /**
     * @return
     * The notebookParams
     */
    @JsonProperty("notebook_params")
    public NotebookParams getNotebookParams() {
        return notebookParams;
    }

    /**
     * @param notebookParams
     * The notebook_params
     */
    @JsonProperty("notebook_params")
    public void setNotebookParams(NotebookParams notebookParams) {
        this.notebookParams = notebookParams;
    }

    /**
     * A list of parameters for jobs with Python tasks, for example "python_params": ["john doe", "35"]. The parameters will
     * be passed to Python file as command-line parameters. If specified upon run-now, it would overwrite the parameters
     * specified in job setting. The JSON representation of this field (for example {"python_params":["john doe","35"]})
     * cannot exceed 10,000 bytes.
     * @return
     * The pythonParams
     */
    @JsonProperty("python_params")
    public List<String> getPythonParams() {
        return pythonParams;
    }

    /**
     * A list of parameters for jobs with Python tasks, for example "python_params": ["john doe", "35"]. The parameters will
     * be passed to Python file as command-line parameters. If specified upon run-now, it would overwrite the parameters
     * specified in job setting. The JSON representation of this field (for example {"python_params":["john doe","35"]})
     * cannot exceed 10,000 bytes.
     * @param pythonParams
     * The python_params
     */
    @JsonProperty("python_params")
    public void setPythonParams(List<String> pythonParams) {
        this.pythonParams = pythonParams;
    }

    /**
     * A list of parameters for jobs with Spark submit task, for example "spark_submit_params": [
     *      "--class",
     *      "org.apache.spark.examples.SparkPi"
     * ].
     * The parameters will be passed to spark-submit script as command-line parameters.
     * If specified upon run-now, it would overwrite the parameters specified in job setting. The JSON representation of this field
     * cannot exceed 10,000 bytes.
     * @return
     * The spark_submit_params
     */
    @JsonProperty("spark_submit_params")
    public List<String> getSparkSubmitParams() {
        return sparkSubmitParams;
    }

    /**
     * A list of parameters for jobs with Spark submit task, for example "spark_submit_params": [
     *      "--class",
     *      "org.apache.spark.examples.SparkPi"
     * ].
     * The parameters will be passed to spark-submit script as command-line parameters.
     * If specified upon run-now, it would overwrite the parameters specified in job setting. The JSON representation of this field
     * cannot exceed 10,000 bytes.
     * @param sparkSubmitParams
     * The spark_submit_params
     */
    @JsonProperty("spark_submit_params")
    public void setSparkSubmitParams(List<String> sparkSubmitParams) {
        this.sparkSubmitParams = sparkSubmitParams;
    }

    /**
     * @return
     * The python_named_params
     */
    @JsonProperty("python_named_params")
    public PythonNamedParams getPythonNamedParams() {
        return pythonNamedParams;
    }

    /**
     * @param pythonNamedParams
     * The python_named_params
     */
    @JsonProperty("python_named_params")
    public void setPythonNamedParams(PythonNamedParams pythonNamedParams) {
        this.pythonNamedParams = pythonNamedParams;
    }

    /**
     * @return
     * The pipeline_params
     */
    @JsonProperty("pipeline_params")
    public PipelineParams getPipelineParams() {
        return pipelineParams;
    }

    /**
     * @param pipelineParams
     * The pipeline_params
     */
    @JsonProperty("pipeline_params")
    public void setPipelineParams(PipelineParams pipelineParams) {
        this.pipelineParams = pipelineParams;
    }

    // Compares all six fields; a field added to the class has to be added here, in hashCode and in
    // toString, or equals and hashCode can disagree.
    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }

        // Also returns false for null, since null is never an instance of any type.
        if (!(other instanceof OverridingParameters)) {
            return false;
        }

        OverridingParameters otherOverridingParameters = ((OverridingParameters) other);

        // Each check is null-safe: null equals only null. Lists compare element by element in
        // order, so ["a","b"] and ["b","a"] are different parameter sets.
        if (this.getJarParams() != null ? !this.getJarParams().equals(otherOverridingParameters.getJarParams())
                                        : otherOverridingParameters.getJarParams() != null) {
            return false;
        }

        // Relies on NotebookParams comparing by value; with identity equality, two parsed copies
        // of the same request would not match.
        if (this.getNotebookParams() != null ? !this.getNotebookParams().equals(otherOverridingParameters.getNotebookParams())
                                             : otherOverridingParameters.getNotebookParams() != null) {
            return false;
        }

        if (this.getPythonParams() != null ? !this.getPythonParams().equals(otherOverridingParameters.getPythonParams())
                                           : otherOverridingParameters.getPythonParams() != null) {
            return false;
        }

        if (this.getSparkSubmitParams() != null ? !this.getSparkSubmitParams().equals(otherOverridingParameters.getSparkSubmitParams())
                                                : otherOverridingParameters.getSparkSubmitParams() != null) {
            return false;
        }

        if (this.getPythonNamedParams() != null ? !this.getPythonNamedParams().equals(otherOverridingParameters.getPythonNamedParams())
                                                : otherOverridingParameters.getPythonNamedParams() != null) {
            return false;
        }

        // The last field is returned directly instead of through another if, with the same null
        // handling as the checks above.
        return this.getPipelineParams() != null ? this.getPipelineParams().equals(otherOverridingParameters.getPipelineParams())
                                                : otherOverridingParameters.getPipelineParams() == null;
    }

    @Override
    public int hashCode() {
        // Folds the six field hashes in the same order equals checks them, multiplying by 31
        // before each addition; a null field adds 0. With jarParams hashing to 1 and everything
        // else null, the result is 31^5 = 28629151. Overflow wraps silently, which is harmless for
        // a hash.
        int result = this.getJarParams() != null ? this.getJarParams().hashCode()
                                                 : 0;

        result = 31 * result + (this.getNotebookParams() != null ? this.getNotebookParams().hashCode()
                                                                 : 0);

        result = 31 * result + (this.getPythonParams() != null ? this.getPythonParams().hashCode()
                                                               : 0);

        result = 31 * result + (this.getSparkSubmitParams() != null ? this.getSparkSubmitParams().hashCode()
                                                                    : 0);

        result = 31 * result + (this.getPythonNamedParams() != null ? this.getPythonNamedParams().hashCode()
                                                                    : 0);

        result = 31 * result + (this.getPipelineParams() != null ? this.getPipelineParams().hashCode()
                                                                 : 0);

        // Equal objects give equal results because only the fields compared in equals feed in
        // here.
        return result;
    }

    @Override
    public String toString() {
        // Prints fields directly rather than through getters; a null field shows as "null".
        return "OverridingParameters{" +
               "jarParams=" + jarParams +
               ", notebookParams=" + notebookParams +
               ", pythonParams=" + pythonParams +
               ", sparkSubmitParams=" + sparkSubmitParams +
               ", pythonNamedParams=" + pythonNamedParams +
               ", pipelineParams=" + pipelineParams +
               '}';
    }
}
