/*
 * Drives materialization of a virtual graph on a Databricks workspace over its REST APIs: jobs 2.1
 * to create, submit, run, poll and cancel, and DBFS 2.0 to hold the Spark connector jar and the
 * per-run mapping files. initialize must run first, because it sets the base URLs, HTTP provider,
 * JSON mapper and DatabricksProperties that the other methods read. A typical flow is
 * createMaterializationJob, which builds Job or Run JSON through getDatabricksJobDefinitions and
 * setClusterLibraryAndLimits. Then runExternalComputeJob triggers the created jobs, the status
 * methods poll them, and cleanUp deletes the uploaded mapping files. Upload and delete both take
 * their paths from mappingFileUploadPath, so job names and run numbers must agree between running
 * and cleanup.
 */
package com.selrobex.drasator.externalcompute.databricks.materialize;

import com.selrobex.drasator.externalcompute.api.DataSourceType;
import com.selrobex.drasator.externalcompute.api.ExternalComputeException;
import com.selrobex.drasator.externalcompute.api.ExternalComputeProviderType;
import com.selrobex.drasator.externalcompute.api.materialize.ExternalComputeVirtualGraphMaterializer;
import com.selrobex.drasator.externalcompute.api.materialize.MaterializationJobConfig;
import com.selrobex.drasator.externalcompute.api.request.ExternalClusterDetails;
import com.selrobex.drasator.externalcompute.api.request.DrasatorServerDetails;
import com.selrobex.drasator.externalcompute.api.response.ExternalComputeJobInfo;
import com.selrobex.drasator.externalcompute.api.response.ExternalComputeResourceInfo;
import com.selrobex.drasator.externalcompute.api.response.ExternalComputeRunInfo;
import com.selrobex.drasator.externalcompute.api.response.ExternalComputeStatus;
import com.selrobex.drasator.externalcompute.api.response.ExternalComputeStatusType;
import com.selrobex.drasator.externalcompute.common.ExternalComputeJobRunStatusPoller;
import com.selrobex.drasator.externalcompute.common.ExternalComputeJobUtil;
import com.selrobex.drasator.externalcompute.common.HTTPCallProvider;
import com.selrobex.drasator.externalcompute.databricks.DatabricksProperties;
import com.selrobex.drasator.externalcompute.databricks.v20.dbfs.DatabricksFileContentUpload;
import com.selrobex.drasator.externalcompute.databricks.v20.dbfs.DatabricksFileDelete;
import com.selrobex.drasator.externalcompute.databricks.v21.job.request.create.EmailNotifications;
import com.selrobex.drasator.externalcompute.databricks.v21.job.request.create.Job;
import com.selrobex.drasator.externalcompute.databricks.v21.job.request.create.Library;
import com.selrobex.drasator.externalcompute.databricks.v21.job.request.create.Run;
import com.selrobex.drasator.externalcompute.databricks.v21.job.request.create.SparkJarTask;
import com.selrobex.drasator.externalcompute.databricks.v21.job.request.create.Task;
import com.selrobex.drasator.externalcompute.databricks.v21.job.request.run.JobRun;
import com.selrobex.drasator.externalcompute.databricks.v21.job.response.status.RunLifeCycleState;
import com.selrobex.drasator.externalcompute.databricks.v21.job.response.status.RunStatus;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that contains methods responsible for building job and run requests for Databricks cloud based system
 */

public class DatabricksComputeVirtualGraphMaterializer implements ExternalComputeVirtualGraphMaterializer {

    /**
     * Set by initialize. Its compute properties choose the cluster, and its password is passed
     * with every HTTP call.
     */
    private ExternalClusterDetails externalClusterDetails;
    /**
     * Passed through to ExternalComputeJobUtil when task and run parameters are built.
     */
    private DrasatorServerDetails drasatorServerDetails;
    private String baseURLForJobs;
    private String baseUrlForDBFS;
    private HTTPCallProvider httpCallProvider;
    private ObjectMapper objectMapper;
    /**
     * Built from the compute properties only after validate passes. Supplies the jar paths,
     * timeouts, retries, tags and notification lists.
     */
    private DatabricksProperties databricksProperties;

    //this private class is to help keeping the mapping content for interim usages
    private static class JobDefinition {
        /**
         * Name reported back to the caller; in job mode every entry has the same job name.
         */
        String jobName;
        /**
         * Serialized Job or Run JSON that createMaterializationJob posts.
         */
        String jobDefinition;
        /**
         * Mapping text kept for runExternalComputeJob to upload later; left null for run
         * submissions, whose mappings are already uploaded as files.
         */
        String mapping;
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(DatabricksComputeVirtualGraphMaterializer.class);

    /**
     * The base URLs and helpers are set before validation, so they exist even when validation
     * fails. validate runs before DatabricksProperties is built. Any Throwable from either step,
     * including the ExternalComputeException from validate, is logged and wrapped in a new
     * ExternalComputeException.
     */
    @Override
    public void initialize(ExternalClusterDetails externalCusterDetails, DrasatorServerDetails drasatorServerDetails) throws ExternalComputeException {
        this.externalClusterDetails = externalCusterDetails;
        this.drasatorServerDetails = drasatorServerDetails;
        this.baseURLForJobs = String.format("https://%s/api/2.1/jobs/",externalCusterDetails.getHostName());
        this.baseUrlForDBFS  = String.format("https://%s/api/2.0/dbfs/",externalCusterDetails.getHostName());
        this.httpCallProvider = new HTTPCallProvider();
        this.objectMapper = new ObjectMapper();

        try {
            this.validate();
            this.databricksProperties = new DatabricksProperties(externalCusterDetails.getComputeProperties());

        }catch(Throwable e){
            LOGGER.error("Unable to initialize Databricks Virtual Graph Materializer",e);
            throw new ExternalComputeException(e);
        }
        LOGGER.info(String.format("Databricks Virtual Graph Materializer initialized for host:%s",externalCusterDetails.getHostName()));
    }

