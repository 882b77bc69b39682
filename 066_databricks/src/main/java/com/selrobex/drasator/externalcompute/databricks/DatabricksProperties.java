/*
 * Turns a java.util.Properties into typed Databricks job settings, all parsed once in the
 * constructor and then exposed through getters and setters. Absent keys fall back to fixed
 * defaults, except the email lists, the cluster and the tag list, which stay null. Malformed
 * numbers make the constructor throw NumberFormatException, while malformed booleans quietly
 * become false. Setters replace values afterwards without any validation or re-parsing.
 */
package com.selrobex.drasator.externalcompute.databricks;

import com.selrobex.drasator.externalcompute.databricks.v21.job.request.create.Tags;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class DatabricksProperties {

    private Integer jobTimeOut;

    private Integer taskTimeOut;

    private String sparkJarUploadPath;

    private String mappingFileUploadPath;

    private Integer taskRetryCount;

    private Integer taskRetryIntervalInMillis;

    private Boolean isRetryOnTimeOut;

    private Boolean isOneTimeRun;

    /**
     * Starts at 1 so it holds a value even when the constructor finds no max concurrent runs key.
     */
    private Integer maxConcurrentRuns = 1;

    /**
     * Never filled by the constructor; null until setDatabricksJobTagList is called.
     */
    private List<Tags> databricksJobTagList;

    /**
     * The three email lists are null when their key is absent, and otherwise fixed-size lists from
     * Arrays.asList, so add or remove on them throws UnsupportedOperationException.
     */
    List<String> emailListOnJobStart;

    List<String> emailListOnJobFail;

    List<String> emailListOnJobSuccess;

    /**
     * Set to true only in the constructor, when the max concurrent runs key is present;
     * setMaxConcurrentRuns leaves it unchanged and it has no setter.
     */
    private Boolean isMaxCurrentOverriddenByUser = false;

    private String databricksCluster;

    private String sparkJarFileName;

    private String sparkJarPathToUploadFrom;

    public DatabricksProperties(Properties theProperties){

        // Integer.parseInt does not trim, so a value such as " 3600" or "1h" throws
        // NumberFormatException and the object is never built.
        jobTimeOut = Integer.parseInt(theProperties.getProperty(DatabricksJobConfigProperties.EC_DATABRICKS_JOB_TIME_OUT,
                "86400"));

        taskTimeOut = Integer.parseInt(theProperties.getProperty(DatabricksJobConfigProperties.EC_DATABRICKS_TASK_TIME_OUT,
                "86400"));

        // Defaults to an empty string, not null, as does the jar path read at the end of the
        // constructor.
        sparkJarUploadPath = theProperties.getProperty("drasator.external.jar.upload.path",
                "");

        mappingFileUploadPath = theProperties.getProperty("drasator.external.mapping.upload.path",
                DatabricksConstants.DATABRICKS_VALUE_FOR_TEMP_FILE_UPLOAD_DEFAULT_PATH);

        taskRetryCount = Integer.parseInt(theProperties.getProperty(DatabricksJobConfigProperties.EC_DATABRICKS_TASK_RETRY_COUNT,
                "3"));

        taskRetryIntervalInMillis = Integer.parseInt(theProperties.getProperty(DatabricksJobConfigProperties.EC_DATABRICKS_TASK_RETRY_INTERVAL_IN_MILLIS,
                "2000"));

        // Boolean.parseBoolean never throws: "TRUE" or "true" gives true, while "yes", "1" or a
        // misspelling gives false.
        isRetryOnTimeOut = Boolean.parseBoolean(theProperties.getProperty(DatabricksJobConfigProperties.EC_DATABRICKS_TASK_IS_RETRY_TIME_OUT,
                "false"));

        isOneTimeRun = Boolean.parseBoolean(theProperties.getProperty(DatabricksJobConfigProperties.EC_DATABRICKS_JOB_IS_ONE_TIME_RUN,
                "false"));

        sparkJarFileName = theProperties.getProperty("drasator.spark.connector.file.name",
                DatabricksConstants.DATABRICKS_VALUE_SPARK_LOADER_JAR_NAME);

        // containsKey looks only at this table, not at a defaults Properties chained behind it, so
        // a value supplied only as such a default is ignored here and in the email and cluster
        // checks below, though getProperty would have found it.
        if(theProperties.containsKey(DatabricksJobConfigProperties.EC_DATABRICKS_JOB_MAX_CONCURRENT_RUN)){

            maxConcurrentRuns =  Integer.parseInt(theProperties.getProperty(DatabricksJobConfigProperties.EC_DATABRICKS_JOB_MAX_CONCURRENT_RUN,
                    "1"));
            isMaxCurrentOverriddenByUser = true;
        }

        if(theProperties.containsKey(DatabricksJobConfigProperties.EC_DATABRICKS_JOB_EMAIL_ON_START_LIST)){

            // Splitting "a, b," yields "a" and " b", with the leading space kept and the trailing
            // empty entry dropped; an empty value yields a one-element list holding "".
            emailListOnJobStart = Arrays.asList(theProperties.getProperty(DatabricksJobConfigProperties.EC_DATABRICKS_JOB_EMAIL_ON_START_LIST,
                    "").split(","));
        }

        if(theProperties.containsKey(DatabricksJobConfigProperties.EC_DATABRICKS_JOB_EMAIL_ON_FAILURE_LIST)){

            emailListOnJobFail = Arrays.asList(theProperties.getProperty(DatabricksJobConfigProperties.EC_DATABRICKS_JOB_EMAIL_ON_FAILURE_LIST,
                    "").split(","));
        }

        if(theProperties.containsKey(DatabricksJobConfigProperties.EC_DATABRICKS_JOB_EMAIL_ON_SUCCESS_LIST)){

            emailListOnJobSuccess = Arrays.asList(theProperties.getProperty(DatabricksJobConfigProperties.EC_DATABRICKS_JOB_EMAIL_ON_SUCCESS_LIST,
                    "").split(","));
        }

        // The job cluster key wins: with both keys set, databricksCluster takes the job cluster
        // key and the existing cluster id is ignored; with neither set it is null.
        if(theProperties.containsKey(DatabricksJobConfigProperties.EC_DATABRICKS_JOB_CLUSTER_KEY)){
            databricksCluster = theProperties.getProperty(DatabricksJobConfigProperties.EC_DATABRICKS_JOB_CLUSTER_KEY);
        }else{
            databricksCluster = theProperties.getProperty(DatabricksJobConfigProperties.EC_DATABRICKS_EXISTING_CLUSTER_ID);
        }
        sparkJarPathToUploadFrom = theProperties.getProperty("drasator.external.jar.path",
                "");
    }

    public Integer getJobTimeOut() {
        return jobTimeOut;
    }

    public void setJobTimeOut(Integer theJobTimeOut) {
        this.jobTimeOut = theJobTimeOut;
    }

    public Integer getTaskTimeOut() {
        return taskTimeOut;
    }

    public void setTaskTimeOut(Integer theTaskTimeOut) {
        this.taskTimeOut = theTaskTimeOut;
    }

    public String getSparkJarUploadPath() {
        return sparkJarUploadPath;
    }

    public void setSparkJarUploadPath(String theSparkJarUploadPath) {
        this.sparkJarUploadPath = theSparkJarUploadPath;
    }

    public String getMappingFileUploadPath() {
        return mappingFileUploadPath;
    }

    public void setMappingFileUploadPath(String theMappingFileUploadPath) {
        this.mappingFileUploadPath = theMappingFileUploadPath;
    }

    public Integer getTaskRetryCount() {
        return taskRetryCount;
    }

    public void setTaskRetryCount(Integer theTaskRetryCount) {
        this.taskRetryCount = theTaskRetryCount;
    }

    public Integer getTaskRetryIntervalInMillis() {
        return taskRetryIntervalInMillis;
    }

    public void setTaskRetryIntervalInMillis(Integer theTaskRetryIntervalInMillis) {
        this.taskRetryIntervalInMillis = theTaskRetryIntervalInMillis;
    }

    public Boolean getRetryOnTimeOut() {
        return isRetryOnTimeOut;
    }

    public void setRetryOnTimeOut(Boolean theRetryOnTimeOut) {
        isRetryOnTimeOut = theRetryOnTimeOut;
    }

    public Boolean getOneTimeRun() {
        return isOneTimeRun;
    }

    public void setOneTimeRun(Boolean theOneTimeRun) {
        isOneTimeRun = theOneTimeRun;
    }

    public Integer getMaxConcurrentRuns() {
        return maxConcurrentRuns;
    }

    public void setMaxConcurrentRuns(Integer theMaxConcurrentRuns) {
        this.maxConcurrentRuns = theMaxConcurrentRuns;
    }

    public List<Tags> getDatabricksJobTagList() {
        return databricksJobTagList;
    }

    public void setDatabricksJobTagList(List<Tags> theDatabricksJobTagList) {
        databricksJobTagList = theDatabricksJobTagList;
    }

    public List<String> getEmailListOnJobStart() {
        return emailListOnJobStart;
    }

    public void setEmailListOnJobStart(List<String> theEmailListOnJobStart) {
        this.emailListOnJobStart = theEmailListOnJobStart;
    }

    public List<String> getEmailListOnJobFail() {
        return emailListOnJobFail;
    }

    public void setEmailListOnJobFail(List<String> theEmailListOnJobFail) {
        this.emailListOnJobFail = theEmailListOnJobFail;
    }

    public List<String> getEmailListOnJobSuccess() {
        return emailListOnJobSuccess;
    }

    public void setEmailListOnJobSuccess(List<String> theEmailListOnJobSuccess) {
        this.emailListOnJobSuccess = theEmailListOnJobSuccess;
    }

    public Boolean getMaxCurrentOverriddenByUser() {
        return isMaxCurrentOverriddenByUser;
    }

    public String getSparkJarPathToUploadFrom() {
        return sparkJarPathToUploadFrom;
    }

    public void setSparkJarPathToUploadFrom(String theSparkJarPathToUploadFrom) {
        this.sparkJarPathToUploadFrom = theSparkJarPathToUploadFrom;
    }

    /**
     * Returns null when neither cluster key was present in the properties.
     */
    public String getDatabricksCluster() {
        return databricksCluster;
    }

    /**
     * Never null after construction, since a missing key falls back to the connector jar name in
     * DatabricksConstants.
     */
    public String getSparkJarFileName() {
        return sparkJarFileName;
    }
}