    /**
     * Uploads a local jar to DBFS as a multipart put. The target is the given directory, or
     * /FileStore/drasator/, followed by the configured jar file name. The two are joined without a
     * separator, so a directory must end in '/': '/jars/' and 'connector.jar' give
     * '/jars/connector.jar'.
     */
    public void uploadJar(String fileUploadPathFrom, String fileUploadPathOnDatabricks, boolean overwrite) throws ExternalComputeException {
        //check if the user want the databricks to pull from file from their S3, if yes, we will return
        if(fileUploadPathFrom == null || fileUploadPathFrom.isEmpty() || fileUploadPathFrom.startsWith("s3://")){
            return;
        }

        String url;
        Map<String, String> textParts = new HashMap<>();
        // Cleared only when overwrite is false and the file is already found on DBFS.
        boolean upload = true;

        //upload path on Databricks or default value (if upload jar path is not provided by user)
        String fileUploadPath;

        if(fileUploadPathOnDatabricks != null && !fileUploadPathOnDatabricks.isEmpty()){
            fileUploadPath = fileUploadPathOnDatabricks + this.databricksProperties.getSparkJarFileName();
        }else {
            fileUploadPath = "/FileStore/drasator/" + this.databricksProperties.getSparkJarFileName();
        }

        //if overwrite is set to false we will check if jar already uploaded
        if(overwrite){
            textParts.put("DATABRICKS_FILE_DATA_PARAM_OVERWRITE","true");
        }
        else {
            if (this.doesFileExitsOnExternalCluster(fileUploadPath)) {
                upload = false;
            }
        }

        if(upload) {
            textParts.put("path", fileUploadPath);
            url = this.baseUrlForDBFS + "put";
            // The jar goes in the 'filedata' part; textParts carries the target path and, when
            // overwriting, the overwrite flag.
            this.httpCallProvider.postMultiPartFormDataFile(url, this.externalClusterDetails.getPassword(), "filedata", fileUploadPathFrom, textParts);
        }
    }

    /**
     * Deletes one mapping file per job, numbering from 1 in list order exactly as
     * runExternalComputeJob does when uploading. The list must therefore keep the order it had
     * when run: the second entry for job 'J' maps to J-Run2.sms.
     */
    public void cleanUp(ExternalComputeJobInfo theExternalComputeInfo) throws ExternalComputeException {

        //get externalComputeJobs which were created to update the virtual graph for named graphs
        List<ExternalComputeJobInfo.ExternalComputeJob> externalComputeJobs =  theExternalComputeInfo.getExternalComputeJobList();

        int runNumber =1;

        for(ExternalComputeJobInfo.ExternalComputeJob externalComputeJob : externalComputeJobs){

            String jobName = externalComputeJob.getJobName();

            String mappingFileUploadPath = mappingFileUploadPath(jobName, runNumber);

            this.deleteFile(mappingFileUploadPath);

            runNumber += 1;
        }
    }

    /**
     * Posts a {path} JSON body to DBFS delete. Any exception is rethrown unchecked, so cleanUp
     * stops at the first delete that fails.
     */
    public void deleteFile(String deleteFilePath) {

        String url = this.baseUrlForDBFS + "delete";
        DatabricksFileDelete aDatabricksFileDelete = new DatabricksFileDelete();
        aDatabricksFileDelete.setPath(deleteFilePath);

        try {
            String content = objectMapper.writeValueAsString(aDatabricksFileDelete);
            this.httpCallProvider.postCall(url, this.externalClusterDetails.getPassword(), content);
        } catch (Exception theE) {
            throw new RuntimeException(theE);
        }
    }

    /**
     * Asks DBFS get-status about the path. Only a response equal to the text
     * RESOURCE_DOES_NOT_EXIST counts as missing. Every other response is taken to mean the file is
     * present, which makes uploadJar skip the upload.
     */
    public boolean doesFileExitsOnExternalCluster(String absolutePath) throws ExternalComputeException {

        String url = this.baseUrlForDBFS + "get-status";
        Map<String,String> param = new HashMap<>();

        param.put("path", absolutePath);
        String response = this.httpCallProvider.getCall(url,this.externalClusterDetails.getPassword(),param);

        if(response.equals("RESOURCE_DOES_NOT_EXIST")){
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Compute properties must hold databricks.cluster.id or databricks.job.cluster.key.
     * setClusterLibraryAndLimits later uses whichever is present and prefers the cluster id.
     */
    private void validate() throws ExternalComputeException {
        //if cluster ID or job cluster key is available, it is good
        if(this.externalClusterDetails.getComputeProperties() != null &&
                (this.externalClusterDetails.getComputeProperties().containsKey("databricks.cluster.id")
                        || this.externalClusterDetails.getComputeProperties().containsKey("databricks.job.cluster.key"))){
            return ;
        }
        else {
            throw new ExternalComputeException("Existing Cluster ID or Job Cluster Key is required for external compute materialization process");
        }
    }

    /**
     * With run false, creates a Databricks job and returns an ExternalComputeJobInfo with one
     * entry per mapping. With run true, submits a one-time run with one task per mapping and
     * returns an ExternalComputeRunInfo holding a single run. In run mode the mapping files are
     * uploaded while the definitions are built, before anything is posted.
     */
    public ExternalComputeResourceInfo createMaterializationJob(MaterializationJobConfig materializationJob, boolean run) throws ExternalComputeException {
        ExternalComputeJobUtil.validateMaterializationJobDefinition(materializationJob);
        // Each parsed mapping becomes one run task or one job entry below.
        List<String>    mappings = ExternalComputeJobUtil.parseMapping(materializationJob.getSourceVirtualGraphMappings());
        // The jar upload happens before any definition is built or posted, and never overwrites an
        // existing file.
        this.uploadJar(this.databricksProperties.getSparkJarPathToUploadFrom(), this.databricksProperties.getSparkJarUploadPath(),false);
        List<JobDefinition>  jobDefinitionList = getDatabricksJobDefinitions(materializationJob, run, mappings);

        try {
            List<ExternalComputeJobInfo.ExternalComputeJob> externalComputeJobList = new ArrayList<>();
            List<ExternalComputeRunInfo.ExternalComputeRun> externalComputeRunList = new ArrayList<>();

            boolean jobCreated = false;

            String response = "";

            // The loop posts at most once. Run mode has a single definition, and job mode has one
            // per mapping. With no mappings in job mode nothing is posted, and an empty job list
            // is returned.
            for (JobDefinition jobDefinition:jobDefinitionList) {
                String url;

                if (!run) {
                    url = this.baseURLForJobs + "create";
                } else {
                    url = this.baseURLForJobs + "runs/submit";
                }

                // Every job-mode definition carries the same JSON, so only the first is posted and
                // its response is reused. With three mappings, one job is created, and all three
                // entries share its job_id while keeping their own mapping.
                if(!jobCreated){
                    response = this.httpCallProvider.postCall(url, this.externalClusterDetails.getPassword(), jobDefinition.jobDefinition);
                }
                JSONObject jsonObject = new JSONObject(response);

                jobCreated = true;

                if(!run) {

                    // The mapping is stored on the entry so runExternalComputeJob can upload it as
                    // that run's file.
                    ExternalComputeJobInfo.ExternalComputeJob aExternalComputeJob = new ExternalComputeJobInfo.ExternalComputeJob(jobDefinition.jobName, jsonObject.getLong("job_id"), materializationJob);
                    aExternalComputeJob.addProperty("mapping", jobDefinition.mapping);
                    externalComputeJobList.add(aExternalComputeJob);
                    LOGGER.info(String.format("Created Virtual Graph Materialization Job:%s on Databricks cluster:%s", aExternalComputeJob.getJobName(),this.databricksProperties.getDatabricksCluster()));
                }else {

                    // run_id is taken from the response by an int cast.
                    ExternalComputeRunInfo.ExternalComputeRun aExternalComputeRunInfo = new
                            ExternalComputeRunInfo.ExternalComputeRun(jobDefinition.jobName, (int) jsonObject.get("run_id"));
                    // The attached job has a null id because no job exists, but it carries the run
                    // name, which the status method reads for its message.
                    aExternalComputeRunInfo.setExternalComputeJob(new ExternalComputeJobInfo.ExternalComputeJob(jobDefinition.jobName, null, materializationJob));
                    LOGGER.info(String.format("Created and triggered Virtual Graph Materialization Job on Databricks cluster:%s. Run Id: %d",this.databricksProperties.getDatabricksCluster(),aExternalComputeRunInfo.getRunId()));
                    externalComputeRunList.add(aExternalComputeRunInfo);
                }
            }

            ExternalComputeResourceInfo returnObject;

            if(!run){
                returnObject = new ExternalComputeJobInfo();
                ((ExternalComputeJobInfo)returnObject).setExternalComputeJobList(externalComputeJobList);
            }else {
                returnObject = new ExternalComputeRunInfo();
                ((ExternalComputeRunInfo)returnObject).setExternalComputeRunList(externalComputeRunList);
            }

            return returnObject;

        } catch (JSONException e) {
            LOGGER.error(String.format("Unable to create Virtual Graph Materialization Job for virtual graph:%s on Databricks Cluster:%s",materializationJob.getSourceVirtualGraphName(),this.databricksProperties.getDatabricksCluster()));
            throw new ExternalComputeException(e);
        }
    }

    /**
     * Builds the request bodies. In run mode it builds one Run with a task per mapping, and each
     * task's mapping is uploaded as a file whose path becomes a parameter. In job mode it builds
     * one Job from the first mapping only, with the mapping text in the task parameters, and
     * serializes that Job once per mapping.
     */
    private List<JobDefinition> getDatabricksJobDefinitions(MaterializationJobConfig materializationJob,
                                                            boolean run, List<String> mappings) throws ExternalComputeException {
        List<JobDefinition> jobDefinitionList = new ArrayList<>();
        // Starts at 0 for task keys and run-mode file names, and advances only in run mode.
        int taskNumber = 0;
        // For virtual graph 'movies', this gives 'DrasatorMaterialization-movies'.
        String name = String.format("%s-%s", "DrasatorMaterialization", materializationJob.getSourceVirtualGraphName());
        // Stays 1, so a job is named from the base name, then 1, then the current millis, e.g.
        // 'DrasatorMaterialization-movies1' followed by the timestamp.
        int jobNumber =1;

        Run databricksRun = new Run();
        // The run's overall timeout uses the job timeout; each task gets its own task timeout in
        // setClusterLibraryAndLimits.
        databricksRun.setTimeoutSeconds(this.databricksProperties.getJobTimeOut().intValue());
        databricksRun.setRunName(name);
        List<Task> databricksRunTaskList = new ArrayList<>();
        Job  databricksJob = new Job();


        try {

            //for runs a task is created per mapping, for jobs only the first mapping is used to build the job definition
            for (String mapping : mappings) {

                // The loader main class depends only on the source data source type, so it is the
                // same for every mapping.
                String mainClassname = ExternalComputeJobUtil.getMaterializationLoaderMainClassName(materializationJob.getSourceDataSourceType());

                if(!run){
                    //all task in the job is defined by same job name, so it is important to be distinct.
                    databricksJob.setName(String.format("%s%d%d",name,jobNumber,System.currentTimeMillis()));
                    if(this.databricksProperties.getDatabricksJobTagList() != null && this.databricksProperties.getDatabricksJobTagList().size() > 0) {
                        databricksJob.setTagsList(this.databricksProperties.getDatabricksJobTagList());
                    }
                    databricksJob.setTimeoutSeconds(this.databricksProperties.getJobTimeOut().intValue());
                    // Provisional value; after the loop it is replaced by the mapping count plus
                    // one unless the user overrode it.
                    databricksJob.setMaxConcurrentRuns(this.databricksProperties.getMaxConcurrentRuns().intValue());
                }

                Task databricksTask = new Task();
                // Keys are the base name and taskNumber, e.g. 'DrasatorMaterialization-movies-0',
                // then '-1' for the next run task.
                databricksTask.setTaskKey(String.format("%s-%d",name,taskNumber));

                SparkJarTask databricksSparkJarTask = new SparkJarTask();
                databricksSparkJarTask.setMainClassName(mainClassname);

                //build the parameter here

                //if it is a jobs request, the mapping is passed in the job definition parameters
                if (!run) {
                    // Job tasks carry the mapping content itself. runExternalComputeJob later
                    // sends its own jar params on each run-now, and those refer to an uploaded
                    // mapping file.
                    databricksSparkJarTask.setParameters(Arrays.asList(ExternalComputeJobUtil.buildMaterializationJobDefinitionParams(this.drasatorServerDetails,
                            materializationJob.getSourceDataSourceType(),
                            materializationJob.getSourceDataSourceProperties(),
                            mapping,materializationJob.getTargetDatabaseName(),materializationJob.getTargetNamedGraphName(),this.externalClusterDetails.getComputeProperties())));
                }
                //we will upload the mapping file and prepare parameter for run request
                else
                {
                    // The task key and task number stand in for job name and run number in the
                    // file path. For example, '<mapping
                    // path>DrasatorMaterialization-movies-0-Run0.sms'.
                    String[] params = getTaskParamsAndUploadMappingFile( databricksTask.getTaskKey(),taskNumber,
                            materializationJob.getTargetDatabaseName(),materializationJob.getTargetNamedGraphName(),mapping,
                            materializationJob.getSourceDataSourceType(),materializationJob.getSourceDataSourceProperties());
                    databricksSparkJarTask.setParameters(Arrays.asList(params));
                }

                //set the jar task
                databricksTask.setSparkJarTask(databricksSparkJarTask);

                //the cluster, the library and the task's limits
                setClusterLibraryAndLimits(databricksTask);

                // continue skips the break below, so run mode visits every mapping. Job mode falls
                // through to the break after the first mapping.
                if(run){
                    databricksRunTaskList.add(databricksTask);
                    taskNumber++;
                    continue;
                }else {
                    //add task to the job definition

                    databricksJob.setTaskList(new ArrayList<Task>() {
                        {
                          add(databricksTask);
                        }
                    });

                    // The notification block is attached only when at least one of the failure,
                    // start or success lists is non-empty.
                    boolean setEmail = false;
                    EmailNotifications aEmailNotifications = new EmailNotifications();
                    if(this.databricksProperties.getEmailListOnJobFail() != null &&
                            this.databricksProperties.getEmailListOnJobFail().size() >0){
                        setEmail = true;
                        aEmailNotifications.setOnFailure(this.databricksProperties.getEmailListOnJobFail());
                    }

                    if(this.databricksProperties.getEmailListOnJobStart() != null &&
                            this.databricksProperties.getEmailListOnJobStart().size() >0){
                        setEmail = true;
                        aEmailNotifications.setOnStart(this.databricksProperties.getEmailListOnJobStart());
                    }

                    if(this.databricksProperties.getEmailListOnJobSuccess() != null &&
                            this.databricksProperties.getEmailListOnJobSuccess().size() >0){
                        setEmail = true;
                        aEmailNotifications.setOnSuccess(this.databricksProperties.getEmailListOnJobSuccess());
                    }

                    aEmailNotifications.setNoAlertForSkippedRuns(false);

                    if(setEmail) {
                        databricksJob.setEmailNotificationList(aEmailNotifications);
                    }
                }
                //well for jobs we will add first mapping only
                break;
            }

            //for Run, we will create an entry here
            if(run){

                // With no mappings this task list is empty, but the Run is still serialized and
                // later submitted.
                databricksRun.setTaskList(databricksRunTaskList);

                JobDefinition jobDefinition = new JobDefinition();
                jobDefinition.jobName = databricksRun.getRunName();
                jobDefinition.jobDefinition = this.objectMapper.writeValueAsString(databricksRun);

                jobDefinitionList.add(jobDefinition);
                return jobDefinitionList;
            }

            //for maxConcurrence
            //if the user has overridden it, we will choose that value
            //else we will set to n+1 for the parallel runs
            if(!this.databricksProperties.getMaxCurrentOverriddenByUser() && mappings.size() > 0) {
                // For 3 mappings this sets 4 concurrent runs.
                databricksJob.setMaxConcurrentRuns(mappings.size() + 1);
            }

            //build the job definitions for all the mapping
            for (String mapping : mappings) {
               // Each definition is the same serialized job; they differ only in the mapping kept
               // for run time.
               JobDefinition jobDefinition = new JobDefinition();
               jobDefinition.jobName = databricksJob.getName();
               jobDefinition.jobDefinition = this.objectMapper.writeValueAsString(databricksJob);
               jobDefinition.mapping = mapping;
               jobDefinitionList.add(jobDefinition);
            }

            return jobDefinitionList;

        } catch (JsonProcessingException e) {
            LOGGER.error(String.format("Unable to create Virtual Graph Materialization Job for virtual graph:%s on Databricks Cluster:%s",materializationJob.getSourceVirtualGraphName(),this.databricksProperties.getDatabricksCluster()));
            throw new ExternalComputeException(e);
        }
    }

    /**
     * Sets what every Spark jar task of this workspace shares: the cluster it runs on, the Spark connector jar as its
     * library (where uploadJar puts it) and the task's timeout and retries.
     */
    private void setClusterLibraryAndLimits(Task databricksTask) {
        //if cluster-id is provided by consumer, we will use it, otherwise we will use the Job cluster key
        if(this.externalClusterDetails.getComputeProperties().containsKey("databricks.cluster.id")) {
            databricksTask.setExistingClusterID(this.externalClusterDetails.getComputeProperties().getProperty("databricks.cluster.id"));
        }
        else {
            databricksTask.setJobClusterKey(this.externalClusterDetails.getComputeProperties().getProperty("databricks.job.cluster.key"));
        }

        //set the library here
        Library databricksLibrary = new Library();

        if(this.databricksProperties.getSparkJarPathToUploadFrom().startsWith("s3://")){
            databricksLibrary.setJar(this.databricksProperties.getSparkJarPathToUploadFrom());
        }
        else if(this.databricksProperties.getSparkJarPathToUploadFrom().isEmpty()) {
            if (this.databricksProperties.getSparkJarUploadPath() != null && !this.databricksProperties.getSparkJarUploadPath().isEmpty()) {
                databricksLibrary.setJar("dbfs:" + this.databricksProperties.getSparkJarUploadPath() +
                        this.databricksProperties.getSparkJarFileName());
            } else {
                databricksLibrary.setJar("s3://jar-bucket.example/" + this.databricksProperties.getSparkJarFileName());
            }
        }
        else {
            if (this.databricksProperties.getSparkJarUploadPath() != null && !this.databricksProperties.getSparkJarUploadPath().isEmpty()) {
                databricksLibrary.setJar("dbfs:" + this.databricksProperties.getSparkJarUploadPath() +
                        this.databricksProperties.getSparkJarFileName());
            } else {
                databricksLibrary.setJar("dbfs:" + "/FileStore/drasator/" +
                        this.databricksProperties.getSparkJarFileName());
            }
        }

        List<Library> databricksLibraryList = new ArrayList<>();
        databricksLibraryList.add(databricksLibrary);
        databricksTask.setLibraries(databricksLibraryList);

        //this is for task
        databricksTask.setTimeoutSeconds(this.databricksProperties.getTaskTimeOut().intValue());
        // Retry count, retry interval and retry-on-timeout come from the properties, narrowed to
        // int where they are numbers.
        databricksTask.setMaxRetries(this.databricksProperties.getTaskRetryCount().intValue());
        databricksTask.setMinRetryIntervalMillis(this.databricksProperties.getTaskRetryIntervalInMillis().intValue());
        databricksTask.setRetryOnTimeout(this.databricksProperties.getRetryOnTimeOut());
    }

    /**
     * Submits a one-time run ({@code runs/submit}) of one Spark jar task, the given main class with the given
     * parameters, on the cluster of the compute properties, with the Spark connector jar uploaded and attached as for
     * the materialization jobs. The run's job is named by the run, which the status calls read.
     */
    public ExternalComputeRunInfo submitRun(String runName, String mainClassName, List<String> parameters) throws ExternalComputeException {
        // Uses the same non-overwriting upload as createMaterializationJob, so the library path
        // set below exists before the run starts.
        this.uploadJar(this.databricksProperties.getSparkJarPathToUploadFrom(), this.databricksProperties.getSparkJarUploadPath(), false);

        Task databricksTask = new Task();
        // The run name doubles as the only task key.
        databricksTask.setTaskKey(runName);
        SparkJarTask databricksSparkJarTask = new SparkJarTask();
        databricksSparkJarTask.setMainClassName(mainClassName);
        databricksSparkJarTask.setParameters(parameters);
        databricksTask.setSparkJarTask(databricksSparkJarTask);
        setClusterLibraryAndLimits(databricksTask);

        Run databricksRun = new Run();
        databricksRun.setTimeoutSeconds(this.databricksProperties.getJobTimeOut().intValue());
        databricksRun.setRunName(runName);
        databricksRun.setTaskList(new ArrayList<>(Arrays.asList(databricksTask)));

        try {
            String response = this.httpCallProvider.postCall(this.baseURLForJobs + "runs/submit", this.externalClusterDetails.getPassword(),
                                                             this.objectMapper.writeValueAsString(databricksRun));
            // run_id is taken by an int cast. The attached job has neither id nor config, only the
            // run name that the status message reports.
            ExternalComputeRunInfo.ExternalComputeRun externalComputeRun = new ExternalComputeRunInfo.ExternalComputeRun(runName, (int) new JSONObject(response).get("run_id"));
            externalComputeRun.setExternalComputeJob(new ExternalComputeJobInfo.ExternalComputeJob(runName, null, null));
            LOGGER.info(String.format("Submitted run %s of %s on Databricks cluster:%s. Run Id: %d", runName, mainClassName, this.databricksProperties.getDatabricksCluster(), externalComputeRun.getRunId()));
            ExternalComputeRunInfo externalComputeRunInfo = new ExternalComputeRunInfo();
            externalComputeRunInfo.setExternalComputeRunList(new ArrayList<>(Arrays.asList(externalComputeRun)));
            return externalComputeRunInfo;
        } catch (JsonProcessingException | JSONException theE) {
            throw new ExternalComputeException(theE);
        }
    }

    /**
     * Triggers run-now once per created job, in list order, numbering runs from 1. Each run first
     * uploads its job's stored mapping to its own file, J-Run1.sms, J-Run2.sms and so on, and
     * passes that file's path as jar params. Entries from createMaterializationJob share one
     * job_id and one job name, so this starts several runs of one job, and only the run number
     * keeps their files apart.
     */
    public ExternalComputeRunInfo runExternalComputeJob(ExternalComputeJobInfo externalComputeJobInfo) throws ExternalComputeException {
        ExternalComputeRunInfo externalComputeRunInfo = new ExternalComputeRunInfo();
        List<ExternalComputeRunInfo.ExternalComputeRun> externalComputeRunList = new ArrayList<>();

        int runNumber = 1;

        for (ExternalComputeJobInfo.ExternalComputeJob externalComputeJob :externalComputeJobInfo.getExternalComputeJobList()) {
            MaterializationJobConfig materializationJob = (MaterializationJobConfig) externalComputeJob.getExternalComputeJobDetails();
            // A job without its MaterializationJobConfig ends the loop with an exception. Runs
            // triggered in earlier iterations are not returned.
            if(materializationJob != null) {
                JobRun jobRun = new JobRun();
                jobRun.setJobID(externalComputeJob.getJobId());

                String url = this.baseURLForJobs + "run-now";

                //we need to upload the mapping here
                String[] params = getTaskParamsAndUploadMappingFile(externalComputeJob.getJobName(),runNumber,
                        materializationJob.getTargetDatabaseName(),materializationJob.getTargetNamedGraphName(),
                        externalComputeJob.getProperty("mapping"),
                        materializationJob.getSourceDataSourceType(),materializationJob.getSourceDataSourceProperties());
                jobRun.setJarParams(Arrays.asList(params));

                try {
                    String body = this.objectMapper.writeValueAsString(jobRun);
                    String response = this.httpCallProvider.postCall(url,this.externalClusterDetails.getPassword(), body);
                    JSONObject jsonObject = new JSONObject(response);
                    ExternalComputeRunInfo.ExternalComputeRun externalComputeRun = new ExternalComputeRunInfo.ExternalComputeRun(
                            String.format("Run-%s",externalComputeJob.getJobName()),(int)jsonObject.get("run_id"));
                    externalComputeRun.setExternalComputeJob(externalComputeJob);
                    externalComputeRunList.add(externalComputeRun);
                    LOGGER.info(String.format("Triggered Virtual Graph materialization job on Databricks cluster:%s. Job Name: %s. Run Id %d",this.databricksProperties.getDatabricksCluster(), externalComputeJob.getJobName(),externalComputeRun.getRunId()));
                    // Advances only after a successful trigger; a failure throws instead, so
                    // numbering still matches list position for cleanUp.
                    runNumber +=1;
                } catch (JsonProcessingException | JSONException theE) {
                    throw new RuntimeException(theE);
                }
            }
            else {
                LOGGER.error("No job definition details found in run request, cant trigger the external materialization job on Databricks");
                throw new ExternalComputeException("No job definition details found in run request, cant trigger the external materialization job on Databricks");
            }
        }
        externalComputeRunInfo.setExternalComputeRunList(externalComputeRunList);
        return externalComputeRunInfo;
    }


    /**
     * Calls runs/get for each run and folds their states into one overall status. A run counts as
     * finished in TERMINATED, INTERNAL_ERROR or SKIPPED, and as successful only when its result
     * state is exactly SUCCESS.
     */
    public ExternalComputeStatus getExternalComputeJobRunStatus(ExternalComputeRunInfo runInfo) throws ExternalComputeException {

        List<ExternalComputeRunInfo.ExternalComputeRun> externalComputeRunList = runInfo.getExternalComputeRunList();
        String url = this.baseURLForJobs + "runs/get";
        ExternalComputeStatus aExternalComputeCallStatus = new ExternalComputeStatus();
        List<ExternalComputeStatus.JobRunStatus> jobRunStatusList = new ArrayList<>();
        aExternalComputeCallStatus.setJobRunStatusList(jobRunStatusList);
        // Starts true, so an empty run list reports COMPLETED.
        boolean allDone = true;
        boolean allSuccess = true;
        String jobName = "";

        for(ExternalComputeRunInfo.ExternalComputeRun externalComputeRun:externalComputeRunList) {


            Map<String,String> params = new HashMap<>();
            params.put("run_id", Integer.toString(externalComputeRun.getRunId()));
            params.put("include_history", "false");

            // Only the last run's job name survives the loop and names the summary message.
            jobName = externalComputeRun.getExternalComputeJob().getJobName();

            String response = this.httpCallProvider.getCall(url,this.externalClusterDetails.getPassword(),params);
            RunStatus runsStatus;
            try {
                // A response that cannot be parsed aborts the whole status check with an unchecked
                // exception.
                runsStatus = objectMapper.readValue(response, RunStatus.class);

                String lifeCycleState = runsStatus.getState().getLifeCycleState();

                ExternalComputeStatus.JobRunStatus jobRunStatus;

                if (lifeCycleState.equals(RunLifeCycleState.TERMINATED.toString()) ||
                        lifeCycleState.equals(RunLifeCycleState.INTERNAL_ERROR.toString()) ||
                        lifeCycleState.equals(RunLifeCycleState.SKIPPED.toString())
                ) {
                    // The per-run type follows the life-cycle state, so a TERMINATED run whose
                    // result failed is still listed as COMPLETED. The failure shows in the overall
                    // status.
                    jobRunStatus = new ExternalComputeStatus.JobRunStatus(externalComputeRun.getRunId(),
                            getExternalComputeStatusType(lifeCycleState), runsStatus.getState().getStateMessage());
                    // A finished run that did not succeed forces allDone back to true, even if
                    // earlier runs were still going.
                    if(!"SUCCESS".equals(runsStatus.getState().getResultState())){
                        allSuccess = false;
                        allDone = true;
                    }
                } else {
                    // Once a failure has been seen, later unfinished runs no longer clear allDone.
                    // [RUNNING, FAILED] and [FAILED, RUNNING] both end with allDone true and
                    // allSuccess false, which gives ERROR.
                    if (allSuccess) {
                        allDone = false;
                    }
                    jobRunStatus = new ExternalComputeStatus.JobRunStatus(externalComputeRun.getRunId(), ExternalComputeStatusType.IN_PROGRESS, runsStatus.getState().getStateMessage());
                }
                jobRunStatusList.add(jobRunStatus);
            } catch (JsonProcessingException theE) {
                LOGGER.error("Could not understand the materialization job response sent by Databricks");
                throw new RuntimeException(theE);
            }
        }

        if(allDone){
            if(allSuccess){
                aExternalComputeCallStatus.setExternalComputeStatusType(ExternalComputeStatusType.COMPLETED);
            }else {
                aExternalComputeCallStatus.setExternalComputeStatusType(ExternalComputeStatusType.ERROR);
                // On error each run still IN_PROGRESS is cancelled and relabelled CANCELLED. If
                // the cancel fails, only its message changes and it stays IN_PROGRESS.
                for (ExternalComputeStatus.JobRunStatus jobRun: jobRunStatusList
                ) {
                    if(jobRun.getExternalComputeStatusType() == ExternalComputeStatusType.IN_PROGRESS){
                        try {
                            this.cancelJobRun(jobRun.getRunId());
                            LOGGER.info("Cancelled the external materialization job run, since one of the associated materialization run got error out");
                            jobRun.setMessage("Cancelled the run, since one of the associated materialization run got error out");
                            jobRun.setExternalComputeStatusType(ExternalComputeStatusType.CANCELLED);
                        } catch (ExternalComputeException e) {
                            String error = String.format("Tried cancelling the external materialization job run, since on of the associated materialization run got error out but couldn't succeed. Error: %s",e.getMessage());
                            jobRun.setMessage(error);
                            LOGGER.info(error);
                        }
                    }
                }
            }
        }else {
            aExternalComputeCallStatus.setExternalComputeStatusType(ExternalComputeStatusType.IN_PROGRESS);
        }

        aExternalComputeCallStatus.setMessage(ExternalComputeJobUtil.buildExternalComputeRunStatusMessage(String.format("%s job: %s",ExternalComputeProviderType.DATABRICKS.name(),jobName),jobRunStatusList));
        return aExternalComputeCallStatus;
    }


    /**
     * Passes this materializer, the run info and the interval to
     * ExternalComputeJobRunStatusPoller. The wait is capped at the job timeout plus 180 seconds,
     * so 3600 gives 3780.
     */
    public ExternalComputeStatus  getExternalComputeJobRunStatusBlocking(ExternalComputeRunInfo runInfo, int pollingIntervalInSeconds) throws ExternalComputeException {
        //start the poller
        ExternalComputeJobRunStatusPoller externalComputeJobrunStatusPoller = new ExternalComputeJobRunStatusPoller(pollingIntervalInSeconds, this,runInfo);
        return externalComputeJobrunStatusPoller.getJobStatusBlocking(this.databricksProperties.getJobTimeOut().intValue() + 180, TimeUnit.SECONDS);
    }

    /**
     * Maps the three finished life-cycle states, and any other string gives UNKNOWN. The status
     * method calls it only for finished states.
     */
    private ExternalComputeStatusType getExternalComputeStatusType(String returnState){
        if(returnState.equals(RunLifeCycleState.TERMINATED.toString())){
            return ExternalComputeStatusType.COMPLETED;
        } else if(returnState.equals(RunLifeCycleState.INTERNAL_ERROR.toString())){
            return ExternalComputeStatusType.ERROR;
        }
        else if(returnState.equals(RunLifeCycleState.SKIPPED.toString())){
            return ExternalComputeStatusType.SKIPPED;
        }
        else {
            return ExternalComputeStatusType.UNKNOWN;
        }
    }

    /**
     * Cancels all Databricks job runs contained in the given run info.
     *
     * @param externalComputeRunInfo - object contains the external compute run details
     */
    public ExternalComputeStatus cancelExternalComputeJobRun(ExternalComputeRunInfo externalComputeRunInfo) {
        ExternalComputeStatus externalComputeStatus = new ExternalComputeStatus();
        List<ExternalComputeStatus.JobRunStatus> jobRunStatusList = new ArrayList<>();
        // True only while every cancel request is posted without an exception. Each run is still
        // attempted after an earlier failure, and successful ones stay listed as CANCELLED even
        // when the overall status is ERROR.
        boolean allDone = true;

        for (ExternalComputeRunInfo.ExternalComputeRun externalComputeRun:externalComputeRunInfo.getExternalComputeRunList()) {
            ExternalComputeStatus.JobRunStatus jobRunStatus;

            try{
                cancelJobRun(externalComputeRun.getRunId());
                jobRunStatus = new ExternalComputeStatus.JobRunStatus(externalComputeRun.getRunId(),ExternalComputeStatusType.CANCELLED,"Run triggered for cancellation");
            }catch(ExternalComputeException theE){
                jobRunStatus = new ExternalComputeStatus.JobRunStatus(externalComputeRun.getRunId(),ExternalComputeStatusType.ERROR,theE.getMessage());
                allDone = false;
            }
            jobRunStatusList.add(jobRunStatus);
        }
        if(allDone){
            externalComputeStatus.setExternalComputeStatusType(ExternalComputeStatusType.CANCELLED);
            externalComputeStatus.setMessage("Cancelled all runs");
        }
        else {
            externalComputeStatus.setExternalComputeStatusType(ExternalComputeStatusType.ERROR);
            externalComputeStatus.setMessage("Unable to cancel the run");
        }
        externalComputeStatus.setJobRunStatusList(jobRunStatusList);

        return externalComputeStatus;
    }

    private void cancelJobRun(Integer runId)  throws ExternalComputeException    {
        String url = this.baseURLForJobs + "runs/cancel";
        // The body is built by hand: run 42 gives {"run_id": 42}.
        String body = String.format("{\"%s\": %d}","run_id",runId);
        this.httpCallProvider.postCall(url,this.externalClusterDetails.getPassword(),body);
    }

    /**
     * Sends the mapping as base64 of its UTF-8 bytes in the JSON body of a DBFS put, always
     * overwriting. A later upload with the same job name and run number replaces the earlier file.
     * JSON errors are rethrown unchecked.
     */
    private void uploadContentToFile(String mappingFile,String mappingContent) throws ExternalComputeException {

        DatabricksFileContentUpload aDatabricksFileContentUpload = new DatabricksFileContentUpload();
        aDatabricksFileContentUpload.setPath(mappingFile);
        aDatabricksFileContentUpload.setContents(Base64.getEncoder().encodeToString(mappingContent.getBytes(StandardCharsets.UTF_8)));
        aDatabricksFileContentUpload.setOverwrite(true);
        try {
            String content = objectMapper.writeValueAsString(aDatabricksFileContentUpload);
            String url = this.baseUrlForDBFS + "put";
            this.httpCallProvider.postCall(url, this.externalClusterDetails.getPassword(), content);
        } catch (JsonProcessingException theE) {
            throw new RuntimeException(theE);
        }
    }

    /**
     * The path a run's mapping file is uploaded to, and that cleanUp deletes. The default branch
     * uses '/FileStore/drasator/'. For example, run 2 of job 'J' uses '/FileStore/drasator/J-Run2.sms'.
     */
    private String mappingFileUploadPath(String jobName, int runNumber) {
        // A configured directory is joined without a separator: '/mnt/maps/' with job J and run 3
        // gives '/mnt/maps/J-Run3.sms'.
        if(this.databricksProperties != null && this.databricksProperties.getMappingFileUploadPath()!= null &&
                !this.databricksProperties.getMappingFileUploadPath().isEmpty()){
            return String.format("%s%s-Run%d%s",
                    this.databricksProperties.getMappingFileUploadPath(), jobName,runNumber,
                    ".sms");
        }else {
            return "/FileStore/drasator/" + jobName + "-Run" + runNumber + ".sms";
        }
    }

    /**
     * Uploads the mapping to its per-run path and returns run parameters that refer to the file
     * instead of carrying the mapping text.
     */
    private String[] getTaskParamsAndUploadMappingFile(String jobName,int runNumber , String databaseName,
                                                     String namedGraphName,String mappingContent, DataSourceType dataSourceType, Properties dataSourceProperties) throws ExternalComputeException {


        String mappingFileUploadPath = mappingFileUploadPath(jobName, runNumber);

        // The task is given the DBFS path behind a /dbfs prefix, so /FileStore/drasator/J-Run1.sms
        // is passed as /dbfs/FileStore/drasator/J-Run1.sms.
        String mappingFileReferPath = "/dbfs" + mappingFileUploadPath;

        //upload the file
        this.uploadContentToFile(mappingFileUploadPath,mappingContent);


        // The upload comes first, so a failed upload throws before any parameters are built or any
        // run is requested.
        String[] params = ExternalComputeJobUtil.buildMaterializationJobRunParams(this.drasatorServerDetails,
                dataSourceType, dataSourceProperties, mappingFileReferPath, databaseName,
                namedGraphName, this.externalClusterDetails.getComputeProperties());
        return params;
    }
}
